/*
 * Variant of IncomingCallFragment used for video calls on themes other than Messenger and Android;
 * it registers the accept listener again after the base view is built.
 */
package com.ralnelor.totalk.incoming;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnelor.totalk.R;

public class IncomingCallFragmentWithAccept extends IncomingCallFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        root.findViewById(R.id.incomingAccept).setOnClickListener(this);
        return root;
    }
}
