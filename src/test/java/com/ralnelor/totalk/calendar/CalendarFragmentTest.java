/*
 * Shows each calendar fragment alone in a plain FragmentActivity and checks its first view. The
 * calendar must start on the first day of the current month, with its ad view hidden.
 */
package com.ralnelor.totalk.calendar;

import android.view.View;
import android.widget.CalendarView;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ralnelor.totalk.AppTestCase;
import com.ralnelor.totalk.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The calendar components in a plain FragmentActivity. */
public class CalendarFragmentTest extends AppTestCase {

    @Test
    public void calendarStartsOnFirstOfMonthWithoutAdsAndCallListOpens() {
        Calendar now = Calendar.getInstance();
        View calendar = show(new CalendarFragment());
        Calendar min = Calendar.getInstance();
        min.setTimeInMillis(((CalendarView) calendar.findViewById(R.id.calendarView)).getMinDate());
        // The calendar's minimum date is day 1 of the month and year read just before the fragment
        // was created.
        assertEquals(1, min.get(Calendar.DAY_OF_MONTH));
        assertEquals(now.get(Calendar.MONTH), min.get(Calendar.MONTH));
        assertEquals(now.get(Calendar.YEAR), min.get(Calendar.YEAR));
        assertEquals(View.GONE, calendar.findViewById(R.id.adView).getVisibility());

        // The scheduled call list's root view is a FrameLayout.
        assertTrue(show(new ScheduledCallListFragment()) instanceof FrameLayout);
    }

    /**
     * Each fragment gets a new host activity; commitNow runs the transaction at once, so getView
     * is already set when it is returned.
     */
    private static View show(Fragment fragment) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView();
    }
}
