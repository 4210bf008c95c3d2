/*
 * Runs the ringing phase of a simulated call. onCreateView reads contact, theme and call type from
 * the arguments and inflates the themed layout, with a default fallback. It wires both buttons,
 * starts a ringtone, schedules a 45-second auto-stop and loads an interstitial ad. onResume fills
 * in name, number and photos. Accept stops the ringing and opens a voice or video on-call
 * activity; decline only stops it; both send analytics and finish the host activity.
 * ringtonePlayer and autoStopTimer are shared by these paths and by onDestroy.
 */
package com.ralnelor.totalk.incoming;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ralnelor.totalk.AnalyticsTrackers;
import com.ralnelor.totalk.R;
import com.ralnelor.totalk.contact2.Contact;
import com.ralnelor.totalk.contact2.ContactSettings;
import com.ralnelor.totalk.database.ContactDatabaseHelper;
import com.ralnelor.totalk.photo.ContactPhotoLoader;
import com.ralnelor.totalk.photo.RoundedContactPhoto;
import com.ralnelor.totalk.oncall.OnCallScreenActivity;
import com.ralnelor.totalk.oncall.VideoOnCallScreenActivity;

import app.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class IncomingCallFragment extends Fragment implements View.OnClickListener {
    /**
     * Set by applyTheme or playRingtone and cleared to null by stopRingtone, which every stop path
     * goes through.
     */
    protected MediaPlayer ringtonePlayer;

    protected Contact callInfo;
    protected ContactSettings callTheme;
    /**
     * Set only when the type is "voice" or "video"; the accept branch of onClick needs it
     * non-null.
     */
    protected ContactDatabaseHelper.MediaType callType;

    protected ImageView profileImage, largeProfileImage;
    protected View wechatBackgroundView;
    protected TextView callerNameView;
    protected TextView phoneNumberView;

    /**
     * Created in scheduleAutoStop from onCreateView, and cancelled by onClick and onDestroy, so
     * onCreateView must have run before either.
     */
    protected Timer autoStopTimer;
    private InterstitialAd interstitialAd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        callInfo = (Contact) args.getSerializable(Contact.class.getName());
        callTheme = (ContactSettings) args.getSerializable(ContactSettings.class.getName());

        // A missing type extra counts as a voice call.
        String type = args.getString("FakeCallType", ContactDatabaseHelper.MediaType.voice.toString());
        switch (type) {
            case "voice":
                callType = ContactDatabaseHelper.MediaType.voice;
                break;

            case "video":
                callType = ContactDatabaseHelper.MediaType.video;
                break;
        }

        final int resId = args.getInt("layout", R.layout.fragment_incomingcall_screen_circirprofile_white);
        View root = null;
        try {
            root = inflater.inflate(resId, container, false);
        } catch (Exception e) {
            Logger.error("FAKETIME", e.getMessage(), e);
        }

        // The listeners below need incomingDecline and incomingAccept to exist, so a failed
        // inflation or a layout without the decline button is replaced by the default layout.
        if (root == null || root.findViewById(R.id.incomingDecline) == null)
            root = inflater.inflate(R.layout.fragment_incomingcall_screen_circirprofile_white, container, false);

        wechatBackgroundView = root.findViewById(R.id.viewWechatBackground);

        profileImage = (ImageView) root.findViewById(R.id.imageViewProfile);
        ImageView imageViewProfileLarge = (ImageView) root.findViewById(R.id.imageViewProfileLarge);
        // largeProfileImage stays null for layouts without the large image; onResume checks for that.
        if (imageViewProfileLarge != null)
            largeProfileImage = imageViewProfileLarge;

        callerNameView = (TextView) root.findViewById(R.id.textViewCallerName);
        phoneNumberView = (TextView) root.findViewById(R.id.textViewPhoneNumber);

        // Both buttons share this fragment as listener; onClick tells them apart by view id.
        root.findViewById(R.id.incomingDecline).setOnClickListener(this);
        root.findViewById(R.id.incomingAccept).setOnClickListener(this);

        // Ringing starts here; the timer scheduled next only stops it.
        applyTheme(callTheme);

        // Schedule call auto-stop
        scheduleAutoStop();

        // Closing the ad finishes the host activity; adFailed records the outcome of the last load
        // attempt.
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getString(R.string.ads_unit_ID));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Logger.info("FAKETIME:AD", "onAdClosed");
                try {
                    // getActivity() may be null once the fragment is detached; the exception is
                    // swallowed so a late ad close has no effect.
                    getActivity().finish();
                } catch (Exception e) {
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                adFailed = true;
                String error;
                // The code is mapped to a name for the log only; an unknown code logs an empty
                // name.
                switch (i) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        error = "ERROR_CODE_INTERNAL_ERROR";
                        break;
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        error = "ERROR_CODE_INVALID_REQUEST";
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        error = "ERROR_CODE_NETWORK_ERROR";
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        error = "ERROR_CODE_NO_FILL";
                        break;

                    default:
                        error = "";
                }

                Logger.info("FAKETIME:AD", "onAdFailed " + i + ":" + error);
            }

            @Override
            public void onAdLeftApplication() {
                Logger.info("FAKETIME:AD", "onAdLeftApplication");
            }

            @Override
            public void onAdLoaded() {
                adFailed = false;
                Logger.info("FAKETIME:AD", "onAdLoaded");
            }

            @Override
            public void onAdOpened() {
                Logger.info("FAKETIME:AD", "onAdOpened");
            }
        });

        AdRequest.Builder builder = new AdRequest.Builder();
        // Devices listed in this resource array are registered as AdMob test devices and receive
        // test ads.
        String[] testDevices = getResources().getStringArray(R.array.ads_test_devices);
        for (String device : testDevices)
            builder.addTestDevice(device);


        Bundle bundle = new Bundle();
        // Passed to the AdMob adapter as a network extra to cap the ad content rating at "T".
        bundle.putString("max_ad_content_rating", "T");

        builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);

        AdRequest adRequest = builder.build();
        interstitialAd.loadAd(adRequest);

        return root;
    }

    /**
     * Any exception, for example when MediaPlayer.create returns null for a bad ringtoneResId or
     * theme.theme is null, falls back to the system ringtone.
     */
    protected void applyTheme(ContactSettings theme) {
        try {
            // No theme, or the Android theme, uses the system ringtone. Other themes loop the raw
            // resource given by ringtoneResId.
            if (theme == null || theme.theme.equals(getString(R.string.app_theme_android)))
                playRingtone();
            else {
                ringtonePlayer = MediaPlayer.create(getActivity(), theme.ringtoneResId);
                ringtonePlayer.setLooping(true);
                ringtonePlayer.start();
            }
        } catch (Exception ex) {
            Logger.error("FAKETIME", ex.getMessage(), ex);
            playRingtone();
        }
    }

    /**
     * Plays the default system ringtone, looping on the ring stream. When the ring volume is 0 the
     * player is created but never prepared or started, so the call is silent, while ringtonePlayer
     * is still non-null for stopRingtone to release. Exceptions are swallowed.
     */
    private void playRingtone() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtonePlayer = new MediaPlayer();
            ringtonePlayer.setDataSource(getActivity(), notification);
            AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            if (currentVolume != 0) {
                ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
                ringtonePlayer.setLooping(true);
                ringtonePlayer.prepare();
                ringtonePlayer.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs on every resume, so text and photos are refreshed each time the screen comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        callerNameView.setText(callInfo.getName());
        phoneNumberView.setText(callInfo.getNumber());
        ContactPhotoLoader.showPhotoOrDefault(getActivity(), profileImage, callInfo);

        // The WeChat check uses the contact's own theme string, not callTheme; that layout must
        // supply viewWechatBackground as an ImageView for the cast.
        if (getString(R.string.app_theme_wechat).equals(callInfo.getTheme()))
            RoundedContactPhoto.setRoundedPhoto(getActivity(), profileImage, (ImageView) wechatBackgroundView, callInfo);

        if (largeProfileImage != null)
            RoundedContactPhoto.setRoundedPhoto(getActivity(), profileImage, largeProfileImage, callInfo);
    }

    /**
     * Other views return early, so no analytics event is sent and the activity stays open.
     */
    @Override
    public void onClick(View v) {
        int analyticsId = 0;
        switch (v.getId()) {
            case R.id.incomingAccept:
                analyticsId = R.string.analytic_evt_incall_response_accept;
                try {
                    // The timer is cancelled first so the 45-second auto-stop cannot fire after
                    // the user answers.
                    autoStopTimer.cancel();
                    stopRingtone();
                } catch (Exception e) {
                    Logger.error("FAKETIME", e.getMessage(), e);
                }

                // Voice opens OnCallScreenActivity; video opens VideoOnCallScreenActivity. Both
                // get the contact and theme under their class names, matching the argument keys.
                Intent intent = new Intent(getActivity(), callType.equals(ContactDatabaseHelper.MediaType.voice) ? OnCallScreenActivity.class : VideoOnCallScreenActivity.class);
                intent.putExtra(Contact.class.getName(), callInfo);
                intent.putExtra(ContactSettings.class.getName(), callTheme);
                startActivity(intent);
                break;

            case R.id.incomingDecline:
                analyticsId = R.string.analytic_evt_incall_response_reject;
                try {
                    autoStopTimer.cancel();
                    stopRingtone();
                } catch (Exception e) {
                    Logger.error("FAKETIME", e.getMessage(), e);
                }
                break;

            default:
                return;
        }

        AnalyticsTrackers.sendEventFromResources(R.string.analytic_screen_incoming_call, R.string.analytic_category_incoming_call_response, analyticsId);
        // Finishing after startActivity leaves the on-call activity as the visible screen.
        getActivity().finish();
    }

    /**
     * Timer fires once after 45000 ms (45 s) on the timer's background thread. The ringtone stop
     * is posted to profileImage so it runs on the UI thread. The autostop analytics event is sent
     * directly from the timer thread. The host activity is not finished here.
     */
    protected void scheduleAutoStop() {
        autoStopTimer = new Timer();
        autoStopTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                profileImage.post(new Runnable() {
                    @Override
                    public void run() {
                        stopRingtone();
                    }
                });

                if (getActivity() != null)
                    profileImage.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });

                AnalyticsTrackers.sendEventFromResources(R.string.analytic_screen_incoming_call, R.string.analytic_category_incoming_call_response, R.string.analytic_evt_incall_response_autostop);
            }
        }, 45000L);
    }

    /**
     * true after a failed ad load and false after a successful one; false before any callback
     * arrives.
     */
    boolean adFailed;

    /**
     * The screen may go without accept or decline: the ringtone and the auto-stop timer end with
     * it.
     */
    @Override
    public void onDestroy() {
        // Timer.cancel may already have been called by onClick; a second call has no effect, and
        // stopRingtone tolerates a null player.
        autoStopTimer.cancel();
        stopRingtone();
        super.onDestroy();
    }

    /**
     * stop() is called only while playing, since a player left unprepared by the silent path is
     * not in a state that allows it. release() always runs, and the field is nulled so a second
     * call does nothing.
     */
    void stopRingtone() {
        if (ringtonePlayer != null) {
            if (ringtonePlayer.isPlaying())
                ringtonePlayer.stop();
            ringtonePlayer.release();
        }
        ringtonePlayer = null;
    }

}
