/*
 * Loads the route, destination and default comment lists either from the server or from cache, and
 * event routes only from the server. A server load starts DeliveryTrackingFetchService with one
 * boolean extra per fetch key, plus the receiver and any selected route ids. A cache load reads
 * the lists through ResponseHelper straight into the shared DeliveryTrackingApplicationHandler and
 * sends START then FINISH to the receiver.
 */
package com.norvolin.delivery.application;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norvolin.android.core.helpers.response.ResponseHelper;
import com.norvolin.android.core.helpers.response.ResponseHelperFactory;
import com.norvolin.android.core.services.receivers.ProgressDialogReceiver;
import com.norvolin.delivery.constants.FetchType;
import com.norvolin.delivery.models.DefaultComment;
import com.norvolin.delivery.models.Destination;
import com.norvolin.delivery.models.Route;
import com.norvolin.delivery.services.DeliveryTrackingFetchService;

import java.util.ArrayList;
import java.util.List;

public class UpdateManager {

    private ProgressDialogReceiver         receiver;
    /**
     * Cleared and refilled on each server request, so keys from an earlier call are not sent
     * again.
     */
    private List<String>                   fetchTypes;
    private Context                        context;
    private DeliveryTrackingApplicationHandler appHandler;
    private ResponseHelper                 responseHelper;

    /**
     * Starts nothing when no fetch keys are set; the route id list is attached only when it has at
     * least one entry.
     */
    private void startFetchService(ArrayList<Integer> selectedRoutes) {
        if (fetchTypes.size() > 0) {
            Intent intent = new Intent(context, DeliveryTrackingFetchService.class);
            intent.putExtra("receiver", receiver);
            if (selectedRoutes != null && selectedRoutes.size() > 0) {
                intent.putIntegerArrayListExtra("selectedRoutes", selectedRoutes);
            }
            for (String fetchType : fetchTypes) {
                // Each key is sent as a boolean extra set to true.
                intent.putExtra(fetchType, true);
            }

            context.startService(intent);
        }
    }

    public void updateApplicationData(ProgressDialogReceiver receiver, boolean fetchFromServer) {
        // Kept for startFetchService, which puts it in the intent.
        this.receiver = receiver;

        if (fetchFromServer) {
            fetchTypes.clear();
            fetchTypes.add(FetchType.ROUTES);
            fetchTypes.add(FetchType.DESTINATIONS);
            fetchTypes.add(FetchType.DEFAULT_COMMENTS);
            startFetchService(null);
        }
        else {
            Bundle bundle = new Bundle();
            bundle.putString("START", "Ladataan edelliset");
            this.receiver.send(ProgressDialogReceiver.START, bundle);
            // load cache
            appHandler.setRoutes(responseHelper.<Route>getList(FetchType.ROUTES, Route.class));
            appHandler.setDestinations(responseHelper.<Destination>getList(FetchType.DESTINATIONS, Destination.class));
            appHandler.setDefaultComments(responseHelper.<DefaultComment>getList(FetchType.DEFAULT_COMMENTS, DefaultComment.class));
            // The bundle is reused, so it is cleared to keep the START text out of the FINISH
            // message.
            bundle.clear();
            bundle.putString("FINISH", "Valmis");
            this.receiver.send(ProgressDialogReceiver.FINISH, bundle);
        }
    }

    /**
     * Without a server fetch there is no cached fallback for event routes; the receiver gets an
     * ERROR message instead.
     */
    public void updateEventRoutes(ProgressDialogReceiver receiver, ArrayList<Integer> selectedRoutes, boolean fetchFromServer) {
        this.receiver = receiver;

        if (fetchFromServer) {
            fetchTypes.clear();
            fetchTypes.add(FetchType.EVENT_ROUTES);
            startFetchService(selectedRoutes);
        }
        else {
            Bundle bundle = new Bundle();
            bundle.putString("ERROR", "Ei datayhteyttä");
            this.receiver.send(ProgressDialogReceiver.ERROR, bundle);
        }
    }

    public UpdateManager(Context context) {
        fetchTypes = new ArrayList<>();
        this.context = context;
        // Lists loaded from cache go into the shared handler singleton.
        appHandler = DeliveryTrackingApplicationHandler.getInstance();
        responseHelper = ResponseHelperFactory.getResponseHelper(context);
    }
}
