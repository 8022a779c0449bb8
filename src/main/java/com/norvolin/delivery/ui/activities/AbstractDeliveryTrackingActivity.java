/*
 * Gives each screen of the delivery app the same way to open other screens and to start or stop
 * the push service, through the AbstractView methods. Screens whose answer is needed are opened
 * for a result. The request codes and extra keys are kept here so both the opened screen and its
 * caller use the same values.
 */
package com.norvolin.delivery.ui.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import com.norvolin.delivery.R;
import com.norvolin.delivery.models.DeliveryItem;
import com.norvolin.delivery.services.DeliveryTrackingPushService;
import com.norvolin.delivery.ui.views.AbstractView;
import com.norvolin.delivery.utils.AlarmSchedulerHelper;

/**
 * The navigation that every screen shares.
 */
public abstract class AbstractDeliveryTrackingActivity extends Activity implements AbstractView {
	public static final int REQUEST_SCANNER = 101;
	public static final int REQUEST_EDIT_DELIVERY = 102;
	public static final String EXTRA_DELIVERY_ITEM = "com.norvolin.delivery.DELIVERY_ITEM";
	public static final String EXTRA_DELIVERY_DATA = "com.norvolin.delivery.DELIVERY_DATA";
	public static final String EXTRA_COMMENT = "com.norvolin.delivery.COMMENT";
	/**
	 * The scan intent of the device's barcode scanner app; its result carries the code as SCAN_RESULT.
	 */
	public static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
	public static final String EXTRA_SCAN_RESULT = "SCAN_RESULT";

	@Override
	public void startCommentActivity(int pos) {
		// The list position is passed as the request code, so the comment's result comes back to
		// onActivityResult with that position as its requestCode.
		startActivityForResult(new Intent(this, CommentActivity.class), pos);
	}

	@Override
	public void startCameraScanner() {
		try {
			// The scan uses an implicit intent. If no installed app handles it,
			// startActivityForResult throws, and the user sees a toast instead of a crash.
			startActivityForResult(new Intent(ACTION_SCAN), REQUEST_SCANNER);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.scanner_not_found, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sends the queue now, or leaves it to the push alarm.
	 */
	@Override
	public void startPushService(boolean executeImmediately) {
		if (executeImmediately) {
			startService(new Intent(this, DeliveryTrackingPushService.class));
		} else {
			// Otherwise only an alarm is scheduled, through an AlarmSchedulerHelper built on the
			// application context rather than on this activity.
			new AlarmSchedulerHelper(getApplicationContext()).schedulePushService();
		}
	}

	@Override
	public void stopPushService() {
		stopService(new Intent(this, DeliveryTrackingPushService.class));
	}

	@Override
	public void startRouteListActivity() {
		startActivity(new Intent(this, RouteListActivity.class));
	}

	@Override
	public void startMainActivity() {
		startActivity(new Intent(this, MainActivity.class));
	}

	@Override
	public void startEditDeliveryActivity(DeliveryItem data) {
		startActivityForResult(new Intent(this, DeliveryEditActivity.class).putExtra(EXTRA_DELIVERY_ITEM, data),
				REQUEST_EDIT_DELIVERY);
	}

	@Override
	public void startDeliveredListActivity() {
		startActivity(new Intent(this, DeliveryListActivity.class));
	}
}
