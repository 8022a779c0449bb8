/*
 * Helpers that walk the delivery app's screens as a driver would, with every step driven by
 * Robolectric on the test's thread. login types the PIN, clicks the button and runs the services
 * this started. startRoutes takes the activity started by login, opens the route list, clicks the
 * given rows, starts them from the menu and builds MainActivity from the resulting intent.
 */
package com.norvolin.delivery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvolin.delivery.ui.activities.LoginActivity;
import com.norvolin.delivery.ui.activities.MainActivity;
import com.norvolin.delivery.ui.activities.RouteListActivity;

import org.robolectric.Robolectric;

/**
 * The way a driver gets to a screen: PIN login, then routes chosen by their rows and started.
 */
public final class Flows {
    private Flows() {
    }

    public static LoginActivity login(Application app, String pin) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.pin_input)).setText(pin);
        activity.findViewById(R.id.login_button).performClick();
        // The login's service work runs only here, so the returned activity has already handled
        // its results.
        Services.runStarted(app);
        return activity;
    }

    public static RecyclerView routeRows(Activity routeList) {
        // Posted adapter updates are applied before the list is measured.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = routeList.findViewById(R.id.rvLocations);
        rows.measure(0, 0);
        // Without a layout pass the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition returns null. The 1600 px height limits which rows can
        // be clicked.
        rows.layout(0, 0, 480, 1600);
        return rows;
    }

    /** Logs in with the PIN, starts the routes at the given rows and opens the main screen. */
    public static MainActivity startRoutes(Application app, String pin, int... rows) throws Exception {
        // The intent is the route list activity that the login started.
        Intent routeListIntent = shadowOf(login(app, pin)).getNextStartedActivity();
        RouteListActivity routeList = Robolectric.buildActivity(RouteListActivity.class, routeListIntent).setup().get();
        // Runs the services the route list started on creation, so its rows are filled before they
        // are read.
        Services.runStarted(app);
        RecyclerView routeRows = routeRows(routeList);
        for (int row : rows) {
            // A row outside the laid-out area has no view holder, and this line then throws a
            // NullPointerException.
            routeRows.findViewHolderForAdapterPosition(row).itemView.performClick();
        }
        shadowOf(routeList).clickMenuItem(R.id.action_start_routes);
        Services.runStarted(app);
        // The intent for the main screen exists only after the start-routes services have run.
        Intent mainIntent = shadowOf(routeList).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
    }
}
