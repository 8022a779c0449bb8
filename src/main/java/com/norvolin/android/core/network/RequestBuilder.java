/*
 * Base for an application's request builders. Subclasses turn model objects into POST requests
 * with buildPost and put them in the request queue, where they wait to be sent. The constructor
 * sets up a queue DAO on the given context and gets the network settings helper, and keeps both
 * for subclasses to use.
 */
package com.norvolin.android.core.network;

import android.content.Context;

import com.google.gson.Gson;
import com.norvolin.android.core.helpers.network.settings.NetworkSettingsHelper;
import com.norvolin.android.core.helpers.network.settings.NetworkSettingsHelperFactory;
import com.norvolin.android.core.models.AndroidDevice;
import com.norvolin.android.core.utils.database.RequestQueueDAO;

import java.util.UUID;

/**
 * Builds requests and keeps them in the request queue until the push service sends them.
 */
public abstract class RequestBuilder {
    protected RequestQueueDAO requestQueueDAO;
    protected NetworkSettingsHelper networkSettingsHelper;

    protected RequestBuilder(Context context) {
        requestQueueDAO = new RequestQueueDAO(context);
        networkSettingsHelper = NetworkSettingsHelperFactory.getNetworkSettingsHelper();
    }

    protected RestRequest buildPost(Object body, String baseUrl, String endPoint) {
        // A fresh random UUID gives each built request its own id, so two posts of the same body
        // stay separate in the queue.
        return new RestRequest(UUID.randomUUID().toString(), "POST", baseUrl, endPoint, new Gson().toJson(body));
    }

    /**
     * Replaces a queued request with the same id.
     */
    protected void addRequestToQueue(RestRequest restRequest) {
        requestQueueDAO.deleteById(restRequest.getId());
        requestQueueDAO.insert(restRequest);
    }

    public abstract void saveDeviceInfo(AndroidDevice device, String endPoint);
}
