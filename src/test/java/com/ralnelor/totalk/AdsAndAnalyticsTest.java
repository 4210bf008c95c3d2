/*
 * Drives the ad helpers and the screens' interstitial listeners on the real app, and checks the
 * hits the analytics tracker records. Each test reads a private InterstitialAd by reflection so
 * that it can fill it, which makes it count as loaded, and later close it, firing the owner's
 * listener. The policy test follows one helper from creation to its first close: it logs a no-fill
 * failure, refuses to show even a filled ad, and starts the pending intent only after an open and
 * then a close. The contact list test checks that the tapped contact's screen waits for the ad to
 * close. The analytics test compares four new hits field by field.
 */
package com.ralnelor.totalk;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.Tracker;
import com.ralnelor.totalk.contact2.Contact;
import com.ralnelor.totalk.contactlist.ContactListFragment;
import com.ralnelor.totalk.database.ContactDatabaseHelper;
import com.ralnelor.totalk.setting.FakeTimeSettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import app.ads.AdPrefs;
import app.ads.InterstitialAdHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ad helpers under the app's ad policy, a screen's interstitial listener, and analytics. */
public class AdsAndAnalyticsTest extends AppTestCase {

    /**
     * getDeclaredField does not search superclasses, so type must be the class that declares
     * interstitialAd itself, or NoSuchFieldException ends the test.
     */
    private static InterstitialAd interstitialOf(Object owner, Class<?> type) throws Exception {
        Field field = type.getDeclaredField("interstitialAd");
        field.setAccessible(true);
        return (InterstitialAd) field.get(owner);
    }

    @Test
    public void policyHidesTheBannerAndKeepsTheInterstitialClosed() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        // Empties the started-activity queue so that the later null checks cannot be spoiled by a
        // start left over from setup.
        shadowOf(activity).clearNextStartedActivities();

        // Clears the log so that get(0) is the helper's first log line, written by its
        // constructor.
        ShadowLog.clear();
        InterstitialAdHelper helper = new InterstitialAdHelper(app, "unit", null);
        // Creating the helper already requests an ad, and with no fill the first line under this
        // tag reports error code 3.
        assertEquals("\tonAdFailedToLoad 3:ERROR_CODE_NO_FILL", ShadowLog.getLogsForTag("HD:adI-Helper").get(0).msg);
        interstitialOf(helper, InterstitialAdHelper.class).fill();
        Intent next = new Intent(app, FakeTimeSettingActivity.class);
        // Even with a filled ad, showAd returns false under the policy and starts nothing; the
        // intent is only kept.
        assertFalse(helper.showAd(next));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Without an earlier onAdOpened, a close is refused with IllegalStateException.
        assertThrows(IllegalStateException.class, helper::onAdClosed);

        helper.onAdOpened();
        // Opening the ad stores a capping value greater than zero in AdPrefs.
        assertTrue(AdPrefs.getCappingAdsPmt(app) > 0);
        helper.onAdClosed();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FakeTimeSettingActivity.class.getName(), started.getComponent().getClassName());
        // The intent is started from the application context, so it carries exactly
        // FLAG_ACTIVITY_NEW_TASK and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        // A second close starts nothing, so the pending intent is used only once.
        helper.onAdClosed();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void contactListOpensTheTappedContactWhenItsAdCloses() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the contact list finish loading, so row 0 exists before the click.
        idle();
        shadowOf(activity).clearNextStartedActivities();
        ContactListFragment list = (ContactListFragment) activity.getSupportFragmentManager().findFragmentByTag("fragmentMain");
        InterstitialAd ad = interstitialOf(list, ContactListFragment.class);
        ad.fill();
        int adsCount = ContactDatabaseHelper.getAdsCount(app);
        // Row 0 is Emma, the first name in the listed order that MainActivityTest checks.
        shadowOf((ListView) activity.findViewById(R.id.listViewContacts)).performItemClick(0);
        // The click shows the ad, which then no longer reports loaded, and it adds exactly one to
        // the stored ads count; the contact screen waits for the close.
        assertFalse(ad.isLoaded());
        assertEquals(adsCount + 1, ContactDatabaseHelper.getAdsCount(app));
        assertNull(shadowOf(activity).getNextStartedActivity());

        ad.close();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FakeTimeSettingActivity.class.getName(), started.getComponent().getClassName());
        // The contact travels as a Serializable extra keyed by Contact's class name, and the tap
        // also stores her as a favorite.
        assertEquals("Emma", ((Contact) started.getSerializableExtra(Contact.class.getName())).getName());
        assertTrue(contactNamed("Emma").isFavorite());
    }

    @Test
    public void trackersSendScreensEventsAndExceptions() {
        Tracker tracker = AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.TrackerName.APP);
        // Other hits may already be present from earlier work, so only the hits added after this
        // count are checked.
        int before = tracker.getHits().size();
        AnalyticsTrackers.sendScreen("Editor");
        AnalyticsTrackers.sendEvent("Setting", "Make call", "Voice call");
        // Each resource id is resolved to its string before sending; here they give "On call",
        // "Request ads" and "Interstitial".
        AnalyticsTrackers.sendEventFromResources(R.string.analytic_screen_oncall,
                R.string.analytic_category_request_ads, R.string.analytic_evt_req_ads_full);
        AnalyticsTrackers.sendException(R.string.analytic_screen_main, "load", true, new IllegalStateException("boom"));

        List<Map<String, String>> hits = tracker.getHits().subList(before, before + 4);
        assertEquals(before + 4, tracker.getHits().size());
        assertEquals(Map.of("&t", "screenview", "&cd", "Editor"), hits.get(0));
        assertEquals(Map.of("&t", "event", "&cd", "Setting", "&ec", "Make call", "&ea", "Voice call"), hits.get(1));
        assertEquals(Map.of("&t", "event", "&cd", "On call", "&ec", "Request ads", "&ea", "Interstitial"), hits.get(2));
        assertEquals("exception", hits.get(3).get("&t"));
        assertEquals("Main", hits.get(3).get("&cd"));
        // The fatal flag true is sent as "1", and the description begins with the given label, a
        // colon and the exception's toString.
        assertEquals("1", hits.get(3).get("&exf"));
        assertTrue(hits.get(3).get("&exd").startsWith("load:java.lang.IllegalStateException: boom"));
    }
}
