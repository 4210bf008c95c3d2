/*
 * Shared in-call screen that reads a ContactSettings and a Contact from the launching Intent, lets
 * the subclass inflate its layout in initViews, then binds the end-call button, the caller name
 * and a running call clock. The clock is a java.util.Timer that fires CallTimerTask once a second;
 * onDestroy cancels it. Window flags let the screen show over the lock screen and switch the
 * display on. Clicks on end call finish the activity; clicks on the camera switch are forwarded to
 * the camera preview fragment.
 */
package com.ralnelor.totalk.oncall;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ralnelor.totalk.AnalyticsTrackers;
import com.ralnelor.totalk.R;
import com.ralnelor.totalk.camera.CameraPreviewFragmentBlock;
import com.ralnelor.totalk.contact2.Contact;
import com.ralnelor.totalk.contact2.ContactSettings;

import java.util.Timer;


public abstract class BaseOnCallActivity extends FragmentActivity implements View.OnClickListener {
    protected Contact contact;
    protected TextView callerNameView;
    protected ContactSettings callData;
    protected TextView timeView;
    protected View backgroundView;

    private Timer clockTimer;

    // Back is ignored during a call.
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras are keyed by their class names. The contact must be present, because the
        // caller name is set from it below without a null check.
        callData = (ContactSettings) getIntent().getSerializableExtra(ContactSettings.class.getName());
        contact = (Contact) getIntent().getSerializableExtra(Contact.class.getName());
        // Must run before the findViewById calls below, because initViews is where the subclass
        // sets the content view those lookups search.
        initViews();
        // Every layout chosen by initViews must contain imageViewEndCall, since the listener is
        // attached without a null check.
        findViewById(R.id.imageViewEndCall).setOnClickListener(this);
        timeView = findViewById(R.id.textViewTimeClock);
        callerNameView = findViewById(R.id.textViewCallerName);
        if (callerNameView != null) {
            callerNameView.setText(contact.getName());
        }
        if (timeView != null) {
            if (clockTimer == null) {
                clockTimer = new Timer();
            } else {
                clockTimer.cancel();
            }
            // A delay of 0 and a period of 1000 ms make the first tick fire at once, so the clock
            // shows one second immediately and then advances each second.
            clockTimer.schedule(new CallTimerTask(timeView), 0, 1000);
        }
        AnalyticsTrackers.sendScreen(getString(R.string.analytic_screen_oncall));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    /**
     * Subclasses set the content view here and find their own views; callData and contact are
     * already read when it runs.
     */
    abstract void initViews();

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageViewEndCall:
                finish();
                break;
            case R.id.icon_camera_switch:
                // Assumes the layout holds a CameraPreviewFragmentBlock. Only layouts with the switch
                // icon reach this branch.
                CameraPreviewFragmentBlock fragment = (CameraPreviewFragmentBlock) getSupportFragmentManager().findFragmentById(R.id.fragmentCameraPreview);
                fragment.switchCamera();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        if (clockTimer != null) {
            // Stops further ticks so the task no longer posts to a view of a destroyed activity.
            clockTimer.cancel();
        }
        clockTimer = null;
        super.onDestroy();
    }
}
