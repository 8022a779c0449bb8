/*
 * Robolectric tests of the main screen. One test records deliveries by code, by address and by
 * scanner result, switches routes with the spinner, and finishes both routes and then the event.
 * Another checks that Back asks before logging out, and that the next login starts only its own
 * routes. type fills the destination field and fires the done action. latestDialog and click then
 * work on whichever dialog appeared. lastPostedDelivery reads the newest delivery the backend
 * recorded.
 */
package com.norvolin.delivery.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norvolin.delivery.Flows;
import com.norvolin.delivery.R;
import com.norvolin.delivery.Services;
import com.norvolin.delivery.TestApplication;
import com.norvolin.delivery.application.DeliveryTrackingApplicationHandler;
import com.norvolin.delivery.constants.CustomKeyCodes;
import com.norvolin.delivery.models.DeliveryData;
import com.norvolin.delivery.utils.database.DeliveryDataDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The singleton is read for the current route and the selected routes after each step.
     */
    private final DeliveryTrackingApplicationHandler handler = DeliveryTrackingApplicationHandler.getInstance();

    private void type(MainActivity activity, String text) {
        TextView input = activity.findViewById(R.id.destination_input);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Idling lets the dialog or toast posted by the editor action appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JsonObject lastPostedDelivery() {
        List<JsonElement> deliveries = TestApplication.backend.getRecorded("deliveries");
        return deliveries.get(deliveries.size() - 1).getAsJsonObject();
    }

    @Test
    public void deliveriesAreRecordedAndRoutesFinished() throws Exception {
        // Routes at positions 0 and 2 give Etelä and Pohjoinen, so the spinner is shown with two
        // entries.
        MainActivity main = Flows.startRoutes(app, "1234", 0, 2);
        Spinner spinner = main.findViewById(R.id.route_selector);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(2, spinner.getCount());

        // Not delivered, with a default comment: stored, queued, pushed and shown on the card.
        type(main, "A101");
        // The dialog title is formed as the address followed by the code in parentheses.
        assertEquals("Kauppakatu 1 (A101)", shadowOf(latestDialog()).getTitle().toString());
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // The negative button opens a list of default comments; item 0 is expected to be the
        // comment asserted below.
        shadowOf(latestDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one piece of started work is expected for this single delivery.
        assertEquals(1, Services.runStarted(app));
        JsonObject posted = lastPostedDelivery();
        assertEquals(101, posted.get("destination").getAsInt());
        assertEquals(DeliveryData.NOT_DELIVERED, posted.get("status").getAsInt());
        assertEquals("Ei ketään kotona", posted.get("comment").getAsString());
        // The post carries the local row id under _id, and the stored row is expected to hold the
        // backend id the post got back.
        DeliveryData stored = DeliveryDataDAO.getInstance(app).get(posted.get("_id").getAsLong());
        assertEquals(posted.get("id").getAsInt(), (int) stored.getBackendId());
        assertEquals("Ei toimitettu:", ((TextView) main.findViewById(R.id.delivery_status)).getText().toString());
        assertEquals("Ei ketään kotona", ((TextView) main.findViewById(R.id.comment)).getText().toString());
        assertEquals("Etelä", ((TextView) main.findViewById(R.id.route)).getText().toString());
        Date time = Date.from(Instant.parse(stored.getTimestamp()));
        // The card shows the stored instant as short time, a space, then short date. Instant.parse
        // needs the stored timestamp in ISO-8601 instant form.
        assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(time) + " " + DateFormat.getDateInstance(DateFormat.SHORT).format(time),
                ((TextView) main.findViewById(R.id.timestamp)).getText().toString());

        // Delivered, typed by address: no comment is asked.
        type(main, "Rantatie 5");
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Services.runStarted(app);
        assertEquals(102, lastPostedDelivery().get("destination").getAsInt());
        assertEquals(DeliveryData.DELIVERED, lastPostedDelivery().get("status").getAsInt());
        assertEquals("Rantatie 5 (A102)", ((TextView) main.findViewById(R.id.address_and_code)).getText().toString());

        type(main, "X999");
        // A code matching no destination gives a toast and no dialog.
        assertEquals(app.getString(R.string.main_no_destination), ShadowToast.getTextOfLatestToast());

        // The action key starts the camera scanner, whose code selects its destination.
        main.onKeyDown(CustomKeyCodes.XCOVER3_ACTION_KEY, new KeyEvent(KeyEvent.ACTION_DOWN, CustomKeyCodes.XCOVER3_ACTION_KEY));
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AbstractDeliveryTrackingActivity.ACTION_SCAN, scan.getAction());
        // RESULT_OK with the scanned code in EXTRA_SCAN_RESULT is handled as if that code had been
        // typed, opening its dialog.
        shadowOf(main).receiveResult(scan, MainActivity.RESULT_OK,
                new Intent().putExtra(AbstractDeliveryTrackingActivity.EXTRA_SCAN_RESULT, "B103"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Koulukuja 3 (B103)", shadowOf(latestDialog()).getTitle().toString());
        // The dialog is dismissed so that it cannot be clicked by the steps that follow.
        latestDialog().dismiss();

        // Switching routes, then finishing both routes and the event.
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pohjoinen", handler.getCurrentRoute().getName());
        int pohjoinen = handler.getCurrentRoute().getId();
        // The ids are captured before each route is finished, so they can be compared with the
        // recorded finishes.
        int eventId = handler.getCurrentRoute().getEventId();
        main.findViewById(R.id.route_delivered_button).performClick();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        int etela = handler.getCurrentRoute().getId();
        main.findViewById(R.id.route_delivered_button).performClick();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Once both routes are finished, the destination field is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.destination_input).getVisibility());
        // A third press of the same button, confirmed, finishes the event.
        main.findViewById(R.id.route_delivered_button).performClick();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Services.runStarted(app);

        List<JsonElement> routeFinishes = TestApplication.backend.getRecorded("routeFinishes");
        assertEquals(pohjoinen, routeFinishes.get(routeFinishes.size() - 2).getAsJsonObject().get("id").getAsInt());
        // Finishes are recorded in the order the routes were confirmed: Pohjoinen first, then
        // Etelä.
        assertEquals(etela, routeFinishes.get(routeFinishes.size() - 1).getAsJsonObject().get("id").getAsInt());
        List<JsonElement> eventFinishes = TestApplication.backend.getRecorded("eventFinishes");
        assertEquals(eventId, eventFinishes.get(eventFinishes.size() - 1).getAsJsonObject().get("id").getAsInt());
        // Finishing the event is expected to empty the local delivery store and return to the
        // route list.
        assertTrue(DeliveryDataDAO.getInstance(app).fetchRows().isEmpty());
        assertEquals(RouteListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void backAsksBeforeLoggingOutAndTheNextLoginStartsOnlyItsRoutes() throws Exception {
        MainActivity main = Flows.startRoutes(app, "1234", 0, 2);
        main.onBackPressed();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming the Back dialog is expected to start the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Flows.startRoutes(app, "5678", 0);
        // The earlier login had two routes, so the single route here shows that the selection does
        // not carry over.
        assertEquals(1, handler.getSelectedRoutesAsList().size());
    }
}
