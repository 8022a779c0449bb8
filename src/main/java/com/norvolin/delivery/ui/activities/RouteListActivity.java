/*
 * Shows the route list in a vertical RecyclerView and hands loading and route acceptance to
 * RouteListPresenterImpl. onCreate sets the layout, binds views, then builds the presenter and
 * requests initial data. The presenter calls back initRecyclerAdapters with an adapter and the
 * route list, and calls routesSelectionFinished when done. That last call opens the main screen
 * and closes this one.
 */
package com.norvolin.delivery.ui.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norvolin.delivery.R;
import com.norvolin.delivery.application.UpdateManager;
import com.norvolin.delivery.models.Route;
import com.norvolin.delivery.ui.presenters.RouteListPresenter;
import com.norvolin.delivery.ui.presenters.RouteListPresenterImpl;
import com.norvolin.delivery.ui.views.RouteListView;
import com.norvolin.delivery.views.adapters.recycler.RouteAdapter;
import com.norvolin.delivery.views.adapters.recycler.SimpleDividerItemDecoration;

import java.util.Collections;
import java.util.List;

public class RouteListActivity extends AbstractDeliveryTrackingActivity implements RouteListView {
	@BindView(R.id.rvLocations)
	RecyclerView rvLocations;

	private RouteListPresenter presenter;

	@Override
	public void initRecyclerAdapters(final RouteAdapter adapter, final List<Route> eventRouteList) {
		// Sorts the caller's list in place by Route's natural ordering, so the caller sees the new
		// order too.
		Collections.sort(eventRouteList);

		final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,
				RecyclerView.VERTICAL, false);
		rvLocations.setLayoutManager(linearLayoutManager);
		// Declares the list's own size independent of adapter contents, so item changes do not
		// force the RecyclerView to re-measure itself.
		rvLocations.setHasFixedSize(true);
		rvLocations.setAdapter(adapter);
		// Decorations accumulate, so each call to this method adds one more divider decoration.
		rvLocations.addItemDecoration(new SimpleDividerItemDecoration(this));
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_list);
		// Binding must follow setContentView, or rvLocations would not be found in the layout.
		ButterKnife.bind(this);
		// Getting the presenter

		presenter = new RouteListPresenterImpl(this, this, new UpdateManager(this));
		// Runs after binding, because the presenter may call back into initRecyclerAdapters, which
		// uses rvLocations.
		presenter.fetchInitialData();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.route_list_activity_menu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Drops the activity's reference to the presenter before the framework destroys the
		// activity.
		presenter = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Accepting the selected routes is handed to the presenter; the item still goes to the
		// superclass either way.
		if (item.getItemId() == R.id.action_start_routes) {
			presenter.onSelectedRoutesAccepted();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void routesSelectionFinished() {
		startMainActivity();
		finish();
	}
}
