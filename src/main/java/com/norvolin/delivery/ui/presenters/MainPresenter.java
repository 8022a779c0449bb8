/*
 * Contract for the main screen's presenter. It covers route spinner selection and coloring,
 * destination entry from text input or the barcode scanner, and setting a delivery's status and
 * comment. It also covers sending deliveries, editing delivered items, and finishing events and
 * routes.
 */
package com.norvolin.delivery.ui.presenters;

import com.norvolin.delivery.models.DeliveryData;
import com.norvolin.delivery.models.EventRoute;

public interface MainPresenter {
	void initialize();

	int getColorForSpinnerItem(final EventRoute route);

	void setCommentAndSendDelivery(final String comment);

	void sendDelivery();

	void setDeliveryStatus(final int status);

	void onBarcodeScannerSoftButtonPressed();

	void onBackPressed();

	boolean selectDestinationForDelivery(final String destinationId);

	void spinnerItemSelected(final int position);

	/**
	 * Takes the raw editor text and action id, matching what the view binding forwards from the
	 * destination input.
	 */
	boolean onDestinationInputEditorAction(final CharSequence text, final int actionId);

	void onRouteDeliveredButtonClicked();

	void deliveryInfoEditButtonClicked();

	void updateDelivery(final DeliveryData dataItem);

	void handleEventComment(final String comment);

	void finishEvent();

	void finishRoute();

	void destroy();
}
