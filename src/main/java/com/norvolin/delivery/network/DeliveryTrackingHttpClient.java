/*
 * Gives the app one shared client that answers every delivery endpoint call with a Retrofit Call.
 * Construction runs init once, which asks the parent client's createService for an implementation
 * of DeliveryTrackingService and keeps it in service. Delivery calls are handed to that
 * implementation, while getUsers and postDevice go through getBaseService from the parent class.
 * No request is sent here; each method returns an unexecuted Call that the caller runs with
 * execute or enqueue.
 */
package com.norvolin.delivery.network;

import com.norvolin.android.core.models.AndroidDevice;
import com.norvolin.android.core.models.User;
import com.norvolin.android.core.network.client.NorvolinRestClient;
import com.norvolin.delivery.models.DefaultComment;
import com.norvolin.delivery.models.DeliveryData;
import com.norvolin.delivery.models.Destination;
import com.norvolin.delivery.models.EventComment;
import com.norvolin.delivery.models.EventRoute;
import com.norvolin.delivery.models.Route;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class DeliveryTrackingHttpClient extends NorvolinRestClient implements DeliveryTrackingAPI {
    /**
     * Volatile so that a thread reading a non-null instance outside the lock also sees the fully
     * constructed object.
     */
    private static volatile DeliveryTrackingHttpClient instance;

    private DeliveryTrackingService service;

    @SuppressWarnings("WeakerAccess")
    private DeliveryTrackingHttpClient() {
        init();
    }

    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from each creating a client.
     */
    public static DeliveryTrackingHttpClient getInstance() {
        if (instance == null) {
            synchronized (DeliveryTrackingHttpClient.class) {
                if (instance == null) {
                    instance = new DeliveryTrackingHttpClient();
                }
            }
        }

        return instance;
    }

    /**
     * Must run before any delivery call, since every delegate except getUsers and postDevice
     * dereferences service.
     */
    private void init() {
        service = createService(DeliveryTrackingService.class);
    }

    /**
     * A Retrofit Call can be executed only once, so callers ask for a fresh one per request.
     */
    @Override
    public Call<List<DefaultComment>> getDefaultComments() {
        return service.getDefaultComments();
    }

    @Override
    public Call<List<Destination>> getDestinations(int userId) {
        return service.getDestinations(userId);
    }

    @Override
    public Call<List<Route>> getRoutes(int userId) {
        return service.getRoutes(userId);
    }

    @Override
    public Call<List<User>> getUsers() {
        return getBaseService().getUsers();
    }

    @Override
    public Call<Map<String, Integer>> postDeliveries(List<DeliveryData> deliveryData) {
        return service.postDeliveries(deliveryData);
    }

    @Override
    public Call<String> postDevice(AndroidDevice androidDevice) {
        return getBaseService().postDevice(androidDevice);
    }

    @Override
    public Call<ResponseBody> postEventComment(int eventId, EventComment eventComment) {
        return service.postEventComment(eventId, eventComment);
    }

    @Override
    public Call<ResponseBody> postEventFinished(int eventId, String timestamp) {
        return service.postEventFinished(eventId, timestamp);
    }

    @Override
    public Call<ResponseBody> postRouteFinished(int eventRouteId, String timestamp) {
        return service.postRouteFinished(eventRouteId, timestamp);
    }

    @Override
    public Call<List<EventRoute>> postRoutes(int userId, List<Route> selectedRoutes) {
        return service.postRoutes(userId, selectedRoutes);
    }

    @Override
    public Call<Map<String, Integer>> updateDeliveries(List<DeliveryData> deliveryData) {
        return service.updateDeliveries(deliveryData);
    }
}
