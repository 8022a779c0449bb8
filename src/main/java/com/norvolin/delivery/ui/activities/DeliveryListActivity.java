/*
 * Lists the stored deliveries through a presenter built from the request builder, the delivery DAO
 * and this view. initialize sets up the adapter and the row clicks, and refresh reloads the rows
 * from the presenter. Choosing a row goes to the presenter. An edited delivery that comes back
 * from DeliveryEditActivity is passed to the presenter's updateDelivery.
 */
package com.norvolin.delivery.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvolin.delivery.R;
import com.norvolin.delivery.application.DeliveryTrackingRequestBuilder;
import com.norvolin.delivery.models.DeliveryData;
import com.norvolin.delivery.models.DeliveryItem;
import com.norvolin.delivery.ui.presenters.DeliveryListPresenter;
import com.norvolin.delivery.ui.presenters.DeliveryListPresenterImpl;
import com.norvolin.delivery.ui.views.DeliveryListView;
import com.norvolin.delivery.utils.database.DeliveryDataDAO;

/**
 * The stored deliveries; choosing one opens it for editing.
 */
public class DeliveryListActivity extends AbstractDeliveryTrackingActivity implements DeliveryListView {
	private ListView list;
	private ArrayAdapter<DeliveryItem> adapter;
	private DeliveryListPresenter presenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delivery_list);
		list = findViewById(R.id.delivery_list);
		presenter = new DeliveryListPresenterImpl(this, DeliveryTrackingRequestBuilder.getInstance(this),
				DeliveryDataDAO.getInstance(this), this);
		presenter.initialize();
	}

	@Override
	protected void onDestroy() {
		presenter.destroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a completed edit that carries data is applied. A cancelled edit, a result with any
		// other request code or a missing intent leaves the list unchanged.
		if (requestCode == REQUEST_EDIT_DELIVERY && resultCode == RESULT_OK && data != null) {
			presenter.updateDelivery(data.<DeliveryData>getParcelableExtra(EXTRA_DELIVERY_DATA));
		}
	}

	@Override
	public void initialize() {
		adapter = new ArrayAdapter<DeliveryItem>(this, android.R.layout.simple_list_item_1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				DeliveryItem item = getItem(position);
				// Each row starts from the item's localized text and gains the comment on a second
				// line when there is one. super.getView supplies the TextView, possibly a recycled
				// one, and its text is replaced here.
				SpannableStringBuilder text = new SpannableStringBuilder(item.getLocalizesSpannableString(getContext()));
				if (item.hasComment()) {
					text.append('\n').append(item.getComment());
				}
				view.setText(text);
				return view;
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) -> presenter.onDeliveryItemSelected(adapter.getItem(position)));
		refresh();
	}

	@Override
	public void refresh() {
		// Clearing first keeps a refresh from listing rows twice, and the adapter tells the list
		// about each change.
		adapter.clear();
		adapter.addAll(presenter.getDeliveries());
	}
}
