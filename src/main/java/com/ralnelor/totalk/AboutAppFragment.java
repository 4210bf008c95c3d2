/*
 * Builds the about screen: onCreateView inflates one layout, shows the app's version name and
 * attaches a click action to each of six views. Share, the Facebook page and the store page go
 * through helper utilities. The app-info view sends the web URL through a chooser. The web-URL and
 * disclaimer views open a link in another app, or show a message dialog when no app can handle it.
 * No state is kept between calls.
 */
package com.ralnelor.totalk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import lib.common.app.DialogUtil;
import app.core.info.AppInfo;
import app.util.FacebookUtil;
import app.util.StoreUtil;

public class AboutAppFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_aboutapp, container, false);
        TextView tvVersion = ((TextView) v.findViewById(R.id.textViewVersion));

        // The version name comes from AppInfo for the host activity, not from a string resource.
        tvVersion.setText(AppInfo.from(getActivity()).versionName);

        v.findViewById(R.id.imageViewShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreUtil.shareAppLink(getActivity());
            }
        });
        v.findViewById(R.id.imageViewFacebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FacebookUtil.openFacebookPage(getActivity(), "SampleAppsLtd");
            }
        });
        v.findViewById(R.id.imageViewGooglePlayStore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreUtil.openPlayStorePage(getActivity(), "com.ralnelor.totalk");
            }
        });

        v.findViewById(R.id.viewAppInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SEND with text/plain carries the web_url string as the message body;
                // createChooser makes the system show the app picker each time instead of using a
                // default share target.
                Intent txtIntent = new Intent(Intent.ACTION_SEND);
                txtIntent.setType("text/plain");
                txtIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
                txtIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.web_url));
                startActivity(Intent.createChooser(txtIntent, "Share URL"));
            }
        });


        v.findViewById(R.id.viewWebUrl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.web_url)));
                // resolveActivity returns null when no installed app handles the VIEW intent;
                // checking first avoids the ActivityNotFoundException startActivity would throw,
                // and the dialog shows the URL text instead.
                if (sendIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(sendIntent);
                } else {
                    DialogUtil.showMessage(getActivity(), "Can't open web url", getString(R.string.web_url));
                }
            }
        });

        v.findViewById(R.id.textViewDisclaimer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same check-then-open flow as the web-URL view, but with the web_policy string.
                Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.web_policy)));
                if (sendIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(sendIntent);
                } else {
                    DialogUtil.showMessage(getActivity(), "Can't open web url", getString(R.string.web_policy));
                }
            }
        });

        return v;
    }
}
