/*
 * Schedules DeliveryTrackingPushService through AlarmManager so that it fires at once and then
 * every 15 minutes, even while the device sleeps.
 */
package com.norvolin.delivery.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.norvolin.delivery.services.DeliveryTrackingPushService;

public class AlarmSchedulerHelper {
    /**
     * 15 minutes in milliseconds: 1000 × 60 × 15 = 900000.
     */
    private static final int PUSH_SERVICE_REPEAT_INTERVAL = 1000 * 60 * 15;
    private static final int PUSH_SERVICE_RQ_CODE = 1234;
    private final String TAG = AlarmSchedulerHelper.class.getSimpleName();
    private Context mContext;
    private AlarmManager alarmManager;

    public AlarmSchedulerHelper(Context context) {
        this.mContext = context;
        alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }

    public void schedulePushService() {
        Intent alarmIntent = new Intent(mContext, DeliveryTrackingPushService.class);
        // The fixed request code with FLAG_UPDATE_CURRENT gives an equal PendingIntent on every
        // call, so calling schedulePushService again replaces the existing alarm rather than
        // adding a second one.
        PendingIntent pendingIntent = PendingIntent.getService(mContext, PUSH_SERVICE_RQ_CODE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP against the current wall-clock time makes the first run due immediately and
        // wakes the device for each run.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), PUSH_SERVICE_REPEAT_INTERVAL, pendingIntent);

    }
}
