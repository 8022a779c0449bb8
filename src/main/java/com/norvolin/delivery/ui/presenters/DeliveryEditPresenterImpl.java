/*
 * Holds the delivery item being edited and copies the view's status and comment onto its
 * DeliveryData when sending. setCurrentItem must first run with a non-null item, because sendData
 * reads currentItem without a check. The edited data goes back through view.finishWithData.
 */
package com.norvolin.delivery.ui.presenters;

import com.norvolin.delivery.models.DeliveryData;
import com.norvolin.delivery.models.DeliveryItem;
import com.norvolin.delivery.ui.views.DeliveryEditView;

public class DeliveryEditPresenterImpl implements DeliveryEditPresenter {
	private DeliveryEditView view;
	private DeliveryItem currentItem;

	public DeliveryEditPresenterImpl(final DeliveryEditView view) {
		this.view = view;
	}

	@Override
	public void destroy() {
		view = null;
		currentItem = null;
	}

	@Override
	public void sendData() {
		// Status and comment are written onto the object returned by getDataItem, and that same
		// object is then handed to the view.
		final DeliveryData dataItem = currentItem.getDataItem();
		dataItem.setStatus(view.getStatus());
		dataItem.setComment(view.getCommentText());
		view.finishWithData(dataItem);
	}

	@Override
	public void setCurrentItem(final DeliveryItem currentItem) {
		// A null item is ignored, so any previously set item stays in place and the view is not
		// refreshed.
		if (currentItem != null) {
			this.currentItem = currentItem;
			view.setItem(this.currentItem);
		}
	}
}
