/*
 * Timer task that, on each tick, posts to the view's thread and shows the elapsed seconds,
 * counting 1 on the first tick.
 */
package com.ralnelor.totalk.oncall;

import android.widget.TextView;

import app.util.TimeFormat;

import java.util.TimerTask;

public class CallTimerTask extends TimerTask {
    TextView clockView;
    int seconds;

    CallTimerTask(TextView view) {
        clockView = view;
        seconds = 0;
    }

    @Override
    public void run() {
        clockView.post(new Runnable() {
            @Override
            public void run() {
                // The counter is incremented inside the posted runnable, so it only changes on the
                // view's thread.
                clockView.setText(TimeFormat.formatSeconds(++seconds));
            }
        });
    }
}
