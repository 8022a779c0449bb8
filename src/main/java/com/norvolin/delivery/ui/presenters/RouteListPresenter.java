/*
 * Route list presenter: fetches initial data and accepts selected routes.
 */
package com.norvolin.delivery.ui.presenters;

import com.norvolin.delivery.views.adapters.recycler.RouteAdapter;

public interface RouteListPresenter extends RouteAdapter.ViewHolder.ClickListener
{
    void fetchInitialData();

    void onSelectedRoutesAccepted();
}
