/*
 * Contract for editing one delivery item: set the item, send the edited data, release references.
 */
package com.norvolin.delivery.ui.presenters;

import com.norvolin.delivery.models.DeliveryItem;

public interface DeliveryEditPresenter {
	void sendData();

	void destroy();

	void setCurrentItem(final DeliveryItem currentItem);
}
