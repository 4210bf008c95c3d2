/*
 * Tests the navigation drawer in MainActivity: a menu row that selects a screen, the home toggle
 * that opens the drawer, and the links in the drawer. Each link is clicked and the intent it
 * starts is checked, and the rating link goes through its dialog first.
 */
package com.ralnelor.totalk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The navigation drawer in MainActivity. */
public class NavigationDrawerTest extends AppTestCase {
    private MainActivity activity;

    @Before
    public void startMain() {
        // Every test gets a new, idled MainActivity with an empty start queue, so
        // getNextStartedActivity returns only what the test's own clicks start.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        shadowOf(activity).clearNextStartedActivities();
    }

    @Test
    public void menuRowSelectsScreenAndToggleOpensDrawer() {
        ((ListView) activity.findViewById(R.id.listView)).performItemClick(null, 2, 2);
        // The row at position 2, with id 2, selects the About screen; idling runs the fragment
        // transaction before the lookup.
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("fragmentMain") instanceof AboutAppFragment);
        // The About screen shows the version name "1.0".
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.softwareVersion)).getText().toString());

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertFalse(drawer.isDrawerVisible(GravityCompat.START));
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        // The drawer opens by animation, so each step moves the clock 20 ms and calls
        // computeScroll to advance the drag; after at most 50 steps, about one second, the check
        // runs either way.
        for (int frame = 0; frame < 50 && !drawer.isDrawerOpen(GravityCompat.START); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void drawerLinksSendMailRateShareAndMoreApps() {
        Intent email = click(R.id.emailUs);
        assertEquals(Intent.ACTION_VIEW, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        // The mailto data holds "App version 1.0/1" in encoded form, so it is decoded before the
        // search; a failure prints the raw data.
        assertTrue(email.getDataString(), Uri.decode(email.getDataString()).contains("App version 1.0/1"));

        activity.findViewById(R.id.googlePlayStore).performClick();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.reviews_title), shadowOf(rate).getTitle().toString());
        // The dialog's neutral button opens the store page for this package.
        rate.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(Uri.parse("market://details?id=com.ralnelor.totalk"),
                shadowOf(activity).getNextStartedActivity().getData());

        assertEquals(app.getString(R.string.facebook_page), click(R.id.shareAppLink).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("market://search?q=pub:Sample&Apps&c=apps"), click(R.id.more).getData());
    }

    /**
     * Clicks the view, runs what the click posts, and returns the next started intent, or null if
     * none was started.
     */
    private Intent click(int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }
}
