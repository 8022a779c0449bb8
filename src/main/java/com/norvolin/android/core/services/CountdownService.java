/*
 * Runs a single ten-hour countdown that broadcasts the remaining time every ten minutes and sends
 * a final event at the end, both through LocalBroadcastManager, so only receivers in this app
 * process get them. Each start command cancels and restarts the one timer, so starting the service
 * again resets the countdown, and destroying the service cancels it.
 */
package com.norvolin.android.core.services;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;

/**
 * Countdown timer with 10 hour running time interval
 */
public class CountdownService extends Service {

    public final static String ACTION_COUNTDOWN_TICK = "com.norvolin.android.core.services.action_countdown_tick";
    public final static String ACTION_COUNTDOWN_FINISHED = "com.norvolin.android.core.services.action_countdown_finished";
    public final static String COUNTDOWN_TIME_LEFT = "com.norvolin.android.core.services.countdown_time_left";

    private Intent broadcastIntent;

    /**
     * 600 * 600 * 100 ms is 36,000,000 ms, which is ten hours, and 10 * 60 * 1000 ms is 600,000
     * ms, which is ten minutes. Both values are read when the timer field is initialised, so later
     * changes to these static fields only affect instances created afterwards.
     */
    public static long COUNTDOWN_TIME = 600 * 600L * 100L, COUNTDOWN_INTERVAL = 10 * 60L * 1000L; // 10 hrs count down 10 mins


    private final String TAG = CountdownService.class.getSimpleName();
    private CountDownTimer timer = new CountDownTimer(COUNTDOWN_TIME, COUNTDOWN_INTERVAL) {

        @Override
        public void onTick(long l) {
            // The tick value l is the remaining time in milliseconds, sent under
            // COUNTDOWN_TIME_LEFT.
            broadcastIntent = new Intent(CountdownService.ACTION_COUNTDOWN_TICK);
            broadcastIntent.putExtra(CountdownService.COUNTDOWN_TIME_LEFT,l);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
        }

        @Override
        public void onFinish() {
            broadcastIntent = new Intent(CountdownService.ACTION_COUNTDOWN_FINISHED);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
        }
    };

    public CountdownService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancelling first keeps a repeated start from leaving an earlier run ticking.
        timer.cancel();
        timer.start();
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }
}
