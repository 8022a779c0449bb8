package com.norvolin.delivery.ui.activities;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.norvolin.android.core.helpers.response.ResponseHelperFactory;
import com.norvolin.delivery.R;
import com.norvolin.delivery.application.DeliveryTrackingRequestBuilder;
import com.norvolin.delivery.ui.presenters.LoginPresenter;
import com.norvolin.delivery.ui.presenters.LoginPresenterImpl;
import com.norvolin.delivery.ui.views.LoginView;

/**
 * The launcher screen: a driver logs in with a PIN.
 */
public class LoginActivity extends AbstractDeliveryTrackingActivity implements LoginView {
	private EditText pinInput;
	private LoginPresenter presenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		pinInput = findViewById(R.id.pin_input);
		presenter = new LoginPresenterImpl(this, this, ResponseHelperFactory.getResponseHelper(this),
				DeliveryTrackingRequestBuilder.getInstance(this));
		findViewById(R.id.login_button).setOnClickListener(v -> presenter.onLoginButtonClicked());
	}

	@Override
	protected void onDestroy() {
		presenter.destroy();
		super.onDestroy();
	}

	@Override
	public String getPin() {
		return pinInput.getText().toString().trim();
	}

	@Override
	public void showEmptyPinToast() {
		Toast.makeText(this, R.string.login_empty_pin, Toast.LENGTH_LONG).show();
	}

	@Override
	public void showUnknownPinToast() {
		Toast.makeText(this, R.string.login_unknown_pin, Toast.LENGTH_LONG).show();
	}

	@Override
	public void loginFinished() {
		pinInput.setText("");
		startRouteListActivity();
	}
}
