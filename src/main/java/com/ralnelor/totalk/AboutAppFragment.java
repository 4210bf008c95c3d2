package com.ralnelor.totalk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import lib.common.app.AppInfo;
import lib.common.app.DialogUtil;
import app.util.FacebookUtil;
import app.util.StoreUtil;

/**
 * About screen: shows the version label and offers share, store, web and policy links.
 */
public class AboutAppFragment extends Fragment {

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_aboutapp, container, false);
        TextView tvVersion = ((TextView) v.findViewById(R.id.textViewVersion));

        tvVersion.setText(AppInfo.get(n()).version);

        v.findViewById(R.id.imageViewShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreUtil.shareAppLink(n());
            }
        });
        v.findViewById(R.id.imageViewFacebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FacebookUtil.openFacebookPage(n(), "SampleAppsLtd");
            }
        });
        v.findViewById(R.id.imageViewGooglePlayStore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreUtil.openPlayStorePage(n(), "com.ralnelor.totalk");
            }
        });

        // Shares web_url as text through a chooser rather than opening it.
        v.findViewById(R.id.viewAppInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent txtIntent = new Intent(Intent.ACTION_SEND);
                txtIntent.setType("text/plain");
                txtIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
                txtIntent.putExtra(Intent.EXTRA_TEXT, a(R.string.web_url));
                a(Intent.createChooser(txtIntent, "Share URL"));
            }
        });


        // resolveActivity is checked first. If no app can open the URL, a message showing it
        // appears instead of ActivityNotFoundException.
        v.findViewById(R.id.viewWebUrl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(a(R.string.web_url)));
                if (sendIntent.resolveActivity(n().getPackageManager()) != null) {
                    a(sendIntent);
                } else {
                    DialogUtil.showMessage(n(), "Can't open web url", a(R.string.web_url));
                }
            }
        });

        // Same check as above, applied to web_policy.
        v.findViewById(R.id.textViewDisclaimer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(a(R.string.web_policy)));
                if (sendIntent.resolveActivity(n().getPackageManager()) != null) {
                    a(sendIntent);
                } else {
                    DialogUtil.showMessage(n(), "Can't open web url", a(R.string.web_policy));
                }
            }
        });

        return v;
    }
}
