/*
 * Builds POST requests for delivery events and device info and adds them to a request queue, using
 * the base URL and queue DAO inherited from RequestBuilder. Each queued request gets an id: an
 * event's guid or the fixed device request id, so a request can later be removed by that id.
 */
package com.norvolin.delivery.application;

import android.content.Context;

import com.norvolin.android.core.models.AndroidDevice;
import com.norvolin.android.core.network.RequestBuilder;
import com.norvolin.android.core.network.RestRequest;
import com.norvolin.delivery.models.EventData;

public class DeliveryTrackingRequestBuilder extends RequestBuilder {

    /**
     * volatile lets the unlocked first null check in getInstance see a fully built instance.
     */
    private static volatile DeliveryTrackingRequestBuilder instance = null;

    /**
     * Only the context from the first call is used; later contexts are ignored once the instance
     * exists.
     */
    public static DeliveryTrackingRequestBuilder getInstance(Context context) {
        if (instance == null) {
            synchronized (DeliveryTrackingRequestBuilder.class) {
                if (instance == null) {
                    instance = new DeliveryTrackingRequestBuilder(context);
                }
            }
        }
        return instance;
    }

    public void deleteByGuid(String guid) {
        requestQueueDAO.deleteById(guid);
    }

    public void saveData(EventData eventData, String endPoint) {
        RestRequest restRequest = buildPost(eventData, networkSettingsHelper.getBaseUrl(), endPoint);
        // Using the event guid as the request id lets deleteByGuid remove this request from the
        // queue.
        restRequest.setId(eventData.getGuid());
        addRequestToQueue(restRequest);
    }

    @Override
    public void saveDeviceInfo(AndroidDevice device, String endPoint) {
        RestRequest restRequest = buildPost(device, networkSettingsHelper.getBaseUrl(), endPoint);
        restRequest.setId(AndroidDevice.REQUEST_ID);
        // Removing any queued request with the same fixed id first leaves at most one pending
        // device-info request.
        requestQueueDAO.deleteById(AndroidDevice.REQUEST_ID);
        addRequestToQueue(restRequest);
    }

    private DeliveryTrackingRequestBuilder(Context context) {
        super(context);
    }
}
