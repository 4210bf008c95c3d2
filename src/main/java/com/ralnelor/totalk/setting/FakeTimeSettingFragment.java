/*
 * Builds the main settings page: the active contact, a seek arc that picks a delay in seconds,
 * voice and video call buttons, a theme grid and an ad banner. Pressing a call button stores the
 * delay and schedules a one-second Timer that launches IncomingCallActivity once the delay has
 * counted down. It then sends the user to the home screen. The active contact is kept in a static
 * field that is refreshed from ContactDatabaseHelper when the view is built and in onResume, and
 * theme picks are saved back through the same store, which is created in onCreate and closed in
 * onDestroy.
 */
package com.ralnelor.totalk.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ralnelor.totalk.AnalyticsTrackers;
import com.ralnelor.totalk.MainApplication;
import com.ralnelor.totalk.R;
import com.ralnelor.totalk.contact2.Contact;
import com.ralnelor.totalk.contact2.ContactSettings;
import com.ralnelor.totalk.database.ContactDatabaseHelper;
import com.ralnelor.totalk.incoming.IncomingCallActivity;
import com.ralnelor.totalk.photo.ContactPhotoLoader;

import app.util.Logger;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.hiddenscreen.views.SeekArc;

public class FakeTimeSettingFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Static, so every instance shares it. It is reloaded from the store when the view is built
     * and again in onResume.
     */
    static Contact currentContact;
    /**
     * Static, so a new call press from any instance cancels the pending one and only one fake call
     * is scheduled at a time.
     */
    private static Timer fakeCallTimer;
    ContactDatabaseHelper contactStore;
    /**
     * Must list themes in the same order as the grid adapter's list, because onItemClick indexes
     * both with one position.
     */
    List<ContactSettings> appThemes;
    Intent fakeCallIntent;
    private SeekArc seekArc;
    private TextView progressText;
    private ImageView photoView;
    private TextView nameView;
    private TextView phoneView;
    /**
     * Delay in seconds, taken from saved state or from the stored time limit.
     */
    private int progress;
    /**
     * When null, canLeavePager always allows leaving.
     */
    private ViewPager viewPager;
    private ThemeListener themeAdapter;

    private void applyTheme(ContactSettings theme) {
        // Applies the theme to the shared contact and saves it under its existing source.
        FakeTimeSettingFragment.currentContact.applyTheme(theme);
        contactStore.saveContact(FakeTimeSettingFragment.currentContact,
                FakeTimeSettingFragment.currentContact.getSource());
        contactStore.setLearnSwitch(true);
    }

    @Override
    public void onDestroy() {
        contactStore.close();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_facetime_setting, container, false);
        photoView = (ImageView) root.findViewById(R.id.imageViewPhoto);
        nameView = (TextView) root.findViewById(R.id.textViewName);
        phoneView = (TextView) root.findViewById(R.id.textViewPhoneNumber);
        FakeTimeSettingFragment.currentContact = contactStore.getActiveContact();
        seekArc = (SeekArc) root.findViewById(R.id.seekArc);
        progressText = (TextView) root.findViewById(R.id.seekArcProgress);
        final String now = "NOW";
        // The host must be FakeTimeSettingActivity; a tap on the contact area opens its editor.
        root.findViewById(R.id.llContactContainer).setOnClickListener((FakeTimeSettingActivity) getActivity());
        seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {
            }

            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                // Formats seconds. 0 shows NOW, and under a minute shows plain seconds, so 1 gives
                // 1sec and 45 gives 45secs. A minute or more shows m:ss with min, so 75 gives
                // 1:15min.
                String text;
                if (progress == 0) text = now;
                else {
                    StringBuilder sb = new StringBuilder();
                    boolean lead0 = false;
                    boolean usingMinute = false;
                    int minute = progress / 60;
                    if (minute > 0) {
                        lead0 = true;
                        usingMinute = true;
                        sb.append(minute).append(":");
                    }

                    int seconds = progress % 60;
                    // Seconds are zero-padded only after a minute part, so 65 becomes 1:05min
                    // while 5 stays 5secs.
                    lead0 = lead0 & (seconds < 10);
                    if (lead0) sb.append("0");

                    sb.append(seconds).append(usingMinute ? "min" : (seconds > 1 ? "secs" : "sec"));
                    text = sb.toString();
                }
                progressText.setText(text);
            }


            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
            }
        });
        // Saved state takes priority over the stored limit, so recreation keeps an arc position
        // that was never saved to the store.
        progress = savedInstanceState != null ? savedInstanceState.getInt("progress") :
                ContactDatabaseHelper.getTimeLimit(getActivity());
        seekArc.setProgress(progress);

        ImageView voiceCall = (ImageView) root.findViewById(R.id.viewVoiceCall);
        voiceCall.setSelected(true);
        voiceCall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startFakeCall(ContactDatabaseHelper.MediaType.voice);
                AnalyticsTrackers
                        .sendEventFromResources(R.string.analytic_screen_setting,
                                R.string.analytic_category_make_call,
                                R.string.analytic_evt_makecall_voice);
            }
        });

        ImageView videoCall = (ImageView) root.findViewById(R.id.viewVideoCall);
        videoCall.setSelected(true);
        videoCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFakeCall(ContactDatabaseHelper.MediaType.video);
                AnalyticsTrackers
                        .sendEventFromResources(R.string.analytic_screen_setting,
                                R.string.analytic_category_make_call,
                                R.string.analytic_evt_makecall_video);
            }
        });
        //Setup app theme
        ThemeAdapter adapter = new ThemeAdapter(getActivity(), FakeTimeSettingFragment.currentContact);
        themeAdapter = adapter;
        GridView appTheme = (GridView) root.findViewById(R.id.gridViewAppTheme);
        appTheme.setAdapter(adapter);
        appTheme.setOnItemClickListener(this);

        AdView mAdView = (AdView) root.findViewById(R.id.adView);
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        Bundle extras = new Bundle();
        // Caps ad content at the T rating through AdMob network extras.
        extras.putString("max_ad_content_rating", "T");
        adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        // Each device in the ads_test_devices array is registered as a test device.
        String[] testDevices = getResources().getStringArray(R.array.ads_test_devices);
        if (testDevices != null)
            for (String device : testDevices)
                adRequestBuilder.addTestDevice(device);
        AdRequest adRequest = adRequestBuilder.build();
        mAdView.loadAd(adRequest);
        return root;
    }

    /**
     * Saves the arc value as the time limit before scheduling, because the timer task reads its
     * delay back from the store and not from the arc.
     */
    public void startFakeCall(ContactDatabaseHelper.MediaType fakeCallType) {
        ContactDatabaseHelper.setTimeLimit(getActivity(), seekArc.getProgress());
        fakeCallIntent = new Intent("android.intent.category.LAUNCHER");
        fakeCallIntent.setClassName(getActivity().getPackageName(),
                IncomingCallActivity.class.getName());

        // Starts the call screen in a new, cleared task, apart from the settings screen the user
        // has left.
        fakeCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The media type is passed by its string name.
        fakeCallIntent.putExtra("FakeCallType", fakeCallType.toString());
        //Schedule to call
        if (fakeCallTimer != null) fakeCallTimer.cancel();
        // Any pending fake call is cancelled first. The local copy lets the task cancel its own
        // timer even after the static field points to a newer one.
        final Timer timer = fakeCallTimer = new Timer();
        fakeCallTimer.schedule(new TimerTask() {
            // These initializers run once, when the task is built on the calling thread, so the
            // delay and the activity are captured before goHome sends the app to the background.
            long timeLimit = ContactDatabaseHelper.getTimeLimit(getActivity());
            int elapsed = 0;
            Activity activity = getActivity();

            @Override
            public void run() {
                // The first run comes at once and each later run one second apart. A limit of 0 or
                // 1 therefore fires on the first run, and a limit of 3 fires on the third run,
                // about two seconds in.
                elapsed++;
                if (elapsed >= timeLimit) {
                    try {
                        // Uses the activity captured at scheduling time, since getActivity may
                        // return null once the fragment is detached.
                        activity.startActivity(fakeCallIntent);
                    } catch (Exception e) {
                        AnalyticsTrackers
                                .sendException(R.string.analytic_screen_setting,
                                        "run from background error", true, e);
                        // The toast is posted to the UI thread because run executes on the Timer
                        // thread, and it is skipped when the fragment has no activity.
                        if (getActivity() != null) getActivity()
                                .runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getActivity(),
                                                "Can't start fake call, please try again.",
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                    }
                    // Runs whether or not the start succeeded, so each schedule fires at most
                    // once. A newer call's timer is left to run.
                    timer.cancel();
                    if (fakeCallTimer == timer) fakeCallTimer = null;
                }
            }
        }, 0, 1000);
        //Back to home screen
        goHome();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads after returning from the editor or a fake call, so the name, number and photo
        // match the stored active contact.
        FakeTimeSettingFragment.currentContact = contactStore.getActiveContact();
        nameView.setText(FakeTimeSettingFragment.currentContact.getName());
        phoneView.setText(FakeTimeSettingFragment.currentContact.getNumber());
        ContactPhotoLoader.showPhoto(getActivity(), photoView, R.drawable.userprofile,
                FakeTimeSettingFragment.currentContact);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contactStore = new ContactDatabaseHelper(getActivity().getApplicationContext());
        // Asset contacts are seeded when any are missing. A failure is logged and shown, but the
        // page still loads.
        if (!contactStore.hasAllAssetContacts()) {
            try {
                contactStore.seedAssetContacts(getActivity());
            } catch (Exception e) {
                Logger.log("FAKETIME", "init asset", e);
                Toast.makeText(getActivity(), "Error " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        // Theme list that onItemClick indexes by grid position.
        appThemes = ((MainApplication) getActivity().getApplication()).loadThemes();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the arc value across recreation; onCreateView reads it back.
        outState.putInt("progress", seekArc.getProgress());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter keeps the contact it was built with, which may differ from currentContact
        // after onResume, so both receive the theme.
        applyTheme(appThemes.get(position));
        themeAdapter.selectTheme(appThemes.get(position));
    }

    /**
     * Shows the home screen so the scheduled call arrives as if from outside the app.
     */
    void goHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Back is allowed on page 1 or when there is no pager. On page 0 it scrolls to page 1 and
     * consumes Back, and on any other page it only blocks.
     */
    public boolean canLeavePager() {
        boolean canProcess = true;
        if (viewPager != null)
            switch (viewPager.getCurrentItem()) {
                case 0:
                    viewPager.setCurrentItem(1, true);
                    canProcess = false;
                    break;
                case 1:
                    break;
                default:
                    canProcess = false;
                    break;
            }
        return canProcess;
    }
}
