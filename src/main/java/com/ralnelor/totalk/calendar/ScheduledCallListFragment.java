/*
 * Inflates the scheduled-call list layout and returns it as is; no data is bound to the view here,
 * so what it shows comes from the layout alone.
 */
package com.ralnelor.totalk.calendar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ralnelor.totalk.R;

public class ScheduledCallListFragment extends Fragment {
    public ScheduledCallListFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_scheduled_calllist, container, false);
        return rootView;
    }
}
