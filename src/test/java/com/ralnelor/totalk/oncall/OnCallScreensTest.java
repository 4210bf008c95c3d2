/*
 * Tests the voice and video on-call screens. They are started with the same two extras the
 * incoming screen's accept sends: the contact and its resolved theme settings. For the voice
 * screen the tests check caller details, the WeChat blurred background and the ticking call clock.
 * For the video screen they check the video source, its height fitted from metadata and front/back
 * camera switching. They also check the end-of-video analytics event and the "Video not found!"
 * dialog for a missing user file. Video and metadata come from Robolectric shadows registered
 * before each launch.
 */
package com.ralnelor.totalk.oncall;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.ralnelor.totalk.AnalyticsTrackers;
import com.ralnelor.totalk.AppTestCase;
import com.ralnelor.totalk.R;
import com.ralnelor.totalk.camera.CameraPreviewFragmentBlock;
import com.ralnelor.totalk.contact2.Contact;
import com.ralnelor.totalk.contact2.ContactSettings;
import com.ralnelor.totalk.contact2.ContactVideo;
import com.ralnelor.totalk.database.ContactDatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The voice and video on-call screens, started as the incoming screen's accept starts them. */
public class OnCallScreensTest extends AppTestCase {

    /**
     * Shared by both screens. The theme is set on the contact before the settings lookup so the
     * two extras agree.
     */
    private <T extends BaseOnCallActivity> ActivityController<T> call(Class<T> screen, Contact contact, String theme) {
        contact.setThemeName(theme);
        Intent intent = new Intent(app, screen)
                .putExtra(Contact.class.getName(), contact)
                .putExtra(ContactSettings.class.getName(), app.findThemeByTitle(contact));
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /**
     * Polls up to 150 times, 20 ms apart, idling the main looper each time, until the clock stops
     * showing the given text. It returns the text shown either way.
     */
    private static String nextTick(TextView clock, String shown) throws InterruptedException {
        for (int i = 0; i < 150 && shown.contentEquals(clock.getText()); i++) {
            Thread.sleep(20);
            idle();
        }
        return clock.getText().toString();
    }

    @Test
    public void voiceCallShowsContactRunsTimerAndEndCallCloses() throws Exception {
        ActivityController<OnCallScreenActivity> controller = call(OnCallScreenActivity.class, contactNamed("Maki"), "Messenger");
        OnCallScreenActivity activity = controller.get();
        idle();
        // The voice screen has no video view.
        assertNull(activity.findViewById(R.id.videoView));
        assertEquals("Maki", ((TextView) activity.findViewById(R.id.textViewCallerName)).getText().toString());
        ImageView profile = activity.findViewById(R.id.imageViewProfile);
        // Maki's seeded profile picture is drawn from contact_4.
        assertEquals(R.drawable.contact_4, shadowOf(profile.getDrawable()).getCreatedFromResId());
        assertNull(((ImageView) activity.findViewById(R.id.viewWechatBackground)).getDrawable());

        TextView clock = activity.findViewById(R.id.textViewTimeClock);
        // The first tick replaces the empty text with the mm:ss form, and the following tick
        // changes it again.
        String shown = nextTick(clock, "");
        assertTrue(shown.matches("00:\\d\\d"));
        assertNotEquals(shown, nextTick(clock, shown));

        // A separate view attached to the layout lets the task be run directly. Each run adds one
        // second, giving 00:01 then 00:02. Idling after each run lets the update appear before it
        // is read.
        TextView view = new TextView(activity);
        ((ViewGroup) clock.getParent()).addView(view);
        CallTimerTask tick = new CallTimerTask(view);
        tick.run();
        idle();
        assertEquals("00:01", view.getText().toString());
        tick.run();
        idle();
        assertEquals("00:02", view.getText().toString());

        activity.findViewById(R.id.imageViewEndCall).performClick();
        assertTrue(activity.isFinishing());
        controller.destroy();
    }

    @Test
    public void wechatThemePutsBlurredPhotoBehind() {
        ActivityController<OnCallScreenActivity> controller = call(OnCallScreenActivity.class, contactNamed("Grace"), "WeChat");
        OnCallScreenActivity activity = controller.get();
        idle();
        ImageView background = activity.findViewById(R.id.viewWechatBackground);
        // Under WeChat the contact's photo fills the background as a bitmap 280 pixels wide.
        assertEquals(280, ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth());
        controller.destroy();
    }

    @Test
    public void videoCallPlaysFittedVideoSwitchesCameraAndRecordsTheEnd() {
        Contact emma = contactNamed("Emma");
        // The seeded video is a raw resource. Its metadata is registered as rotation 0 at 640x360
        // so the screen can size the view.
        int raw = emma.getPrimaryVideo().getRaw();
        DataSource video = DataSource.toDataSource(app, Uri.parse("android.resource://com.ralnelor.totalk/" + raw));
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");

        ActivityController<VideoOnCallScreenActivity> controller = call(VideoOnCallScreenActivity.class, emma, "Line");
        VideoOnCallScreenActivity activity = controller.get();
        VideoView videoView = activity.findViewById(R.id.videoView);
        assertEquals("android.resource://com.ralnelor.totalk/" + raw, shadowOf(videoView).getVideoURIString());
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        // The height keeps the video's aspect at full screen width. For example, a 480-pixel-wide
        // screen gives 360 * 480 / 640 = 270.
        assertEquals(360 * screen.x / 640, videoView.getLayoutParams().height);
        assertEquals("Emma", ((TextView) activity.findViewById(R.id.textViewCallerName)).getText().toString());

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentCameraPreview) instanceof CameraPreviewFragmentBlock);
        // The preview opens camera 1 first, and each switch alternates between 0 and 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        activity.findViewById(R.id.icon_camera_switch).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        activity.findViewById(R.id.icon_camera_switch).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // The completion listener is called directly to simulate reaching the end, which records
        // the reach-end event.
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        List<Map<String, String>> hits = AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.TrackerName.APP).getHits();
        assertEquals(app.getString(R.string.analytic_evt_oncall_action_reach_end), hits.get(hits.size() - 1).get("&ea"));

        activity.findViewById(R.id.imageViewEndCall).performClick();
        assertTrue(activity.isFinishing());
        controller.destroy();
    }

    @Test
    public void userVideoPlaysFromItsFileOrShowsVideoNotFound() throws Exception {
        // An empty file that exists, with rotation 90 registered for its path. The view plays the
        // path itself and no dialog appears.
        File file = new File(app.getFilesDir(), "clip.mp4");
        new FileOutputStream(file).close();
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        VideoOnCallScreenActivity activity = call(VideoOnCallScreenActivity.class, userContact(file), "Messenger").get();
        assertEquals(file.getAbsolutePath(), shadowOf((VideoView) activity.findViewById(R.id.videoView)).getVideoURIString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A path with no file brings up the "Video not found!" dialog. Its neutral button finishes
        // the activity.
        activity = call(VideoOnCallScreenActivity.class, userContact(new File(app.getFilesDir(), "gone.mp4")), "Messenger").get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Video not found!", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * A user contact whose only video has just a file path, with no uid and no raw resource.
     */
    private static Contact userContact(File video) {
        Contact contact = new Contact();
        contact.setUid("u1");
        contact.setName("Ann");
        contact.setSource(ContactDatabaseHelper.ContactSource.user);
        ContactVideo clip = new ContactVideo();
        clip.setFilePath(video.getAbsolutePath());
        contact.addVideo(clip);
        return contact;
    }
}
