/*
 * Tests IncomingCallActivity. A seeded contact is first saved as the favourite under a chosen
 * theme, then the activity is started with a FakeCallType extra. The theme and the call type
 * decide which fragment class and layout are used and which ringtone plays; playback is observed
 * through ShadowMediaPlayer. Accept starts an on-call screen carrying the contact and its theme
 * settings. Decline starts nothing. Both release the player, finish the activity and log an
 * analytics event. Recreation and teardown must leave only one ringing player and stop the old
 * one's timer.
 */
package com.ralnelor.totalk.incoming;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnelor.totalk.AnalyticsTrackers;
import com.ralnelor.totalk.AppTestCase;
import com.ralnelor.totalk.R;
import com.ralnelor.totalk.contact2.Contact;
import com.ralnelor.totalk.contact2.ContactSettings;
import com.ralnelor.totalk.database.ContactDatabaseHelper;
import com.ralnelor.totalk.oncall.OnCallScreenActivity;
import com.ralnelor.totalk.oncall.VideoOnCallScreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The incoming-call screen for the active contact in its theme. */
public class IncomingCallTest extends AppTestCase {
    /**
     * MediaInfo with a 30000 ms duration and no preparation delay. It is registered per data
     * source so the shadow player can prepare that ringtone.
     */
    private final ShadowMediaPlayer.MediaInfo tone = new ShadowMediaPlayer.MediaInfo(30000, 0);

    /**
     * Saved as favourite under its own source, so it becomes the contact the incoming screen
     * shows.
     */
    private Contact activate(String name, String theme) {
        Contact contact = contactNamed(name);
        contact.setThemeName(theme);
        contact.setFavorite(true);
        ContactDatabaseHelper db = new ContactDatabaseHelper(app);
        db.saveContact(contact, contact.getSource());
        db.close();
        return contact;
    }

    private IncomingCallActivity ring(String type) {
        return ringing(type).get();
    }

    /**
     * Returns the controller rather than the activity so tests can recreate the activity or drive
     * it through its lifecycle.
     */
    private ActivityController<IncomingCallActivity> ringing(String type) {
        Intent intent = new Intent("android.intent.category.LAUNCHER")
                .setClassName(app.getPackageName(), IncomingCallActivity.class.getName())
                .putExtra("FakeCallType", type);
        return Robolectric.buildActivity(IncomingCallActivity.class, intent).setup();
    }

    private static IncomingCallFragment fragment(IncomingCallActivity activity) {
        // The ringing fragment is placed in frameCallingScreen.
        return (IncomingCallFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frameCallingScreen);
    }

