/*
 * Robolectric tests that open MainActivity on the About or More apps tab, click a view and inspect
 * the intent the activity tried to start. open builds a fresh activity and clears intents already
 * started, so click returns only what that click launched, or null when nothing started. Package
 * manager shadows install an app or register a browser partway through a test to switch which code
 * path runs.
 */
package com.ralnelor.totalk;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The About and More apps screens of MainActivity's bottom navigation. */
public class AboutAndMoreAppsTest extends AppTestCase {
    private MainActivity activity;

    @Test
    public void aboutShowsVersionAndOpensShareFacebookAndStorePages() {
        open(R.id.navigation_about);
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.textViewVersion)).getText().toString());

        Intent share = click(R.id.imageViewShare);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.ralnelor.totalk",
                share.getStringExtra(Intent.EXTRA_TEXT));
        // With no Facebook package installed, the click opens the plain https page. After
        // installPackage, the same click must use the fb scheme instead.
        assertEquals(Uri.parse("https://www.facebook.com/SampleAppsLtd"), click(R.id.imageViewFacebook).getData());
        PackageInfo facebookApp = new PackageInfo();
        facebookApp.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(facebookApp);
        assertEquals("fb", click(R.id.imageViewFacebook).getData().getScheme());
        Intent store = click(R.id.imageViewGooglePlayStore);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.ralnelor.totalk"), store.getData());

        // This entry wraps its share in a chooser, so the text is read from the chooser's
        // EXTRA_INTENT.
        Intent chooser = click(R.id.viewAppInfo);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.web_url), shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void webUrlOpensOnlyWhenSomethingCanOpenItElseExplains() {
        open(R.id.navigation_about);
        // Nothing resolves the web URL yet, so no activity starts and an alert with this title
        // explains instead.
        assertNull(click(R.id.viewWebUrl));
        assertEquals("Can't open web url", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.web_url)));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Once a browser is registered for exactly this view intent, the click starts it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
        assertEquals(view.getData(), click(R.id.viewWebUrl).getData());
    }

    @Test
    public void moreAppsOpensStoreAndThisAppsPage() {
        open(R.id.navigation_appads);
        // Both clicks run on the same activity, and each takes the next started intent, so the two
        // asserts check the two clicks in order.
        assertEquals(Uri.parse("market://search?q=pub:Sample&Apps&c=apps"), click(R.id.lStoreAll).getData());
        assertEquals(Uri.parse("market://details?id=com.ralnelor.totalk"), click(R.id.lStoreWakeTime).getData());
    }

    private void open(int navigationItem) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the setup work queued on the main looper finish before the tab is switched.
        idle();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(navigationItem);
        idle();
        // Drops intents started during setup and the tab switch, so the first click's result is
        // not confused with them.
        shadowOf(activity).clearNextStartedActivities();
    }

    private Intent click(int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
        // Returns null when the click started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }
}
