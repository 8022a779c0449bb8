/*
 * Application subclass that, when the process starts, records itself as the instance returned by
 * getInstance(), plants a Timber debug tree, initializes JodaTimeAndroid, creates the HTTP client
 * singleton and schedules the push service alarm.
 */
package com.norvolin.delivery;

import timber.log.Timber;

import com.norvolin.android.core.BaseApplication;
import com.norvolin.delivery.application.DeliveryTrackingApplicationHandler;
import com.norvolin.delivery.network.DeliveryTrackingHttpClient;
import com.norvolin.delivery.utils.AlarmSchedulerHelper;

import net.danlew.android.joda.JodaTimeAndroid;

public class DeliveryTrackingApplication extends BaseApplication {
	private final String APP_TAG = "DeliveryTracking";
	private static DeliveryTrackingApplication instance;
	private DeliveryTrackingApplicationHandler appHandler;

	@Override
	public void onCreate() {
		super.onCreate();

		appHandler = DeliveryTrackingApplicationHandler.getInstance();
		// instance is set here and not before, so getInstance() returns null until onCreate has
		// run.
		instance = this;
		
		initLogger();
		JodaTimeAndroid.init(this);
		DeliveryTrackingHttpClient.getInstance();
		initPushService();
	}

	private void initLogger()
  {
    Timber.plant(new Timber.DebugTree());
  }

	private void initPushService()
  {
    AlarmSchedulerHelper alarmSchedulerHelper = new AlarmSchedulerHelper(getApplicationContext());
    alarmSchedulerHelper.schedulePushService();
  }

	@Override
	public DeliveryTrackingApplication getInstance()
  {
    return instance;
  }
}
