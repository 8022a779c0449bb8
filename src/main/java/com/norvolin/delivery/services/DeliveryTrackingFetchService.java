/*
 * Runs requested data downloads on the IntentService worker thread and reports progress to a
 * caller-supplied ResultReceiver. An intent carries a receiver plus boolean extras keyed by fetch
 * type; handleFetchRQs walks those types in the fixed order of fetchTypes and dispatches each one
 * set to true through handleFetchRQ. Each handler sends an UPDATE message, runs a blocking
 * Retrofit fetch and stores a string resource as error text on failure. Fetched lists are
 * persisted keyed by entity key, most of them also kept in the application handler. The first
 * failure stops the chain, and the caller then gets ERROR with errorMessage instead of FINISH.
 */
package com.norvolin.delivery.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import timber.log.Timber;

import com.google.gson.JsonSyntaxException;
import com.norvolin.android.core.helpers.response.ResponseHelper;
import com.norvolin.android.core.helpers.response.ResponseHelperFactory;
import com.norvolin.android.core.models.BaseModel;
import com.norvolin.android.core.models.User;
import com.norvolin.android.core.services.receivers.ProgressDialogReceiver;
import com.norvolin.delivery.R;
import com.norvolin.delivery.application.DeliveryTrackingApplicationHandler;
import com.norvolin.delivery.constants.FetchType;
import com.norvolin.delivery.models.DefaultComment;
import com.norvolin.delivery.models.Destination;
import com.norvolin.delivery.models.EventRoute;
import com.norvolin.delivery.models.MobileUser;
import com.norvolin.delivery.models.Route;
import com.norvolin.delivery.network.DeliveryTrackingHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Response;

public class DeliveryTrackingFetchService extends IntentService {
    /**
     * Fixed processing order for the boolean extras; EVENT_ROUTES comes before ROUTES, so event
     * routes requested in the same intent as a routes fetch are matched against routes the
     * application handler already holds from an earlier fetch.
     */
    private final static String[] fetchTypes = {
            FetchType.EVENT_ROUTES,
            FetchType.MOBILE_USERS,
            FetchType.ROUTES,
            FetchType.DESTINATIONS,
            FetchType.DEFAULT_COMMENTS
    };

    private DeliveryTrackingApplicationHandler app;
    private DeliveryTrackingHttpClient client;
    private final String TAG = DeliveryTrackingFetchService.class.getSimpleName();
    /**
     * Set by the step that fails and sent by showErrorMsg; cleared for each intent.
     */
    private String errorMessage = "";
    /**
     * Taken from the intent's receiver extra at the start of each intent; callReceiver
     * dereferences it, so it must be set before any progress message.
     */
    private ResultReceiver receiver;
    private ResponseHelper responseHelper;

    public DeliveryTrackingFetchService() {
        super("DeliveryTrackingFetchService");
    }

    /**
     * Puts the message in the bundle under the state name itself, such as UPDATE, then sends it
     * with the given code.
     */
    private void callReceiver(int code, String state, String message) {
        Bundle bundle = new Bundle();
        bundle.putString(state, message);
        receiver.send(code, bundle);
    }

    /**
     * Keys each entity by String.valueOf(getKey()), so entities sharing a key collapse to the last
     * one: keys 5, 7, 5 give two entries where "5" holds the third entity. Returns true when the
     * list had at least one element and calls persistMap only for a non-empty map, so an empty
     * list persists nothing and returns false. A null list throws NullPointerException, which
     * every caller catches.
     */
    private <E extends BaseModel>
    boolean createEntityMap(
            List<E> body, String successToken) {
        boolean itemsPersisted = false;
        HashMap<String, Object> entityMap = new HashMap<>();
        for (E entity : body) {
            entityMap.put(String.valueOf(entity.getKey()), entity);
            itemsPersisted = true;
        }

        if (entityMap.size() > 0) {
            responseHelper.persistMap(entityMap, successToken);
        }

        return itemsPersisted;
    }

    /**
     * Blocks on execute, which is allowed because IntentService calls it off the main thread.
     * Returns true for any successful response, even an empty list; a non-2xx code is logged, and
     * network, parse and null errors are caught and logged, each giving false.
     */
    private boolean fetchDefaultComments() {
        boolean processed = false;

        try {
            Response<List<DefaultComment>> response = client.getDefaultComments().execute();
            if (response.isSuccessful()) {
                List<DefaultComment> body = response.body();
                app.setDefaultComments(body);
                createEntityMap(
                        body,
                        FetchType.DEFAULT_COMMENTS);
                processed = true;
            } else {
                String message = "Default comments fetch request failed. Response code:" + response.code();
                Timber.e(message);
            }

        } catch (IOException | JsonSyntaxException | NullPointerException e) {
            Timber.e(e.toString());
        }

        return processed;
    }

