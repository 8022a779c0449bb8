/*
 * Lets the user type a comment and returns it to the screen that opened this one. The send button
 * hands control to the presenter. showEmptyCommentToast and setResultAndFinish are the two
 * responses this view offers it, and getCommentText gives it the typed text.
 */
package com.norvolin.delivery.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.norvolin.delivery.R;
import com.norvolin.delivery.ui.presenters.CommentPresenter;
import com.norvolin.delivery.ui.presenters.CommentPresenterImpl;
import com.norvolin.delivery.ui.views.CommentView;

/**
 * A free comment, returned to the screen that asked for it.
 */
public class CommentActivity extends AbstractDeliveryTrackingActivity implements CommentView {
	private EditText commentText;
	private CommentPresenter presenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		commentText = findViewById(R.id.comment_text);
		presenter = new CommentPresenterImpl(this);
		findViewById(R.id.comment_send_button).setOnClickListener(v -> presenter.onSendButtonClicked());
	}

	@Override
	protected void onDestroy() {
		presenter.destroy();
		super.onDestroy();
	}

	@Override
	public void showEmptyCommentToast() {
		Toast.makeText(this, R.string.comment_empty, Toast.LENGTH_LONG).show();
	}

	@Override
	public void setResultAndFinish(String comment) {
		// The text returns with RESULT_OK under EXTRA_COMMENT, and finish hands it to the caller's
		// onActivityResult.
		setResult(RESULT_OK, new Intent().putExtra(EXTRA_COMMENT, comment));
		finish();
	}

	@Override
	public String getCommentText() {
		return commentText.getText().toString();
	}
}
