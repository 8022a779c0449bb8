/*
 * Checks the view's comment text when send is pressed. Non-empty text is handed back to the view
 * as the result, which also finishes the screen; empty text shows a toast instead.
 */
package com.norvolin.delivery.ui.presenters;

import com.norvolin.delivery.ui.views.CommentView;

public class CommentPresenterImpl implements CommentPresenter {
	private CommentView view;

	public CommentPresenterImpl(final CommentView view) {
		this.view = view;
	}

	@Override
	public void destroy() {
		if (view != null) {
			view = null;
		}
	}

	@Override
	public void onSendButtonClicked() {
		final String text = view.getCommentText();
		// Length alone decides, so a comment of only spaces counts as non-empty and is returned.
		if (text.length() > 0) {
			view.setResultAndFinish(text);
		} else {
			view.showEmptyCommentToast();
		}
	}
}