    private boolean fetchDestinations() {
        boolean processed = false;

        try {
            // A null current user throws NullPointerException here, which the catch turns into a
            // false result without any request.
            Response<List<Destination>> response = client.getDestinations(app.getCurrentUser().getId()).execute();
            if (response.isSuccessful()) {
                List<Destination> body = response.body();
                app.setDestinations(body);
                createEntityMap(
                        body,
                        FetchType.DESTINATIONS);
                processed = true;
            } else {
                String message = "Destinations fetch request failed. Response code:" + response.code();
                Timber.e(message);
            }

        } catch (IOException | JsonSyntaxException | NullPointerException e) {
            Timber.e(e.toString());
        }

        return processed;
    }

    /**
     * Unlike the other fetches it stores nothing in the application handler; the users are only
     * persisted under MobileUser.MOBILE_USER_KEY.
     */
    private boolean fetchMobileUsers() {
        boolean processed = false;

        try {
            Response<List<User>> response = client.getUsers().execute();
            if (response.isSuccessful()) {
                createEntityMap(
                        response.body(),
                        MobileUser.MOBILE_USER_KEY);
                processed = true;
            } else {
                String message = "Users fetch request failed. Response code:" + response.code();
                Timber.e(message);
            }

        } catch (IOException | JsonSyntaxException | NullPointerException e) {
            Timber.e(e.toString());
        }

        return processed;
    }

    /**
     * Posts the chosen routes for the current user and receives the resulting event routes.
     * Success needs a 2xx response and a non-empty body, and only then are the event routes
     * persisted and stored as the selected routes. A failed response code is not logged, and an
     * empty list also yields false.
     */
    private boolean fetchRouteEvents(List<Route> routeList) {
        boolean processed = false;

        try {
            Response<List<EventRoute>> response = client.postRoutes(
                    app.getCurrentUser().getId(),
                    routeList).execute();
            if (response.isSuccessful()) {
                List<EventRoute> body = response.body();
                if (createEntityMap(body,
                        FetchType.EVENT_ROUTES)) {

                    app.setSelectedRoutes(body);
                    processed = true;
                }

            }

        } catch (IOException | JsonSyntaxException | NullPointerException e) {
            Timber.e(e.toString());
        }

        return processed;
    }

    private boolean fetchRoutes() {
        boolean processed = false;

        try {
            Response<List<Route>> response = client.getRoutes(app.getCurrentUser().getId()).execute();
            if (response.isSuccessful()) {
                List<Route> body = response.body();
                app.setRoutes(body);
                createEntityMap(
                        body,
                        FetchType.ROUTES);
                processed = true;
            } else {
                String message = "Routes fetch request failed. Response code:" + response.code();
                Timber.e(message);
            }

        } catch (IOException | JsonSyntaxException | NullPointerException e) {
            Timber.e(e.toString());
        }

        return processed;
    }

    /**
     * Sends an UPDATE progress message before the blocking fetch so the receiver can show which
     * step is running.
     */
    private boolean handleFetchDefaultCommentsRQ() {
        callReceiver(
                ProgressDialogReceiver.UPDATE,
                "UPDATE",
                getString(R.string.fetching_default_comments));

        boolean fetched = fetchDefaultComments();
        if (!fetched) {
            errorMessage = getString(R.string.default_comments_fetching_failed);
        }

        return fetched;
    }

    private boolean handleFetchDestinationsRQ() {
        callReceiver(
                ProgressDialogReceiver.UPDATE,
                "UPDATE",
                getString(R.string.fetching_delivery_locations));

        boolean fetched = fetchDestinations();
        if (!fetched) {
            errorMessage = getString(R.string.delivery_locations_fetching_failed);
        }

        return fetched;
    }

    /**
     * Resolves each requested id against app.getRoutes() with a full scan per id, keeping the
     * order of selectedRouteIds and adding a route again if its id repeats: ids [3, 1] over routes
     * with ids 1, 2, 3 give [route 3, route 1]. When no id matches it fails without sending a
     * request; both failures set the same error text.
     */
    private boolean handleFetchEventRoutesRQ(ArrayList<Integer> selectedRouteIds) {
        callReceiver(
                ProgressDialogReceiver.UPDATE,
                "UPDATE",
                getString(R.string.setting_routes));

        boolean fetched = true;
        List<Route> selectedRoutes = new ArrayList<>();
        for (Integer id : selectedRouteIds) {
            List<Route> allRoutes = app.getRoutes();
            for (Route r : allRoutes) {
                if (r.getId().equals(id)) {
                    selectedRoutes.add(r);
                }
            }
        }

        if (selectedRoutes.size() <= 0) {
            fetched = false;

        } else if (!fetchRouteEvents(selectedRoutes)) {
            fetched = false;
        }

        if (!fetched) {
            errorMessage = getString(R.string.selected_routes_cannot_be_set);
        }

        return fetched;
    }

