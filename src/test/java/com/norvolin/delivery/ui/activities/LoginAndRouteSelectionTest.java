/*
 * Robolectric tests of PIN login, the device post made at login, route selection and start, and
 * the fallback to users and route lists cached by an earlier online login. Flows.login returns the
 * LoginActivity. Its next started intent is built into a RouteListActivity, whose RecyclerView
 * Flows.routeRows returns.
 */
package com.norvolin.delivery.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norvolin.delivery.Flows;
import com.norvolin.delivery.R;
import com.norvolin.delivery.Services;
import com.norvolin.delivery.TestApplication;
import com.norvolin.delivery.application.DeliveryTrackingApplicationHandler;
import com.norvolin.delivery.models.EventRoute;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class LoginAndRouteSelectionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pinLoginThenSelectedRoutesAreStarted() throws Exception {
        LoginActivity loginActivity = Flows.login(app, "1234");
        // PIN 1234 is expected to belong to user 7, and the first recorded device post is expected
        // to carry that id and the app's package name.
        assertEquals(7, (int) DeliveryTrackingApplicationHandler.getInstance().getCurrentUser().getId());
        JsonObject device = TestApplication.backend.getRecorded("devices").get(0).getAsJsonObject();
        assertEquals(7, device.get("userId").getAsInt());
        assertEquals("com.norvolin.delivery", device.get("currentApplication").getAsString());

        Intent next = shadowOf(loginActivity).getNextStartedActivity();
        assertEquals(RouteListActivity.class.getName(), next.getComponent().getClassName());
        RouteListActivity routeList = Robolectric.buildActivity(RouteListActivity.class, next).setup().get();
        // The route list is only filled after the started services run, so rows are read after
        // this call.
        Services.runStarted(app);
        RecyclerView rows = Flows.routeRows(routeList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition gives null for a row that is not laid out, so this
            // loop relies on all three rows being bound.
            names.add(((TextView) rows.findViewHolderForAdapterPosition(i).itemView).getText().toString());
        }
        assertEquals(List.of("Etelä", "Keskusta", "Pohjoinen"), names);

        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        // A plain click and a long click are both expected to select a row; row 1 is left
        // unselected.
        rows.findViewHolderForAdapterPosition(2).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rows.findViewHolderForAdapterPosition(2).itemView.isActivated());

        shadowOf(routeList).clickMenuItem(R.id.action_start_routes);
        Services.runStarted(app);

        List<String> started = new ArrayList<>();
        for (EventRoute route : DeliveryTrackingApplicationHandler.getInstance().getSelectedRoutesAsList()) {
            started.add(route.getName());
        }
        // The started routes keep list order and leave out Keskusta, which was not selected.
        assertEquals(List.of("Etelä", "Pohjoinen"), started);
        assertEquals(MainActivity.class.getName(),
                shadowOf(routeList).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDeviceThatKeepsItsImeiFromTheAppStillLogsIn() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // As from Android 10: the phone state permission no longer opens the IMEI to the app.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        LoginActivity login = Flows.login(app, "1234");
        List<JsonElement> devices = TestApplication.backend.getRecorded("devices");
        assertEquals("", devices.get(devices.size() - 1).getAsJsonObject().get("imei").getAsString());
        assertEquals(RouteListActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyAndUnknownPinsAreRefused() throws Exception {
        LoginActivity empty = Flows.login(app, "");
        assertEquals(app.getString(R.string.login_empty_pin), ShadowToast.getTextOfLatestToast());
        // A refused PIN starts no activity, so getNextStartedActivity gives null.
        assertNull(shadowOf(empty).getNextStartedActivity());

        LoginActivity unknown = Flows.login(app, "9999");
        assertEquals(app.getString(R.string.login_unknown_pin), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(unknown).getNextStartedActivity());
    }

    @Test
    public void offlineTheCachedUsersAndListsAreUsed() throws Exception {
        // A first, online login with PIN 5678 fills the cache that the offline login reads below.
        Intent online = shadowOf(Flows.login(app, "5678")).getNextStartedActivity();
        Robolectric.buildActivity(RouteListActivity.class, online).setup();
        Services.runStarted(app);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app is expected to see itself offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Intent offline = shadowOf(Flows.login(app, "5678")).getNextStartedActivity();
        RouteListActivity routeList = Robolectric.buildActivity(RouteListActivity.class, offline).setup().get();
        // A result of 0 expects the offline route list to start no backend work.
        assertEquals(0, Services.runStarted(app));
        RecyclerView rows = Flows.routeRows(routeList);
        assertEquals("Satama", ((TextView) rows.findViewHolderForAdapterPosition(0).itemView).getText().toString());

        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(routeList).clickMenuItem(R.id.action_start_routes);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ei datayhteyttä", ShadowToast.getTextOfLatestToast());
        // Starting routes needs the backend, so offline it shows a toast and MainActivity is not
        // started.
        assertNull(shadowOf(routeList).getNextStartedActivity());
    }
}
