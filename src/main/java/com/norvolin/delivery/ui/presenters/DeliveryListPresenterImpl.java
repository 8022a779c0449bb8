/*
 * Builds the delivery list from stored rows and sends edited deliveries back out. getDeliveries
 * reads every row through the DAO and joins each with its destination and route from the
 * application handler singleton. updateDelivery asks the request builder to delete by the
 * delivery's guid, updates the row, saves the data as an update request, and asks the view to
 * start the push service and refresh. destroy releases the view, after which the view-facing
 * methods must not be called.
 */
package com.norvolin.delivery.ui.presenters;

import android.content.Context;
import android.text.format.DateFormat;

import com.norvolin.delivery.application.DeliveryTrackingApplicationHandler;
import com.norvolin.delivery.application.DeliveryTrackingRequestBuilder;
import com.norvolin.delivery.models.DeliveryData;
import com.norvolin.delivery.models.DeliveryItem;
import com.norvolin.delivery.models.Destination;
import com.norvolin.delivery.models.EventRoute;
import com.norvolin.delivery.network.DeliveryTrackingService;
import com.norvolin.delivery.ui.views.DeliveryListView;
import com.norvolin.delivery.utils.database.DeliveryDataDAO;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class DeliveryListPresenterImpl implements DeliveryListPresenter {
	private DeliveryListView view;
	private DeliveryDataDAO deliveryDataDAO;
	private DeliveryTrackingRequestBuilder requestBuilder;
	private DeliveryTrackingApplicationHandler app;
	private Context context;

	public DeliveryListPresenterImpl(final DeliveryListView view,
									 final DeliveryTrackingRequestBuilder requestBuilder,
									 final DeliveryDataDAO deliveryDataDAO,
									 final Context context) {
		this.view = view;
		this.deliveryDataDAO = deliveryDataDAO;
		this.requestBuilder = requestBuilder;
		// The application handler comes from its singleton, not from the constructor arguments.
		this.app = DeliveryTrackingApplicationHandler.getInstance();
		this.context = context;
	}

	/**
	 * Rebuilds the list from the database on every call; nothing is cached between calls.
	 */
	private List<DeliveryItem> fetchAndPopulateDeliveries() {
		final List<DeliveryItem> result = new ArrayList<>();
		final List<DeliveryData> deliveryDataList = deliveryDataDAO.fetchRows();
		for (final DeliveryData data : deliveryDataList) {
			final Destination destination = app.getDestinationById((data.getDestination()));
			final EventRoute route = app.getEventRouteById(data.getEventRoute());
			// Locale date and time formats come from the context for each item. A row whose
			// DeliveryItem construction throws a NullPointerException is logged and left out, so 5
			// rows with one failing give a 4-item list.
			try {
				result.add(new DeliveryItem(data, destination, route, DateFormat.getDateFormat(context), DateFormat.getTimeFormat(context)));
			} catch (final NullPointerException e) {
				// Rows with incomplete data are skipped
				final String ERROR = "Invalid data.";
				final String message = ERROR + e;
				Timber.e(message);
			}
		}
		return result;
	}

	/**
	 * The local row is updated first, then the update request is saved, then the push service is
	 * started to send it.
	 */
	private void sendUpdatedDelivery(final DeliveryData data) {
		deliveryDataDAO.updateRow(data);
		requestBuilder.saveData(data, DeliveryTrackingService.UPDATE_DELIVERIES);
		view.startPushService(true);
	}

	@Override
	public void destroy() {
		if (view != null) {
			view = null;
		}
	}

	@Override
	public List<DeliveryItem> getDeliveries() {
		return fetchAndPopulateDeliveries();
	}

	@Override
	public void initialize() {
		view.initialize();
	}

	@Override
	public void onDeliveryItemSelected(final DeliveryItem item) {
		view.startEditDeliveryActivity(item);
	}

	@Override
	public void updateDelivery(final DeliveryData data) {
		// Null data is ignored, and the list is not refreshed.
		if (data != null) {
			// The delete by guid runs before the new save, so it cannot remove the request saved
			// just after it.
			requestBuilder.deleteByGuid(data.getGuid());
			sendUpdatedDelivery(data);
			// The refresh comes last, so the view reloads after the row has been updated.
			view.refresh();
		}
	}
}