    /**
     * Translates the action string to a mode number and then dispatches on it; the intent is
     * passed on only for EVENT_ROUTES, which reads the selectedRoutes integer list extra. An
     * action without a case sets errorMessage to a fixed prefix followed by the action and returns
     * false.
     */
    private boolean handleFetchRQ(String action, Intent intent) {
        boolean fetched = false;

        int mode;
        switch (action) {
            case FetchType.EVENT_ROUTES:
                mode = 0;
                break;
            case FetchType.MOBILE_USERS:
                mode = 1;
                break;
            case FetchType.ROUTES:
                mode = 2;
                break;
            case FetchType.DESTINATIONS:
                mode = 3;
                break;
            case FetchType.DEFAULT_COMMENTS:
                mode = 4;
                break;
            default:
                mode = -1;
        }
        switch (mode) {
            case 0:
                fetched = handleFetchEventRoutesRQ(
                        intent.getIntegerArrayListExtra("selectedRoutes"));
                break;
            case 1:
                fetched = handleFetchUsersRQ();
                break;
            case 2:
                fetched = handleFetchRoutesRQ();
                break;
            case 3:
                fetched = handleFetchDestinationsRQ();
                break;
            case 4:
                fetched = handleFetchDefaultCommentsRQ();
                break;
            default:
                errorMessage = "Tunnistamaton pyyntö: " + action;
                break;
        }

        return fetched;
    }

    /**
     * Only extras that are both present and true trigger a fetch. The loop breaks at the first
     * failure, so later types are not fetched and errorMessage still holds that step's text. If no
     * flag is true, fetched stays false and the caller takes the error path with the empty text
     * set for the fresh intent.
     */
    private boolean handleFetchRQs(Intent intent) {
        boolean fetched = false;

        for (String fetchType : fetchTypes) {
            if (intent.hasExtra(fetchType)) {
                if (intent.getBooleanExtra(fetchType, false)) {
                    fetched = handleFetchRQ(fetchType, intent);
                    if (!fetched) {
                        break;
                    }
                }
            }
        }

        return fetched;
    }

    private boolean handleFetchRoutesRQ() {
        callReceiver(
                ProgressDialogReceiver.UPDATE,
                "UPDATE",
                getString(R.string.fetching_routes));

        boolean fetched = fetchRoutes();
        if (!fetched) {
            errorMessage = getString(R.string.routes_fetching_failed);
        }

        return fetched;
    }

    private boolean handleFetchUsersRQ() {
        callReceiver(
                ProgressDialogReceiver.UPDATE,
                "UPDATE",
                getString(R.string.fetch_service_synchronizing_users));

        boolean fetched = fetchMobileUsers();
        if (!fetched) {
            errorMessage = getString(R.string.fetch_service_fetching_users_failed);
        }

        return fetched;
    }

    /**
     * Sends errorMessage under the ERROR key, so it reports the text left by the step that failed.
     */
    private void showErrorMsg() {
        callReceiver(
                ProgressDialogReceiver.ERROR,
                "ERROR",
                errorMessage);
    }

    /**
     * Client and application handler are shared singletons; the response helper is obtained for
     * this service context.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        client = DeliveryTrackingHttpClient.getInstance();
        responseHelper = ResponseHelperFactory.getResponseHelper(this);
        app = DeliveryTrackingApplicationHandler.getInstance();
    }

    /**
     * Does nothing unless the intent carries a non-null receiver extra, since every message goes
     * through it. Each run clears errorMessage, sends START, runs the requested fetches in order
     * and ends with exactly one FINISH or ERROR message.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            if (intent.getParcelableExtra("receiver") != null) {
                receiver = intent.getParcelableExtra("receiver");
                errorMessage = "";

                callReceiver(
                        ProgressDialogReceiver.START,
                        "START",
                        getString(R.string.fetch_service_synchronizing_started));

                boolean fetched = handleFetchRQs(intent);

                if (fetched) {
                    callReceiver(
                            ProgressDialogReceiver.FINISH,
                            "FINISH",
                            getString(R.string.fetch_service_synchronizing_completed));
                } else {
                    showErrorMsg();
                }
            }
        }
    }
}
