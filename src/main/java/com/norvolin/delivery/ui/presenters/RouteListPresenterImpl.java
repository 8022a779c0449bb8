/*
 * Drives the route selection list. It owns the list of routes and its adapter, and a tap or long
 * press toggles an item's selection. Both fetch requests go to the update manager with a progress
 * receiver, and the receiver's onFinish acts on the fetch type stored just before the request.
 * fetchInitialData must finish first so the list is filled; onSelectedRoutesAccepted then maps the
 * selected positions to route ids and requests their event routes. Each request also passes
 * whether the network is connected.
 */
package com.norvolin.delivery.ui.presenters;

import android.content.Context;
import android.os.Handler;

import timber.log.Timber;

import com.norvolin.android.core.services.receivers.ProgressDialogReceiver;
import com.norvolin.android.core.utils.NetworkUtils;
import com.norvolin.delivery.application.DeliveryTrackingApplicationHandler;
import com.norvolin.delivery.application.UpdateManager;
import com.norvolin.delivery.models.Route;
import com.norvolin.delivery.ui.views.RouteListView;
import com.norvolin.delivery.views.adapters.recycler.RouteAdapter;

import java.util.ArrayList;
import java.util.List;

public class RouteListPresenterImpl implements RouteListPresenter
{
    private DeliveryTrackingApplicationHandler app;

    private final String TAG = RouteListPresenterImpl.class.getSimpleName();
    private static int FETCH_ROUTES_AND_DESTINATIONS = 1;
    private static int FETCH_EVENT_ROUTES = 2;

    /**
     * Set right before each update request and read in onFinish; only the most recent request's
     * type is remembered.
     */
    private int fetchType;

    private RouteListView view;
    private UpdateManager updateManager;
    private Context context;
    private List<Route> routes;
    private RouteAdapter routeAdapter;

    public RouteListPresenterImpl(RouteListView view, Context context, UpdateManager updateManager)
    {
        app = DeliveryTrackingApplicationHandler.getInstance();

        this.view = view;
        this.updateManager = updateManager;
        this.context = context;

        // The adapter receives this same list object, and onFinish fills it in place.
        routes = new ArrayList<Route>();
        routeAdapter = new RouteAdapter(context, routes, this);
    }

    private void toggleSelection(int position)
    {
        routeAdapter.toggleSelection(position);
    }

    @Override
    public boolean onItemLongClicked(int position)
    {
        toggleSelection(position);
        // Returning true marks the long press as handled.
        return true;
    }

    @Override
    public void onItemClicked(int position)
    {
        toggleSelection(position);
    }

    @Override
    public void onSelectedRoutesAccepted()
    {
        // With nothing selected no request is made and the view gets no callback.
        if (routeAdapter.getSelectedItems().size() > 0)
        {
            ArrayList<Integer> routeIds = new ArrayList<Integer>();
            for (Integer i : routeAdapter.getSelectedItems())
            {
                // Selected items are positions in routes, so the initial fetch must already have
                // filled the list.
                routeIds.add(routes.get(i).getId());
            }

            fetchType = FETCH_EVENT_ROUTES;

            updateManager.updateEventRoutes(getReceiver(), routeIds, NetworkUtils.isNetworkConnected(context));
        }
    }

    @Override
    public void fetchInitialData()
    {
        fetchType = FETCH_ROUTES_AND_DESTINATIONS;
        updateManager.updateApplicationData(getReceiver(), NetworkUtils.isNetworkConnected(context));
    }

    private ProgressDialogReceiver getReceiver()
    {
        ProgressDialogReceiver receiver = new ProgressDialogReceiver(new Handler(), context);
        receiver.setListener(new ProgressDialogReceiver.Listener()
        {
            @Override
            public void onStart()
            {
            }

            @Override
            public void onFinish()
            {
                try
                {
                    if (fetchType == FETCH_ROUTES_AND_DESTINATIONS)
                    {
                        // Appends to the existing list, so running the initial fetch twice would
                        // list every route twice.
                        routes.addAll(app.getRoutes());
                        view.initRecyclerAdapters(routeAdapter, routes);
                    }
                    else if (fetchType == FETCH_EVENT_ROUTES)
                    {
                        view.routesSelectionFinished();
                    }
                }
                catch (Exception e)
                {
                    // Any exception here is only logged, and the view is left as it was.
                    Timber.e("Can't set fetch data: %s", e.toString());
                }
            }

            @Override
            public void onFailure()
            {
            }

            @Override
            public void onSuccess()
            {
            }

            @Override
            public void onError()
            {
            }

            @Override
            public void onUpdate()
            {
            }
        });
        return receiver;
    }

}
