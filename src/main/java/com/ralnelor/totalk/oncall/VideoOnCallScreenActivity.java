/*
 * Video-call screen that plays the contact's primary video full width over the call UI. The base
 * onCreate calls initViews, which inflates videoOnCallLayout and finds the video view and optional
 * camera switch; setupVideo then builds the video URI from the contact source, reads size and
 * rotation, resizes the view, restores the saved position and starts playback. onSaveInstanceState
 * stores the position that setupVideo seeks back to, and reaching the end sends an analytics
 * event.
 */
package com.ralnelor.totalk.oncall;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.ralnelor.totalk.AnalyticsTrackers;
import com.ralnelor.totalk.R;
import app.media.MediaInfo;

public class VideoOnCallScreenActivity extends BaseOnCallActivity implements View.OnClickListener, MediaPlayer.OnCompletionListener {

    private VideoView videoView;
    private int videoWidth;
    private int videoHeight;
    private View cameraSwitchView;
    private MediaInfo videoInfo;

    /**
     * Must run after initViews, because it uses videoView and, on the resize path, the size read
     * into videoWidth and videoHeight.
     */
    void setupVideo(Bundle savedInstanceState) {
        Uri videoUri = null;
        String rotation = "";
        switch (contact.getSource()) {
            case user:
            case drm:
                try {
                    videoUri = Uri.parse(contact.getPrimaryVideo().getFilePath());
                    // Below API 17 no MediaInfo is read, so rotation stays "" and the resize below
                    // is skipped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        videoInfo = new MediaInfo(this, videoUri);
                        rotation = videoInfo.getRotation();
                        this.videoWidth = videoInfo.getWidth();
                        this.videoHeight = videoInfo.getHeight();
                    }

                    // Breaking inside the try leaves the switch and goes on to playback; any
                    // exception instead shows a dialog whose button closes the screen, and the
                    // return after the catch keeps playback from starting.
                    break;
                } catch (Exception ex) {
                    AlertDialog alertDialog = new AlertDialog.Builder(
                            new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog_Alert)).create();

                    alertDialog.setMessage("Video not found!");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "CLOSE", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    alertDialog.show();
                }
                return;

            case asset:
                // Bundled videos are played from an android.resource URI built from the package
                // name and the video's raw value.
                videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + contact.getPrimaryVideo().getRaw());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    videoInfo = new MediaInfo(this, contact.getPrimaryVideo().getRaw());
                    rotation = videoInfo.getRotation();
                    this.videoWidth = videoInfo.getWidth();
                    this.videoHeight = videoInfo.getHeight();
                }
                break;
        }
        // Unrotated or upside-down video: fit its height to the screen width.
        if ("0".equals(rotation) || "180".equals(rotation)) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Scales the video height by the ratio of screen width to video width, multiplying
            // first to keep integer precision: a 1280x720 video on a 1080 px wide screen gives 720
            // * 1080 / 1280 = 607 px.
            int height = videoHeight * size.x / videoWidth;
            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, height);
            rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            videoView.setLayoutParams(rlParams);
        }
        videoView.setVideoURI(videoUri);
        videoView.setZOrderMediaOverlay(true);
        videoView.requestFocus();
        // Resumes from the position stored under "seek" after a configuration change; a fresh
        // start plays from the beginning.
        if (savedInstanceState != null) {
            videoView.seekTo(savedInstanceState.getInt("seek", 0));
        }
        videoView.start();
        videoView.setOnCompletionListener(this);

    }

    @Override
    void initViews() {
        setContentView(callData.videoOnCallLayout);
        videoView = (VideoView) findViewById(R.id.videoView);
        cameraSwitchView = findViewById(R.id.icon_camera_switch);
        // The camera switch is optional. Its clicks go to BaseOnCallActivity.onClick, which
        // expects a CameraPreviewFragmentBlock at fragmentCameraPreview.
        if (cameraSwitchView != null)
            cameraSwitchView.setOnClickListener(this);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reports that the video played to its end.
        AnalyticsTrackers.sendEventFromResources(R.string.analytic_screen_oncall, R.string.analytic_category_oncall_action, R.string.analytic_evt_oncall_action_reach_end);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate has already called initViews, so videoView exists here.
        setupVideo(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the playback position in milliseconds for setupVideo to seek to when the activity
        // is recreated.
        outState.putInt("seek", videoView.getCurrentPosition());
        super.onSaveInstanceState(outState);
    }
}
