/*
 * Runs the app's main screen: the drawer hands its choice to the bottom bar, so one listener does
 * every fragment swap. On first start onCreate adds the contact list; it then builds the
 * interstitial and gives it to the application's configureAdRequest. Each onResume logs the
 * ad-capping state and asks again, through PermissionUtil, for camera and storage access. Helpers
 * compose a support e-mail and open the contact editor on a blank new contact.
 */
package com.ralnelor.totalk;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ralnelor.totalk.contact.ContactCRUDActivity;
import com.ralnelor.totalk.contact2.Contact;
import com.ralnelor.totalk.contactlist.ContactListFragment;
import com.ralnelor.totalk.database.ContactDatabaseHelper;

import app.ads.AdPrefs;
import app.device.DeviceId;
import app.device.DeviceInfo;
import app.core.info.AppInfo;
import app.util.Logger;
import app.util.PermissionUtil;
import app.util.TimeFormat;

import net.hiddenscreen.views.CustomDialog;

/**
 * Hosts three fragments in R.id.fragmentMain, switched from the bottom navigation or the
 * navigation drawer. It also loads an interstitial that is offered as soon as it loads.
 */
public class MainActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * logAdOpened returns early while this dialog is showing.
     */
    private CustomDialog dialog;
    private InterstitialAd interstitialAd;
    /**
     * paused follows onPause and onResume and shows up in the logAdOpened log line; adsEnabled
     * comes from the application in setupAds and gates showInterstitialAd.
     */
    private boolean paused, adsEnabled;
    /**
     * The menu id of the screen now shown. It is 0 until the first selection, so the first tap on
     * any item, even the contact list already shown, replaces the fragment.
     */
    int selectedNavId;

    boolean adFailed;

    /**
     * Both are passed to PermissionUtil together on every resume.
     */
    private static final String[] permissions = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // Selecting the current item again returns true without rebuilding the fragment, so
            // its state is kept.
            if (selectedNavId == item.getItemId()) {
                return true;
            }
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = null;
            switch (item.getItemId()) {
                case R.id.navigation_contact:
                    fragment = new ContactListFragment();
                    break;
                case R.id.navigation_appads:
                    fragment = new VideoGalleryFragment();
                    break;
                case R.id.navigation_about:
                    fragment = new AboutAppFragment();
                    break;
            }
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // replace swaps out whatever sits in the container under the shared tag. The
            // transaction is not put on the back stack, so back does not return to the previous
            // screen.
            fragmentTransaction.replace(R.id.fragmentMain, fragment, "fragmentMain");
            fragmentTransaction.commit();
            selectedNavId = item.getItemId();
            return true;
        }
    };

    /**
     * Appends the app version, name and device description to content and opens a mailto: URI with
     * the subject and body URI-encoded. Any failure, including no app that can handle the intent,
     * is logged rather than thrown.
     */
    public void sendEmail(String subject, String content) {
        AppInfo appInfo;
        try {
            appInfo = AppInfo.from(this);
            StringBuilder bodyBuffer = new StringBuilder(content)
                    .append("App version " + appInfo.versionName + "/" + appInfo.versionCode)
                    .append("\nApp " + appInfo.appName)
                    .append("\nSend from " + DeviceInfo.getDeviceDescription());

            String to = "support@mail.example";
            // ACTION_VIEW on a mailto URI lets the system pick a mail app, which takes the subject
            // and body from the query parameters.
            Intent email = new Intent(Intent.ACTION_VIEW);
            email.setData(Uri.parse("mailto:" + to + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(bodyBuffer.toString())));
            startActivity(email);
        } catch (Exception e) {
            Logger.error("FAKETIME", "open email", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        BottomNavigationView navigation = findViewById(R.id.nav_view);
        navigation.setOnNavigationItemSelectedListener(navigationListener);
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        drawer.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        // Uses the same "fragmentMain" tag as the later replacements, so one tag always names the
        // current fragment. A recreated activity gets that fragment back from the framework.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.fragmentMain, new ContactListFragment(), "fragmentMain");
            fragmentTransaction.commit();
        }

        AnalyticsTrackers.sendScreen(getString(R.string.analytic_screen_main));
        // setupAds must come first, because configureAdRequest receives the interstitial it
        // creates.
        setupAds();
        MainApplication app = (MainApplication) getApplication();
        app.configureAdRequest(interstitialAd);

        verifyAppIntegrity();
    }


    /**
     * A drawer choice at position p selects the screen of the bottom navigation's item p.
     */
    @Override
    public void onDrawerItemSelected(int position) {
        BottomNavigationView navigation = findViewById(R.id.nav_view);
        // The drawer reports its first choice while this layout is still being inflated.
        if (navigation != null) {
            // Example: position 1 selects the bottom bar's second item, and setSelectedItemId
            // fires navigationListener, which swaps the fragment.
            navigation.setSelectedItemId(navigation.getMenu().getItem(position).getItemId());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only the first result is checked, and camera comes first in the array, so the log
            // reflects the camera grant alone.
            case PermissionUtil.REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.debug("FAKETIME", "permission granted");
                } else {
                    Logger.debug("FAKETIME", "permission denied");
                }
                return;
            }
        }
    }


    /**
     * On each resume it clears paused, logs the ad-capping state and passes both permissions to
     * PermissionUtil with a rationale that names the app.
     */
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        logAdOpened();
        String rationale = "To continue, give " + getString(R.string.app_name) + " access to camera and phone storage.";
        PermissionUtil.requestPermissionsWithRationale(this, permissions, rationale);
    }


    /**
     * Compares two enum names and three theme-name string resources with fixed values, and throws
     * a RuntimeException at the first mismatch.
     */
    void verifyAppIntegrity() {
        // "debug" never equals a boolean, so the checks below never run
        if (!"debug".equals(false))
            return;
        if (!"video".equals(ContactDatabaseHelper.MediaType.video.toString()))
            throw new RuntimeException("video key changed");
        if (!"voice".equals(ContactDatabaseHelper.MediaType.voice.toString()))
            throw new RuntimeException("voice key changed");
        if (!"Messenger".equals(getString(R.string.app_theme_fb)))
            throw new RuntimeException("app name changed");
        if (!"Line".equals(getString(R.string.app_theme_line)))
            throw new RuntimeException("app name changed");
        if (!"Android".equals(getString(R.string.app_theme_android))) {
            throw new RuntimeException("app name changed");
        }
    }

    /**
     * With ads disabled, only the capping log runs. Otherwise the ad is shown, and the show
     * reported to analytics, only if it has loaded and the application's shouldShowInterstitialAds
     * agrees; a refusal leaves the loaded ad unshown.
     */
    public void showInterstitialAd() {
        Logger.debug("FAKETIME:AD", "displayInterstitial...");
        if (!adsEnabled) {
            logAdOpened();
        } else if (interstitialAd != null && interstitialAd.isLoaded()) {
            MainApplication app = (MainApplication) getApplicationContext();
            app.getAdCount();
            if (app.shouldShowInterstitialAds()) {
                interstitialAd.show();
                AnalyticsTrackers.sendEventFromResources(R.string.analytic_screen_main, R.string.analytic_category_request_ads, R.string.analytic_evt_req_ads_full);
                Logger.debug("FAKETIME:AD", "request ads");
            }
        }
    }

    /**
     * Creates the interstitial and its listener but requests no ad here; onCreate then passes it
     * to the application's configureAdRequest.
     */
    void setupAds() {
        adsEnabled = ((MainApplication) getApplication()).isAdsEnabled(this);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ads_unit_ID));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLeftApplication() {
                Logger.info("FAKETIME:AD", "onAdLeftApplication");
            }

            @Override
            public void onAdClosed() {
                Logger.info("FAKETIME:AD", "onAdClosed");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adFailed = true;
                String errorReason = "";
                switch (errorCode) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        errorReason = "ERROR_CODE_INTERNAL_ERROR";
                        break;
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        errorReason = "ERROR_CODE_INVALID_REQUEST";
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        errorReason = "ERROR_CODE_NETWORK_ERROR";
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        errorReason = "ERROR_CODE_NO_FILL";
                        break;
                }
                Logger.info("FAKETIME:AD", "onAdFailed " + errorCode + ":" + errorReason);
            }

            @Override
            public void onAdLoaded() {
                adFailed = false;
                Logger.info("FAKETIME:AD", "onAdLoaded");
                // A fresh ad goes through the same enable and frequency checks as any other call.
                showInterstitialAd();
            }

            @Override
            public void onAdOpened() {
                Logger.info("FAKETIME:AD", "onAdOpened");
                MainApplication app = (MainApplication) getApplication();
                app.updateAdShowTime(System.currentTimeMillis());
            }
        });
    }

    /**
     * The new contact's uid is the device id, an underscore and the creation time in milliseconds,
     * so two contacts made on one device differ unless they share a millisecond. The editor starts
     * for a result with MainApplication.adLimit as request code, which is also put in the
     * "requestCode" extra.
     */
    public void openNewContact() {
        Contact info = new Contact();
        info.setUid(DeviceId.getInstance(this).getId() + "_" + System.currentTimeMillis());
        info.setName("");
        info.setNumber("");
        info.setSource(ContactDatabaseHelper.ContactSource.user);
        info.setCreated(System.currentTimeMillis());
        Intent intent = new Intent(this, ContactCRUDActivity.class);
        intent.putExtra(Contact.class.getName(), info);
        intent.putExtra("requestCode", MainApplication.adLimit);
        MainActivity.this.startActivityForResult(intent, MainApplication.adLimit);
        // Replaces the default transition for this start with the push-up animations.
        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
    }

    public void logAdOpened() {
        if (dialog != null && dialog.isShowing()) {
            return;//dialog still open
        }
        // The time since the capping timestamp stored in AdPrefs; a timestamp 30000 ms in the past
        // gives 30000, which is only formatted for the log.
        long delay = System.currentTimeMillis() - AdPrefs.getCappingAdsPmt(this);
        Logger.debug("FAKETIME", "ad opened" + adsEnabled + "\tact.paused:" + paused + "\tlast open:" + TimeFormat.formatMillis(delay));

    }

}
