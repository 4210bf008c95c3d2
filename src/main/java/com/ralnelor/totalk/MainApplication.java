/*
 * Sets up process-wide services when the app starts and serves shared data to the rest of the app.
 * onCreate fixes the build type, starts logging, seeds or refreshes the contact database from
 * assets, creates the storage directory on a background thread and starts analytics. It also
 * builds the call themes from parallel resource arrays and caches them in themes, so later lookups
 * by title reuse one list. As AdPolicyHost it reports ads as disabled but still offers helpers for
 * interstitials and ad requests.
 */
package com.ralnelor.totalk;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ralnelor.totalk.contact2.Contact;
import com.ralnelor.totalk.contact2.ContactSettings;
import com.ralnelor.totalk.database.ContactDatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lib.common.app.AdPolicyHost;
import app.device.DeviceInfo;
import app.util.Logger;

public class MainApplication extends Application implements AdPolicyHost {
    public static int adLimit = 7;
    private final DeviceInfo.BuildType buildType = DeviceInfo.BuildType.release;
    /**
     * Filled lazily by loadThemes; stays null until the first lookup or load.
     */
    private List<ContactSettings> themes;


    public int getAdCount() {
        // Passes an increment of 1 to the database helper, then logs and returns the count it
        // reports, so every call goes through the database.
        int c = ContactDatabaseHelper.addAdsCount(this, 1);

        Logger.debug("FAKETIME:AD", "\t**current ads count = " + c);
        return c;
    }

    public ContactSettings findThemeByTitle(Contact contact) {
        // Both sides are trimmed and compared ignoring case, so a contact theme of " Line "
        // matches a title "line".
        String themeTitle = contact.getTheme().trim();
        if (themes == null) {
            themes = this.loadThemes();
        }
        for (ContactSettings s : themes) {
            if (themeTitle.equalsIgnoreCase(s.theme.trim())) {
                return s;
            }
        }
        // No title matched, so the first theme is the fallback; if the title array was empty this
        // get throws IndexOutOfBoundsException.
        return themes.get(0);
    }

    public void updateAdShowTime(long now) {
        if (now <= System.currentTimeMillis()) {
            Logger.debug("FAKETIME:AD", "\t**updated ad show time " + now);
        }
    }

