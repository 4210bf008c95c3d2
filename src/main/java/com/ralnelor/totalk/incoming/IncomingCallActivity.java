/*
 * Shows a simulated incoming-call screen. It reads the call kind ("voice" or "video") from the
 * launching intent's "FakeCallType" extra and loads the active contact from the database. It then
 * asks the application for that contact's theme. On first creation it adds the fragment built by
 * createCallFragment into frameCallingScreen. It reports the screen and theme to analytics, and
 * sets window flags so the screen appears over the lock screen.
 */
package com.ralnelor.totalk.incoming;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.ralnelor.totalk.AnalyticsTrackers;
import com.ralnelor.totalk.MainApplication;
import com.ralnelor.totalk.R;
import com.ralnelor.totalk.contact2.Contact;
import com.ralnelor.totalk.contact2.ContactSettings;
import com.ralnelor.totalk.database.ContactDatabaseHelper;

import app.util.Logger;

public class IncomingCallActivity extends FragmentActivity {
    private Contact callInfo;
    private Fragment currentFragment;

    /**
     * Not calling super keeps the back key from finishing the activity, so the screen stays up.
     */
    @Override
    public void onBackPressed() {
        //don't cancel the fake call by back button
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incomingcall_screen);

        String type = getIntent().getStringExtra("FakeCallType");
        Logger.debug("FAKETIME", "Calling type " + type);

        // The helper is closed as soon as the contact is read; callInfo is then kept as a field
        // and handed to the fragment through its arguments.
        ContactDatabaseHelper helper = new ContactDatabaseHelper(getApplicationContext());
        callInfo = helper.getActiveContact();
        helper.close();

        // theme must be non-null here, since theme.theme is read for the analytics event below.
        ContactSettings theme = ((MainApplication) getApplication()).findThemeByTitle(callInfo);

        // A recreated activity gets its call fragment back from the framework.
        if (savedInstanceState == null) {
            currentFragment = createCallFragment(theme, type);

            FragmentTransaction ftr = getSupportFragmentManager().beginTransaction();
            ftr.add(R.id.frameCallingScreen, currentFragment);
            ftr.commit();
        }

        AnalyticsTrackers.sendScreen(getString(R.string.analytic_screen_incoming_call));

        AnalyticsTrackers.sendEvent(getString(R.string.analytic_screen_incoming_call), getString(R.string.analytic_category_app_theme_call), theme.theme);

        //show screen over the lock screen and turn the display on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    /**
     * Packs contact, theme and type into a Bundle. Voice always gets IncomingCallFragment with
     * voiceLayout. Video gets IncomingCallFragment for the "Messenger" or "Android" themes and
     * IncomingCallFragmentWithAccept otherwise, with videoLayout. type must be "voice" or "video";
     * a null type makes the string switch throw a NullPointerException.
     */
    private Fragment createCallFragment(ContactSettings theme, String type) {
        Fragment fragment = null;

        Bundle bundle = new Bundle();
        bundle.putSerializable(Contact.class.getName(), callInfo);
        bundle.putSerializable(ContactSettings.class.getName(), theme);
        // The fragment reads this back with getString, which returns it because the stored value
        // is a String.
        bundle.putSerializable("FakeCallType", type);

        switch (type) {
            case "voice":
                fragment = Fragment.instantiate(this, IncomingCallFragment.class.getName());
                // "layout" is only a request: the fragment falls back to its default layout if
                // inflation fails or lacks the decline button.
                bundle.putInt("layout", theme.voiceLayout);
                break;

            case "video":
                Class incomingFragment = theme.theme.equals("Messenger") || theme.theme.equals("Android") ?
                        IncomingCallFragment.class : IncomingCallFragmentWithAccept.class;
                fragment = Fragment.instantiate(this, incomingFragment.getName());
                bundle.putInt("layout", theme.videoLayout);
                break;
        }

        fragment.setArguments(bundle);
        return fragment;
    }
}
