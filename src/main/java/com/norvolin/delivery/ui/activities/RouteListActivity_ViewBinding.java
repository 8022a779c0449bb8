/*
 * Finds the RecyclerView with id rvLocations in the given view tree and stores it in
 * RouteListActivity's field. unbind clears that field and may run only once; a second call throws.
 */
package com.norvolin.delivery.ui.activities;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norvolin.delivery.R;

public class RouteListActivity_ViewBinding implements Unbinder {
    private RouteListActivity target;

    public RouteListActivity_ViewBinding(RouteListActivity target) {
        // Searches from the window's decor view, which covers everything set with setContentView.
        this(target, target.getWindow().getDecorView());
    }

    public RouteListActivity_ViewBinding(RouteListActivity target, View source) {
        this.target = target;

        target.rvLocations = Utils.findRequiredViewAsType(source, R.id.rvLocations, "field 'rvLocations'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        RouteListActivity target = this.target;
        // A second unbind is rejected because the target reference is already gone.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rvLocations = null;

    }
}