    /**
     * "&ea" is the event-action field of the most recent hit recorded by the app tracker.
     */
    private static String lastEventAction() {
        List<Map<String, String>> hits = AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.TrackerName.APP).getHits();
        return hits.get(hits.size() - 1).get("&ea");
    }

    @Test
    public void voiceCallRingsForActiveContactAndAcceptOpensOnCallScreen() {
        // The bundled ringtone resource must be registered, or the shadow player cannot prepare
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.ralnelor.totalk/" + R.raw.call_hangouts), tone);
        Contact maki = activate("Maki", "Messenger");

        IncomingCallActivity activity = ring("voice");
        IncomingCallFragment fragment = fragment(activity);
        assertSame(IncomingCallFragment.class, fragment.getClass());
        // A voice call with Messenger passes that theme's voiceLayout to the fragment as its
        // "layout" argument.
        assertEquals(app.findThemeByTitle(maki).voiceLayout, fragment.getArguments().getInt("layout"));
        assertEquals("Maki", ((TextView) activity.findViewById(R.id.textViewCallerName)).getText().toString());
        assertEquals(maki.getNumber(), ((TextView) activity.findViewById(R.id.textViewPhoneNumber)).getText().toString());
        // The profile image is a bitmap 280 pixels wide, and the ringtone loops until answered.
        assertEquals(280, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageViewProfile)).getDrawable()).getBitmap().getWidth());
        assertTrue(fragment.ringtonePlayer.isPlaying());
        assertTrue(fragment.ringtonePlayer.isLooping());

        // Accept opens OnCallScreenActivity with the contact and its Messenger settings. It also
        // nulls the player, finishes the activity and records the accept event.
        activity.findViewById(R.id.incomingAccept).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnCallScreenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Maki", ((Contact) next.getSerializableExtra(Contact.class.getName())).getName());
        assertEquals("Messenger", ((ContactSettings) next.getSerializableExtra(ContactSettings.class.getName())).theme);
        assertNull(fragment.ringtonePlayer);
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.analytic_evt_incall_response_accept), lastEventAction());
    }

    @Test
    public void videoCallFragmentAndRingtoneFollowTheThemeAndDeclineCloses() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.ralnelor.totalk/" + R.raw.call_hangouts), tone);
        // The Android theme rings with the system default ringtone, so that URI is registered as
        // well as the bundled one.
        Uri systemRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, systemRingtone), tone);

        Contact jess = activate("Jess", "Line");
        IncomingCallActivity line = ring("video");
        // A Line video call uses IncomingCallFragmentWithAccept with the theme's videoLayout and
        // leaves the WeChat background empty. Its accept opens VideoOnCallScreenActivity.
        assertSame(IncomingCallFragmentWithAccept.class, fragment(line).getClass());
        assertEquals(app.findThemeByTitle(jess).videoLayout, fragment(line).getArguments().getInt("layout"));
        assertNull(((ImageView) line.findViewById(R.id.viewWechatBackground)).getDrawable());
        line.findViewById(R.id.incomingAccept).performClick();
        assertEquals(VideoOnCallScreenActivity.class.getName(), shadowOf(line).getNextStartedActivity().getComponent().getClassName());

        activate("Grace", "WeChat");
        // WeChat video uses the same fragment class but fills the background image.
        IncomingCallActivity wechat = ring("video");
        assertSame(IncomingCallFragmentWithAccept.class, fragment(wechat).getClass());
        assertNotNull(((ImageView) wechat.findViewById(R.id.viewWechatBackground)).getDrawable());
        wechat.findViewById(R.id.incomingDecline).performClick();

        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        activate("Emma", "Android");
        // For a video call, the Android theme uses the plain IncomingCallFragment and plays the
        // system default ringtone.
        IncomingCallActivity android = ring("video");
        IncomingCallFragment fragment = fragment(android);
        assertSame(IncomingCallFragment.class, fragment.getClass());
        assertEquals(DataSource.toDataSource(app, systemRingtone), shadowOf(fragment.ringtonePlayer).getDataSource());
        assertTrue(fragment.ringtonePlayer.isPlaying());

        // Decline releases the player and finishes without starting anything, then records the
        // reject event.
        android.findViewById(R.id.incomingDecline).performClick();
        assertNull(fragment.ringtonePlayer);
        assertTrue(android.isFinishing());
        assertNull(shadowOf(android).getNextStartedActivity());
        assertEquals(app.getString(R.string.analytic_evt_incall_response_reject), lastEventAction());
    }

    @Test
    public void rotationKeepsOneRingingCallAndLeavingStopsRingtoneAndTimer() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.ralnelor.totalk/" + R.raw.call_hangouts), tone);
        activate("Maki", "Messenger");
        ActivityController<IncomingCallActivity> call = ringing("voice");
        IncomingCallFragment before = fragment(call.get());

        // After recreation there is exactly one fragment. The new one is ringing and the old one
        // has released its player.
        call.recreate();
        assertEquals(1, call.get().getSupportFragmentManager().getFragments().size());
        IncomingCallFragment after = fragment(call.get());
        assertTrue(after.ringtonePlayer.isPlaying());
        assertNull(before.ringtonePlayer);
        // Scheduling on a cancelled java.util.Timer throws IllegalStateException, which shows the
        // old fragment's auto-stop timer was cancelled.
        assertThrows(IllegalStateException.class, () -> before.autoStopTimer.schedule(new TimerTask() {
            public void run() {
            }
        }, 1));

        // Pausing, stopping and destroying also release the surviving fragment's player.
        call.pause().stop().destroy();
        assertNull(after.ringtonePlayer);
    }
}
