/*
 * Contract between the delivery list screen and its presenter: loading items, selecting one for
 * editing, storing an edited delivery, and setup and teardown.
 */
package com.norvolin.delivery.ui.presenters;

import com.norvolin.delivery.models.DeliveryData;
import com.norvolin.delivery.models.DeliveryItem;

import java.util.List;

public interface DeliveryListPresenter {
	List<DeliveryItem> getDeliveries();

	void destroy();

	void updateDelivery(final DeliveryData data);

	void onDeliveryItemSelected(final DeliveryItem item);

	void initialize();
}
