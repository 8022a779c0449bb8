/*
 * Connects MainActivity's view fields and handler methods to views in a layout tree, and undoes
 * that connection. The constructor looks up each required view by id, casts it into the activity's
 * field, and installs listeners that forward editor actions, spinner selections and clicks to the
 * activity. The four views that get listeners are also kept here, so unbind can detach them after
 * the activity's fields are nulled. unbind may run only once after construction; a second call
 * throws.
 */
package com.norvolin.delivery.ui.activities;

import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.joanzapata.iconify.widget.IconTextView;
import com.norvolin.delivery.R;

public class MainActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, and that null value is what marks the bindings as cleared.
     */
    private MainActivity target;

    /**
     * These references let unbind remove listeners; the edit button has no activity field, so this
     * class holds its only reference.
     */
    private View destinationInputView;
    private View routesSelectorView;
    private View deliveredButtonView;
    private View editButtonView;

    /**
     * Uses the window's decor view as the search root, so any id inside the activity's content can
     * be found.
     */
    public MainActivity_ViewBinding(MainActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public MainActivity_ViewBinding(final MainActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredView fails with this description when the id is missing; it names both the
        // field and the method so the error shows what needed the view.
        view = Utils.findRequiredView(source, R.id.destination_input, "field 'destinationInput' and method 'onDestinationInputEditorAction'");
        target.destinationInput = Utils.castView(view, R.id.destination_input, "field 'destinationInput'", AutoCompleteTextView.class);
        destinationInputView = view;
        ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
                return target.onDestinationInputEditorAction(p0, p1);
            }
        });
        target.routeSelectorLabel = Utils.findRequiredViewAsType(source, R.id.route_spinner_label, "field 'routeSelectorLabel'", TextView.class);
        view = Utils.findRequiredView(source, R.id.route_selector, "field 'routesSelector' and method 'spinnerItemSelected'");
        target.routesSelector = Utils.castView(view, R.id.route_selector, "field 'routesSelector'", Spinner.class);
        routesSelectorView = view;
        ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p0, View p1, int p2, long p3) {
                // The AdapterView is cast to Spinner for the handler, and only the selected
                // position is passed; the row view and row id are dropped.
                target.spinnerItemSelected(Utils.castParam(p0, "onItemSelected", 0, "spinnerItemSelected", 0, Spinner.class), p2);
            }

            // Clearing the selection triggers nothing in the activity.
            @Override
            public void onNothingSelected(AdapterView<?> p0) {
            }
        });
        view = Utils.findRequiredView(source, R.id.route_delivered_button, "field 'deliveredButton' and method 'onRouteDeliveredButtonClicked'");
        target.deliveredButton = Utils.castView(view, R.id.route_delivered_button, "field 'deliveredButton'", Button.class);
        deliveredButtonView = view;
        // The debouncing listener suppresses rapid repeat clicks, so a double tap does not mark
        // the route delivered twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onRouteDeliveredButtonClicked();
            }
        });
        target.deliveryInfoContainer = Utils.findRequiredViewAsType(source, R.id.delivery_event_info_container, "field 'deliveryInfoContainer'", RelativeLayout.class);
        target.deliveryInfo = Utils.findRequiredViewAsType(source, R.id.delivery_event_info, "field 'deliveryInfo'", TextView.class);
        // deliveryCard is bound as a plain View, with no type cast.
        target.deliveryCard = Utils.findRequiredView(source, R.id.delivery_info_container, "field 'deliveryCard'");
        target.status = Utils.findRequiredViewAsType(source, R.id.delivery_status, "field 'status'", IconTextView.class);
        target.timestamp = Utils.findRequiredViewAsType(source, R.id.timestamp, "field 'timestamp'", TextView.class);
        target.addressAndCode = Utils.findRequiredViewAsType(source, R.id.address_and_code, "field 'addressAndCode'", TextView.class);
        target.route = Utils.findRequiredViewAsType(source, R.id.route, "field 'route'", TextView.class);
        target.comment = Utils.findRequiredViewAsType(source, R.id.comment, "field 'comment'", TextView.class);
        // Only a method is bound here, so no activity field receives this view.
        view = Utils.findRequiredView(source, R.id.edit_button, "method 'deliveryInfoEditButtonOnClick'");
        editButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.deliveryInfoEditButtonOnClick();
            }
        });
    }

    @Override
    public void unbind() {
        MainActivity target = this.target;
        // Guards against a second unbind, which would otherwise hit the already-nulled listener
        // views below.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is cleared before its fields, so the cleared state is recorded even if a
        // later step throws.
        this.target = null;

        target.destinationInput = null;
        target.routeSelectorLabel = null;
        target.routesSelector = null;
        target.deliveredButton = null;
        target.deliveryInfoContainer = null;
        target.deliveryInfo = null;
        target.deliveryCard = null;
        target.status = null;
        target.timestamp = null;
        target.addressAndCode = null;
        target.route = null;
        target.comment = null;

        ((TextView) destinationInputView).setOnEditorActionListener(null);
        destinationInputView = null;
        ((AdapterView<?>) routesSelectorView).setOnItemSelectedListener(null);
        routesSelectorView = null;
        deliveredButtonView.setOnClickListener(null);
        deliveredButtonView = null;
        editButtonView.setOnClickListener(null);
        editButtonView = null;

    }
}
