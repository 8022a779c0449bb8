/*
 * Contract for a comment screen's presenter: handling the send action and releasing the view.
 */
package com.norvolin.delivery.ui.presenters;

public interface CommentPresenter {
	void onSendButtonClicked();

	void destroy();
}
