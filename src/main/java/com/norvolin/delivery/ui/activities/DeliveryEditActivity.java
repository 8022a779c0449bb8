/*
 * Shows one delivery taken from the EXTRA_DELIVERY_ITEM extra: its destination and route name, a
 * delivered or not-delivered choice and a comment box. The save button asks the presenter to send
 * the data. finishWithData returns the resulting DeliveryData to the caller under
 * EXTRA_DELIVERY_DATA.
 */
package com.norvolin.delivery.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norvolin.delivery.R;
import com.norvolin.delivery.models.DeliveryData;
import com.norvolin.delivery.models.DeliveryItem;
import com.norvolin.delivery.ui.presenters.DeliveryEditPresenter;
import com.norvolin.delivery.ui.presenters.DeliveryEditPresenterImpl;
import com.norvolin.delivery.ui.views.DeliveryEditView;

/**
 * Changes the status and comment of a stored delivery and returns it.
 */
public class DeliveryEditActivity extends AbstractDeliveryTrackingActivity implements DeliveryEditView {
	private TextView info;
	private RadioGroup statusGroup;
	private EditText commentText;
	private DeliveryEditPresenter presenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delivery_edit);
		info = findViewById(R.id.edit_delivery_info);
		statusGroup = findViewById(R.id.edit_status);
		commentText = findViewById(R.id.edit_comment);
		presenter = new DeliveryEditPresenterImpl(this);
		// The item arrives through startEditDeliveryActivity, which puts it under
		// EXTRA_DELIVERY_ITEM.
		presenter.setCurrentItem(getIntent().<DeliveryItem>getParcelableExtra(EXTRA_DELIVERY_ITEM));
		findViewById(R.id.edit_save_button).setOnClickListener(v -> presenter.sendData());
	}

	@Override
	protected void onDestroy() {
		presenter.destroy();
		super.onDestroy();
	}

	@Override
	public String getCommentText() {
		return commentText.getText().toString();
	}

	@Override
	public void finishWithData(DeliveryData deliveryData) {
		setResult(RESULT_OK, new Intent().putExtra(EXTRA_DELIVERY_DATA, deliveryData));
		finish();
	}

	@Override
	public void setItem(DeliveryItem deliveryItem) {
		info.setText(String.format("%s\n%s", deliveryItem.getDestinationString(), deliveryItem.getRouteName()));
		statusGroup.check(deliveryItem.isDelivered() ? R.id.edit_status_delivered : R.id.edit_status_not_delivered);
		// An item without a comment sets the box to empty rather than leaving any earlier text in
		// it.
		commentText.setText(deliveryItem.hasComment() ? deliveryItem.getComment() : "");
	}

	@Override
	public int getStatus() {
		// Any checked id other than the delivered button counts as NOT_DELIVERED, including -1
		// when nothing is checked.
		return statusGroup.getCheckedRadioButtonId() == R.id.edit_status_delivered
				? DeliveryData.DELIVERED : DeliveryData.NOT_DELIVERED;
	}
}
