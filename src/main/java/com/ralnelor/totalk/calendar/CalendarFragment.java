/*
 * Shows a month calendar that cannot go back before the first day of the current month, and loads
 * a banner ad into the same layout.
 */
package com.ralnelor.totalk.calendar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;
import com.ralnelor.totalk.R;

import app.ads.BannerAdHelper;

import java.util.Calendar;

public class CalendarFragment extends Fragment {

    public CalendarFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_calendar, container, false);
        CalendarView cv;
        cv = (CalendarView) rootView.findViewById(R.id.calendarView);
        // The minimum date is now with only the day set to 1, so the time of day is kept: on the
        // 17th at 10:30 it becomes the 1st at 10:30.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        cv.setMinDate(c.getTimeInMillis());

        AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
        // The helper gets the hosting activity and null, and the resource array of test devices is
        // passed as its keywords before the ad is requested.
        BannerAdHelper helper = new BannerAdHelper(getActivity(), null);
        helper.setKeywords(getResources().getStringArray(R.array.ads_test_devices));
        helper.loadAd(mAdView, -1);
        return rootView;
    }
}
