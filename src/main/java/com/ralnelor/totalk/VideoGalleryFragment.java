/*
 * Shows a gallery screen whose only actions are two store links. onCreateView inflates the layout
 * and attaches a click listener to each link. Both listeners go through StoreUtil, one opening the
 * general store page and the other the listing for this app's package.
 */
package com.ralnelor.totalk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import app.util.StoreUtil;

public class VideoGalleryFragment extends Fragment implements AdapterView.OnItemClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_video_gallery, container, false);

        // lStoreAll opens the general store page. lStoreWakeTime opens the page for package
        // com.ralnelor.totalk.
        v.findViewById(R.id.lStoreAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreUtil.openGooglePlay(getActivity());
            }
        });

        v.findViewById(R.id.lStoreWakeTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreUtil.openPlayStorePage(getActivity(), "com.ralnelor.totalk");
            }
        });
        // The inflated view is returned with both listeners attached, and no other views in it are
        // set up.
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
}
