/*
 * Voice-call screen. initViews inflates the contact's onCallLayout and finds the name, profile,
 * large-profile and background views, and onResume fills them from the contact. Layouts with a
 * large profile view get a rounded photo plus a blurred copy, decoded synchronously; other layouts
 * load the photo asynchronously. The wechat theme also paints the background view.
 */
package com.ralnelor.totalk.oncall;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnelor.totalk.R;
import com.ralnelor.totalk.photo.ContactPhotoLoader;
import com.ralnelor.totalk.photo.RoundedContactPhoto;

public class OnCallScreenActivity extends BaseOnCallActivity {

    protected TextView callerNameView2;
    protected ImageView profileView;
    protected View largeProfileView;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a photo change shows again after returning to the screen.
        callerNameView2.setText(contact.getName());
        if (largeProfileView != null) {
            RoundedContactPhoto.setRoundedPhoto(this, profileView, (ImageView) largeProfileView, contact);
        } else {
            ContactPhotoLoader.setPhoto(this, profileView, contact);

        }
        // backgroundView is cast and used without a null check, so layouts for this theme need
        // viewWechatBackground.
        if (getString(R.string.app_theme_wechat).equals(contact.getTheme())) {
            RoundedContactPhoto.setRoundedPhoto(this, profileView, (ImageView) backgroundView, contact);
        }
    }

    @Override
    void initViews() {
        setContentView(callData.onCallLayout);
        callerNameView2 = (TextView) findViewById(R.id.textViewCallerName);
        profileView = (ImageView) findViewById(R.id.imageViewProfile);
        largeProfileView = findViewById(R.id.imageViewProfileLarge);
        backgroundView = findViewById(R.id.viewWechatBackground);
    }

}