    public void configureAdRequest(InterstitialAd interstitialAd) {

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // Every id in the ads_test_devices array is registered as a test device before the request
        // is built.
        for (String deviceId : this.getResources().getStringArray(R.array.ads_test_devices)) {
            adRequestBuilder.addTestDevice(deviceId);
        }
        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "T");
        adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        interstitialAd.loadAd(adRequestBuilder.build());
    }


    @Override
    public boolean isAdsEnabled(Context context) {
        //always disable for this app
        return false;
    }

    void createStorageDir() {
        // A plain new thread does the file-system work, so it stays off the thread that runs
        // onCreate; failures are only logged.
        new Thread() {
            public void run() {
                File saveDir = null;
                try {
                    saveDir = new File(
                            ContactDatabaseHelper.getStorageDir(MainApplication.this));
                    if (!saveDir.exists()) {
                        // mkdirs also creates missing parent directories; its boolean result is
                        // not checked, so the debug log below is written either way.
                        saveDir.mkdirs();
                    }

                    Logger.debug("FAKETIME", "Directory checked: " + saveDir.getAbsolutePath());
                } catch (Exception ex) {
                    Logger.error("FAKETIME",
                            "Cann't create dir" + ContactDatabaseHelper.getStorageDir(MainApplication.this));

                }
            }

        }.start();

    }

    public synchronized List<ContactSettings> loadThemes() {
        // A list that is null or empty is rebuilt; synchronized keeps two threads from building it
        // at once.
        if (this.themes == null || this.themes.size() == 0) {

            this.themes = new ArrayList<ContactSettings>();
            Resources res = this.getResources();
            String[] titles = res.getStringArray(R.array.app_theme_titles);
            TypedArray voiceLayouts = res.obtainTypedArray(R.array.app_theme_layout_voice);
            TypedArray videoLayouts = res.obtainTypedArray(R.array.app_theme_layout_video);
            TypedArray buttons = res.obtainTypedArray(R.array.app_theme_buttons);
            TypedArray oncallVoiceLayouts = res.obtainTypedArray(R.array.app_theme_layout_oncall_voice);
            TypedArray oncallVideoLayouts = res.obtainTypedArray(R.array.app_theme_layout_oncall_video);
            TypedArray ringtones = res.obtainTypedArray(R.array.app_ringtone);

            // The title array sets the count, and every other array is read at the same index.
            // getResourceId returns the given default when the index is past that array's end,
            // e.g. with 3 titles and 2 ringtones the third theme gets call_hangouts.
            for (int i = 0; i < titles.length; i++) {
                ContactSettings setting = new ContactSettings();
                setting.theme = titles[i];
                setting.voiceLayout = voiceLayouts.getResourceId(i, R.layout.fragment_incomingcall_facebook_voice);
                setting.videoLayout = videoLayouts.getResourceId(i, R.layout.fragment_incomingcall_facebook_video);
                setting.onCallLayout = oncallVoiceLayouts.getResourceId(i, R.layout.fragment_oncall_line_voice);
                setting.videoOnCallLayout = oncallVideoLayouts.getResourceId(i, R.layout.fragment_oncall_line_video);
                setting.iconResId = buttons.getResourceId(i, R.drawable.button_app_facebook_messenger);
                setting.ringtoneResId = ringtones.getResourceId(i, R.raw.call_hangouts);
                this.themes.add(setting);
            }
            voiceLayouts.recycle();
            videoLayouts.recycle();
            buttons.recycle();
            oncallVoiceLayouts.recycle();
            oncallVideoLayouts.recycle();
            ringtones.recycle();

        }
        return this.themes;
    }

    public String getStorageInfo() {
        StringBuilder sd = new StringBuilder();
        try {
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory() + "/");

            sd.append("storage ").append(Environment.getExternalStorageDirectory());
            // Casting to long before multiplying keeps the product from overflowing int: 4096-byte
            // blocks times 1,000,000 free blocks is 4,096,000,000, above int's 2,147,483,647.
            long freeBytes = (long) statFs.getBlockSize()
                    * statFs.getAvailableBlocks();

            sd.append("\navailable space ").append(Formatter.formatFileSize(this, freeBytes));
        } catch (Exception wex) {
        }
        // Any failure is swallowed, so the result may hold only the storage line, or nothing.
        return sd.toString();
    }

    public boolean shouldShowInterstitialAds() {
        Logger.debug("FAKETIME:AD", "\t**shoud display interstitial ads");
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DeviceInfo.buildType = this.buildType;
        // Debug logging is on only for non-release builds; since buildType is fixed to release, it
        // is off.
        Logger.init(this, !DeviceInfo.BuildType.release.equals(this.buildType));

        ContactDatabaseHelper dbHelper = null;
        try {
            dbHelper = new ContactDatabaseHelper(getApplicationContext());
            // Asset contacts are inserted when any are missing and refreshed otherwise; the
            // finally block closes the helper even when seeding throws.
            if (!dbHelper.hasAllAssetContacts()) {
                dbHelper.seedAssetContacts(getApplicationContext());
            } else {
                dbHelper.refreshAssetContacts(getApplicationContext());
            }

        } catch (Exception e) {
            Logger.exception("FAKETIME", e.getMessage(), e);
        } finally {
            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        this.createStorageDir();

        try {
            // initialize throws if called a second time. That exception and any others are caught
            // here, so onCreate still finishes.
            AnalyticsTrackers.initialize(this);
        } catch (Exception e) {
            Logger.exception("FAKETIME", "ini analytic error " + e.getMessage(), e);
        }
    }

}
