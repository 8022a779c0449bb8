package com.norvolin.delivery.ui.presenters;

/**
 * Presenter for the PIN login screen.
 */
public interface LoginPresenter {
	void onLoginButtonClicked();

	void destroy();
}
