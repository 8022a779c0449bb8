/*
 * Route selection screen: fills its lists from an adapter and the active routes, and is told when
 * selection ends.
 */
package com.norvolin.delivery.ui.views;

import com.norvolin.delivery.models.Route;
import com.norvolin.delivery.views.adapters.recycler.RouteAdapter;

import java.util.List;

public interface RouteListView extends AbstractView{
    void initRecyclerAdapters(RouteAdapter adapter, List<Route> activeRoutes);

    void routesSelectionFinished();
}
