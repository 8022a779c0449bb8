/*
 * Connects the main delivery screen to shared state held in the application handler singleton. It
 * reads routes, destinations, the current user and the current route from that handler. User
 * actions become DeliveryData, EventComment or EventData records, which are queued through the
 * request builder before the view is asked to start the push service. A destination is picked by
 * code or address and then given a status: DELIVERED is stored and queued at once, and other
 * statuses wait in the handler until the comment step ends. Finishing a route persists the
 * selected routes, and finishing the event queues a final record and clears local state.
 */
package com.norvolin.delivery.ui.presenters;

import android.graphics.Color;
import android.view.inputmethod.EditorInfo;

import com.norvolin.android.core.helpers.response.ResponseHelper;
import com.norvolin.android.core.models.BaseModel;
import com.norvolin.delivery.application.DeliveryTrackingApplicationHandler;
import com.norvolin.delivery.application.DeliveryTrackingRequestBuilder;
import com.norvolin.delivery.models.DeliveryData;
import com.norvolin.delivery.models.DeliveryItem;
import com.norvolin.delivery.models.Destination;
import com.norvolin.delivery.models.EventComment;
import com.norvolin.delivery.models.EventData;
import com.norvolin.delivery.models.EventRoute;
import com.norvolin.delivery.network.DeliveryTrackingService;
import com.norvolin.delivery.ui.views.MainView;
import com.norvolin.delivery.utils.database.DeliveryDataDAO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MainPresenterImpl implements MainPresenter
{
	private DeliveryTrackingApplicationHandler app;
	/**
	 * Null until showDeliveryInfo first runs; deliveryInfoEditButtonClicked goes through
	 * getCurrentItem, which dereferences it, so a delivery must have been shown before the edit
	 * button is used.
	 */
	private DeliveryItem currentItem;

	private MainView view;
	private DeliveryDataDAO deliveryDataDAO;
	private ResponseHelper responseHelper;
	private DeliveryTrackingRequestBuilder requestBuilder;

	public final static int DELIVERY_COMMENT = 873;
	public final static int ROUTE_COMMENT = 723;

	public MainPresenterImpl(MainView view, DeliveryTrackingRequestBuilder requestBuilder, ResponseHelper responseHelper,
			DeliveryDataDAO deliveryDataDAO)
	{
		// Shared handler; nearly every method reads the current route, destination or user from it
		// instead of from fields here.
		app = DeliveryTrackingApplicationHandler.getInstance();

		this.view = view;
		this.responseHelper = responseHelper;
		this.requestBuilder = requestBuilder;
		this.deliveryDataDAO = deliveryDataDAO;
	}

	@Override
	public void initialize()
	{
		// Either the finished-state UI is shown or the input is set up; the route spinner is only
		// built when more than one route is selected.
		if (app.allRoutesFinished())
		{
			view.changeUiElementsForFinishing(app.getRouteNamesString());
		}
		else
		{
			initializeAutoCompleteData();

			if (app.moreThanOneRouteSelected())
			{
				initializeSpinnerData();
			}
		}
	}

	@Override
	public void onBarcodeScannerSoftButtonPressed()
	{
		if (app.showEMDKHardwareButtonNotification())
		{
			view.showEMDKScannerDialog();
		}
		else
		{
			view.startCameraScanner();
		}
	}

	@Override
	public void onRouteDeliveredButtonClicked()
	{
		view.showDeliveryButtonConfirmationDialog(app.allRoutesFinished());
	}

	@Override
	public void deliveryInfoEditButtonClicked()
	{
		DeliveryItem item = getCurrentItem();
		view.startEditDeliveryActivity(item);
	}

	/**
	 * Reloads the stored record by its id and swaps it into currentItem, so the edit screen gets
	 * the DAO's copy rather than the one captured when the delivery was shown.
	 */
	private DeliveryItem getCurrentItem()
	{
		DeliveryData data = deliveryDataDAO.get(currentItem.getDataItem().getId());
		currentItem.setDataItem(data);
		return currentItem;
	}

	private void initializeSpinnerData()
	{
		int index = getFirstUnfinishedRoute(app.getSelectedRoutesAsList());
		view.initializeSpinner(app.getSelectedRoutesAsList(), index);
	}

	/**
	 * Returns the index of the first route not yet delivered, or 0 when all are delivered or the
	 * list is empty; delivered flags [true, false, false] give 1.
	 */
	private int getFirstUnfinishedRoute(List<EventRoute> eventRoutes)
	{
		int index = 0;

		for (int i = 0; i < eventRoutes.size(); i++)
		{
			if (!eventRoutes.get(i).isDelivered())
			{
				index = i;
				break;
			}
		}

		return index;
	}

	/**
	 * Each destination adds two suggestions, its address and then its code, so three destinations
	 * give six entries and the user can type either form.
	 */
	private void initializeAutoCompleteData()
	{
		List<String> destinationData = new ArrayList<>();

		for (Destination destination : app.getDestinations())
		{
			destinationData.add(destination.getAddress());
			destinationData.add(destination.getCode());
		}

		view.initializeEditText(destinationData);
	}

	@Override
	public boolean onDestinationInputEditorAction(CharSequence v, int actionId)
	{
		// Only the Done action triggers a lookup; any other action returns false and is left to
		// the editor.
		if (actionId == EditorInfo.IME_ACTION_DONE)
		{
			return selectDestinationForDelivery(v.toString());
		}

		return false;
	}

	@Override
	public boolean selectDestinationForDelivery(String code)
	{
		// check if code is in app.getDestinations
		Destination destination = app.getDestinationByCodeOrAddress(code);

		// if it does, set app.getCurrentDestination to selected destination
		if (destination != null)
		{
			// Later read by setDeliveryStatus and showDeliveryInfo, so it must be set before a
			// status is chosen.
			app.setCurrentDestination(destination);

			view.showDeliveryDialog(destination.toString());
			view.clearDestination();
			return true;
		}

		// On no match the typed text stays in the field and false is returned.
		view.showNoDestinationToast();
		return false;
	}

	@Override
	public void setDeliveryStatus(int status)
	{
		// Needs a current destination, route and user in the handler; if any is null this throws a
		// NullPointerException.
		DeliveryData data = new DeliveryData();
		data.setStatus(status);
		data.setDestination(app.getCurrentDestination().getId());
		data.setEventRoute(app.getCurrentRoute().getId());
		data.setTimestamp(app.getTimeStamp());
		data.setUser(app.getCurrentUser().getId());

		// DELIVERED is sent right away, any other status may ask for a comment first
		if (status == DeliveryData.DELIVERED)
		{
			// DELIVERED is stored and queued at once. Other statuses wait in app's current delivery
			// until the comment dialog ends in sendDelivery() or setCommentAndSendDelivery().
			data = deliveryDataDAO.addRow(data);
			sendDelivery(data, DeliveryTrackingService.POST_DELIVERIES);
			showDeliveryInfo(data);
		}
		else
		{
			app.setCurrentDelivery(data);

			// With a non-empty default comment list the record waits for the dialog; otherwise it
			// is stored and queued right away with no comment.
			if (askDefaultComment())
			{
				String[] comments = app.getDefaultCommentTexts();
				view.showDefaultCommentDialog(comments);
			}
			else
			{
				sendDelivery();
			}
		}

		view.clearDestination();
	}

	/**
	 * A null or empty comment list means no prompt is shown.
	 */
	private boolean askDefaultComment()
	{
		return app.getDefaultComments() != null && !app.getDefaultComments().isEmpty();
	}

	@Override
	public void sendDelivery()
	{
		DeliveryData data = app.getCurrentDelivery();
		// The row returned by addRow replaces the held record, so that returned object is the one
		// queued and displayed.
		data = deliveryDataDAO.addRow(data);
		app.setCurrentDelivery(data);

		sendDelivery(data, DeliveryTrackingService.POST_DELIVERIES);
		showDeliveryInfo(data);
		view.clearDestination();
	}

	@Override
	public void setCommentAndSendDelivery(final String comment)
	{
		DeliveryData data = app.getCurrentDelivery();
		data.setComment(comment);
		data = deliveryDataDAO.addRow(data);
		app.setCurrentDelivery(data);

		sendDelivery(data, DeliveryTrackingService.POST_DELIVERIES);
		showDeliveryInfo(data);
		view.clearDestination();
	}

	@Override
	public void updateDelivery(DeliveryData data)
	{
		// A null record is ignored; otherwise requestBuilder.deleteByGuid is given the record's
		// GUID before the row is updated and an UPDATE_DELIVERIES request is queued.
		if (data != null)
		{
			requestBuilder.deleteByGuid(data.getGuid());
			deliveryDataDAO.updateRow(data);

			sendDelivery(data, DeliveryTrackingService.UPDATE_DELIVERIES);
			showDeliveryInfo(data);
		}
	}

	/**
	 * Common send step for deliveries: queue the record under the given request name, then ask the
	 * view to start the push service.
	 */
	private void sendDelivery(DeliveryData data, String request)
	{
		requestBuilder.saveData(data, request);
        view.startPushService(true);
	}

	private void showDeliveryInfo(DeliveryData delivery)
	{
		// Pairs the record with the handler's current destination and route at the time of the
		// call.
		currentItem = new DeliveryItem(delivery, app.getCurrentDestination(), app.getCurrentRoute());
		view.setLatestDeliveryInfo(currentItem);
	}

	@Override
    	public void onBackPressed()
    	{
	    	view.showLogOutConfirmation();
    	}

	@Override
	public void destroy()
	{
		// After this, any call that reaches the view throws a NullPointerException, so the
		// presenter must not be used once destroyed.
		if (view != null)
		{
			view = null;
		}
	}

	@Override
	public void handleEventComment(String text)
	{
		EventComment comment = new EventComment(text);
		comment.setUser(app.getCurrentUser());
		comment.setTimestamp(app.getTimeStamp());
		// The comment is tied to the event of the current route, so a current route must be set.
		comment.setEventId(app.getCurrentRoute().getEventId());

		requestBuilder.saveData(comment, DeliveryTrackingService.POST_EVENT_COMMENT);
        	view.startPushService(true);
	}

	@Override
	public void spinnerItemSelected(int position)
	{
		app.setCurrentRoute(position);
	}

	@Override
	public void finishRoute()
	{
		// Marked delivered first so that the persisted routes and the allRoutesFinished check both
		// see the change.
		app.getCurrentRoute().setDelivered(true);
		updateLocalDBData();
		pushDataToServer(DeliveryTrackingService.POST_ROUTE_FINISHED);

		if (app.allRoutesFinished())
		{
			view.changeUiElementsForFinishing(app.getRouteNamesString());
		}
		else
		{
			view.refreshSpinner();
			view.openSpinner();
		}
	}

	private void updateLocalDBData()
	{
		// Each selected route is stored under its model key, and the map is persisted under the
		// fixed key that finishEvent later deletes.
		HashMap<String, Object> updateMap = new HashMap<>();

		for (EventRoute item : app.getSelectedRoutesAsList())
		{
			BaseModel model = item;
			updateMap.put(model.getKey().toString(), model);
		}

		responseHelper.persistMap(updateMap, "DeliveryTrackingFetchService.fetch.eventRoutes");
	}

	@Override
	public void finishEvent()
	{
		// Queued before the current route is cleared, because pushDataToServer reads its event id.
		pushDataToServer(DeliveryTrackingService.POST_EVENT_FINISHED);

		responseHelper.deleteByKey("DeliveryTrackingFetchService.fetch.eventRoutes");

		app.getSelectedRoutes().clear();
		app.setCurrentDelivery(null);
		app.setCurrentDestination(null);
		app.setCurrentRoute(null);

		deliveryDataDAO.deleteAllRows();

		view.handleAllRoutesFinished();
	}

	private void pushDataToServer(String request)
	{
		EventData data = new EventData();
		data.setTimestamp(getServerFormatTS());

		// A finished route sends the route's own id and a finished event sends the route's event
		// id; any other request name returns without queuing anything.
		switch (request)
		{
			case DeliveryTrackingService.POST_ROUTE_FINISHED:
				data.setEventId(app.getCurrentRoute().getId());
				break;
			case DeliveryTrackingService.POST_EVENT_FINISHED:
				data.setEventId(app.getCurrentRoute().getEventId());
				break;
			default:
				return;
		}

		requestBuilder.saveData(data, request);
        	view.startPushService(true);
	}

	private String getServerFormatTS()
	{
		// Second precision with no zone suffix, formatted in UTC; Locale.US keeps digits and
		// separators fixed whatever the device locale is.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df.format(new Date());
	}

	@Override
	public int getColorForSpinnerItem(EventRoute eventRoute)
	{
		int color;

		// Delivered routes are shown in light grey and pending ones in black.
		if (eventRoute.isDelivered())
		{
			color = Color.LTGRAY;
		}
		else
		{
			color = Color.BLACK;
		}

		return color;
	}
}
