/*
 * Handles a PIN login. An empty PIN is rejected with a toast. With a network, it first starts
 * DeliveryTrackingFetchService with the mobile-users flag and logs in when the receiver reports
 * finish; without one, it logs in at once against the cached users. login sets the first cached
 * MobileUser whose key matches the PIN as current, posts the device info and tells the view to
 * start push and finish. destroy drops the view so a late finish callback does nothing.
 */
package com.norvolin.delivery.ui.presenters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.norvolin.android.core.helpers.response.ResponseHelper;
import com.norvolin.android.core.models.AndroidDevice;
import com.norvolin.android.core.network.services.BaseService;
import com.norvolin.android.core.services.receivers.ProgressDialogReceiver;
import com.norvolin.android.core.utils.NetworkUtils;
import com.norvolin.delivery.application.DeliveryTrackingApplicationHandler;
import com.norvolin.delivery.application.DeliveryTrackingRequestBuilder;
import com.norvolin.delivery.constants.FetchType;
import com.norvolin.delivery.models.MobileUser;
import com.norvolin.delivery.services.DeliveryTrackingFetchService;
import com.norvolin.delivery.ui.views.LoginView;

/**
 * Online the users are fetched first; the PIN is then looked up among the cached users.
 */
public class LoginPresenterImpl implements LoginPresenter {
	/**
	 * Not final so destroy can clear it; login checks it because the fetch callback can arrive
	 * after destroy.
	 */
	private LoginView view;
	private final Context context;
	private final ResponseHelper responseHelper;
	private final DeliveryTrackingRequestBuilder requestBuilder;

	public LoginPresenterImpl(LoginView view, Context context, ResponseHelper responseHelper,
							  DeliveryTrackingRequestBuilder requestBuilder) {
		this.view = view;
		this.context = context;
		this.responseHelper = responseHelper;
		this.requestBuilder = requestBuilder;
	}

	@Override
	public void onLoginButtonClicked() {
		// Read once and captured by the callback, so edits made during the fetch don't change
		// which PIN is checked.
		final String pin = view.getPin();
		if (pin.isEmpty()) {
			view.showEmptyPinToast();
		} else if (NetworkUtils.isNetworkConnected(context)) {
			ProgressDialogReceiver receiver = new ProgressDialogReceiver(new Handler(), context);
			receiver.setListener(new ProgressDialogReceiver.Listener() {
				@Override
				public void onFinish() {
					login(pin);
				}
			});
			context.startService(new Intent(context, DeliveryTrackingFetchService.class)
					.putExtra("receiver", receiver)
					.putExtra(FetchType.MOBILE_USERS, true));
		} else {
			// Offline, the users cached by an earlier fetch are searched without refreshing them.
			login(pin);
		}
	}

	private void login(String pin) {
		if (view == null) {
			return;
		}
		for (MobileUser user : responseHelper.getList(MobileUser.MOBILE_USER_KEY, MobileUser.class)) {
			// Compared as strings, so a key of 1234 matches the PIN "1234" but not "01234"; with
			// duplicate keys, the first user in list order wins.
			if (String.valueOf(user.getKey()).equals(pin)) {
				DeliveryTrackingApplicationHandler.getInstance().setCurrentUser(user);

				AndroidDevice device = new AndroidDevice();
				device.gatherData(context);
				device.setCurrentApplication(AndroidDevice.APP_NAME_DELIVERY);
				device.setUserId(user.getId());
				// The device record carries the matched user's id and is sent before the view is
				// told to start push and finish.
				requestBuilder.saveDeviceInfo(device, BaseService.POST_DEVICE);
				view.startPushService(true);
				view.loginFinished();
				return;
			}
		}
		// Also reached when the cached list is empty.
		view.showUnknownPinToast();
	}

	@Override
	public void destroy() {
		view = null;
	}
}
