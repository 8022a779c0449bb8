/*
 * Sends requests that were queued in a local database and reports the outcome through a
 * ResultReceiver. Each run first checks for a wifi or mobile connection, then reads every queued
 * RestRequest and parses its JSON body by endpoint; device and event requests are sent one by one,
 * while delivery records are collected into a create batch and an update batch sent after the
 * loop. A request is deleted from the queue only after the server accepts it, so anything that
 * fails stays queued for a later run. Any failure sets hasErrors, which picks
 * RESULT_ERROR_TEMPORARY instead of RESULT_OK.
 */
package com.norvolin.delivery.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import timber.log.Timber;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.norvolin.android.core.models.AndroidDevice;
import com.norvolin.android.core.network.RestRequest;
import com.norvolin.android.core.network.services.BaseService;
import com.norvolin.android.core.services.receivers.QueueReceiver;
import com.norvolin.android.core.utils.database.RequestQueueDAO;
import com.norvolin.delivery.models.DeliveryData;
import com.norvolin.delivery.models.EventComment;
import com.norvolin.delivery.models.EventData;
import com.norvolin.delivery.network.DeliveryTrackingHttpClient;
import com.norvolin.delivery.network.DeliveryTrackingService;
import com.norvolin.delivery.utils.database.DeliveryDataDAO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class DeliveryTrackingPushService extends IntentService {
    /**
     * Result codes delivered through the ResultReceiver; the local fallback receiver only logs
     * them.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR_TEMPORARY = 1;
    public static final int RESULT_ERROR_FORBIDDEN = 2;

    private final String TAG = DeliveryTrackingPushService.class.getSimpleName();

    private DeliveryTrackingHttpClient client;
    private Gson gson;
    private RequestQueueDAO requestQueueDAO;
    private DeliveryDataDAO deliveryDataDAO;
    /**
     * Field on the service instance, cleared at the start of each run. It decides the result code
     * after all requests are sent.
     */
    private boolean hasErrors = false;

    public DeliveryTrackingPushService() {
        super("DeliveryTrackingPushService");
    }

    /**
     * Fallback when the intent brings no receiver, so onHandleIntent can always send a result. The
     * Handler is created on the calling thread's looper, and the receiver only logs which code
     * arrived.
     */
    private ResultReceiver getLocalReceiver() {
        QueueReceiver localReceiver = new QueueReceiver(new Handler());
        localReceiver.setReceiver(new QueueReceiver.Receiver() {

            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                Timber.d("Local receiver");

                switch (resultCode) {
                    case RESULT_OK:
                        Timber.d("Local receiver: RESULT_OK");
                        break;
                    case RESULT_ERROR_TEMPORARY:
                        Timber.d("Local receiver: RESULT_ERROR_TEMPORARY");
                        break;
                    case RESULT_ERROR_FORBIDDEN:
                        Timber.d("Local receiver: RESULT_ERROR_FORBIDDEN");
                        break;
                }
            }
        });

        return localReceiver;
    }

    /**
     * True when either the wifi or the mobile network reports connected; other network types are
     * not checked.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        NetworkInfo mobileInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Devices without a given radio return null for that network type
        return (wifiInfo != null && wifiInfo.isConnected())
                || (mobileInfo != null && mobileInfo.isConnected());
    }

    /**
     * Deletes one queue entry per id, in list order.
     */
    private void removeItemFromQueue(List<String> idList) {
        for (String id : idList) {
            requestQueueDAO.deleteById(id);
        }
    }

    /**
     * The response maps a record's guid to its backend id. Every returned key is deleted from the
     * queue, so those keys serve as queue ids, and each local record whose guid is among them gets
     * that backend id and is rewritten. Example: sending guids a and b and receiving {a: 42}
     * removes entry a, stores 42 on record a and leaves b queued without setting hasErrors. A
     * failure code, a null body or a network or parse error sets hasErrors and removes nothing.
     */
    private void sendDeliveryDataList(List<DeliveryData> deliveryDataList,
                                      Call<Map<String, Integer>> push) {
        try {
            Response<Map<String, Integer>> response = push.execute();
            if (response.isSuccessful()) {
                Map<String, Integer> body = response.body();
                Timber.d("Response: %d", body.size());
                removeItemFromQueue(new ArrayList<>(body.keySet()));
                for (DeliveryData dData : deliveryDataList) {
                    if (body.containsKey(dData.getGuid())) {
                        dData.setBackendId(body.get(dData.getGuid()));
                        deliveryDataDAO.updateRow(dData);
                    }
                }
            } else {
                // A null error body would throw NullPointerException here, which the catch below
                // also counts as an error.
                Timber.e(response.errorBody().string());
                hasErrors = true;
            }

        } catch (IOException | JsonSyntaxException | NullPointerException e) {
            Timber.e(e.toString());
            hasErrors = true;
        }
    }

    /**
     * On success removes the queue entry stored under the fixed AndroidDevice.REQUEST_ID rather
     * than an id taken from the body.
     */
    private void sendDeviceInfo(AndroidDevice androidDevice) {
        Call<String> call = client.postDevice(androidDevice);
        try {
            Response<String> response = call.execute();
            if (response.isSuccessful()) {
                requestQueueDAO.deleteById(AndroidDevice.REQUEST_ID);
            } else {
                Timber.e(response.errorBody().string());
                hasErrors = true;
            }

        } catch (IOException | JsonSyntaxException | NullPointerException e) {
            Timber.e(e.toString());
            hasErrors = true;
        }
    }

    /**
     * Shared by the three event endpoints; id is the guid from the parsed body, used as the queue
     * entry's id, and that entry is deleted only after a 2xx response.
     */
    private void sendEventData(Call<ResponseBody> push, String id) {
        try {
            Response<ResponseBody> response = push.execute();
            if (response.isSuccessful()) {
                requestQueueDAO.deleteById(id);
            } else {
                Timber.e(response.errorBody().string());
                hasErrors = true;
            }

        } catch (IOException | JsonSyntaxException | NullPointerException e) {
            Timber.e(e.toString());
            hasErrors = true;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Queue and delivery DAOs are opened once per service creation, and one Gson instance
        // parses every queued body.
        requestQueueDAO = new RequestQueueDAO(getApplicationContext());
        client = DeliveryTrackingHttpClient.getInstance();
        deliveryDataDAO = DeliveryDataDAO.getInstance(getApplicationContext());
        gson = new Gson();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            ResultReceiver receiver = intent.getParcelableExtra("receiver");
            if (receiver == null) {
                receiver = getLocalReceiver();
            }

            // Without a connection the queue is left untouched and the receiver gets
            // RESULT_ERROR_TEMPORARY at once.
            if (isNetworkConnected()) {
                hasErrors = false;
                List<RestRequest> requests = requestQueueDAO.findAll();
                // An empty queue only logs and sends no result to the receiver.
                if (!requests.isEmpty()) {
                    // cRoutes gathers POST_DELIVERIES bodies for creation and uRoutes gathers
                    // UPDATE_DELIVERIES bodies for update, so each kind goes out in one batched
                    // request after the loop.
                    List<DeliveryData> cRoutes = new ArrayList<>();
                    List<DeliveryData> uRoutes = new ArrayList<>();

                    for (RestRequest request : requests) {
                        int type;

                        // Matches on the stored endpoint template with placeholders unexpanded, so
                        // a queued finish event must carry exactly
                        // rest/v1/mobile/delivery/events/{eventId}/finish and the ids come from
                        // the body. An endpoint with no case maps to -1 and sets hasErrors; it is
                        // never deleted, so it does the same on every later run.
                        switch (request.getEndpoint()) {
                            case BaseService.POST_DEVICE:
                                type = 0;
                                break;
                            case DeliveryTrackingService.POST_ROUTE_FINISHED:
                                type = 1;
                                break;
                            case DeliveryTrackingService.POST_EVENT_COMMENT:
                                type = 2;
                                break;
                            case DeliveryTrackingService.POST_EVENT_FINISHED:
                                type = 3;
                                break;
                            case DeliveryTrackingService.UPDATE_DELIVERIES:
                                type = 4;
                                break;
                            case DeliveryTrackingService.POST_DELIVERIES:
                                type = 5;
                                break;
                            default:
                                type = -1;
                        }

                        // A body that does not parse fails this request only; the others go on.
                        try {
                            switch (type) {
                                case 0:
                                    sendDeviceInfo(
                                            gson.fromJson(
                                                    request.getBody(),
                                                    AndroidDevice.class));
                                    break;
                                case 1:
                                    // Route-finish bodies parse into the same EventData type as
                                    // event-finish bodies; only the client method differs.
                                    EventData eData = gson.fromJson(
                                            request.getBody(),
                                            EventData.class);
                                    sendEventData(
                                            client.postRouteFinished(
                                                    eData.getEventId(),
                                                    eData.getTimestamp()),
                                            eData.getGuid());
                                    break;
                                case 2:
                                    EventComment eComment = gson.fromJson(
                                            request.getBody(),
                                            EventComment.class);
                                    sendEventData(
                                            client.postEventComment(
                                                    eComment.getEventId(),
                                                    eComment),
                                            eComment.getGuid());
                                    break;
                                case 3:
                                    EventData eventData = gson.fromJson(
                                            request.getBody(),
                                            EventData.class);
                                    sendEventData(
                                            client.postEventFinished(
                                                    eventData.getEventId(),
                                                    eventData.getTimestamp()),
                                            eventData.getGuid());
                                    break;
                                case 4:
                                    // Parsed records are only collected here; nothing leaves the
                                    // queue until the batch response names their guid.
                                    uRoutes.add(gson.fromJson(
                                            request.getBody(),
                                            DeliveryData.class));
                                    break;
                                case 5:
                                    cRoutes.add(gson.fromJson(
                                            request.getBody(),
                                            DeliveryData.class));
                                    break;
                                default:
                                    hasErrors = true;
                            }
                        } catch (JsonSyntaxException | NullPointerException e) {
                            Timber.e(e.toString());
                            hasErrors = true;
                        }
                    }

                    // The create batch goes before the update batch, each only when non-empty, and
                    // both run after every single request above.
                    if (cRoutes.size() > 0) {
                        sendDeliveryDataList(cRoutes, client.postDeliveries(cRoutes));
                    }
                    if (uRoutes.size() > 0) {
                        sendDeliveryDataList(uRoutes, client.updateDeliveries(uRoutes));
                    }

                    // Exactly one result code is sent per non-empty run, based on any error from
                    // parsing, dispatch or sending.
                    if (hasErrors) {
                        receiver.send(RESULT_ERROR_TEMPORARY, new Bundle());
                    } else {
                        receiver.send(RESULT_OK, new Bundle());
                    }

                } else {
                    Timber.e("List was empty");
                }

            } else {
                receiver.send(RESULT_ERROR_TEMPORARY, new Bundle());
            }
        }
    }
}
