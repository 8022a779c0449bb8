/*
 * Robolectric tests that drive MainActivity, DeliveryEditActivity, DeliveryListActivity and
 * CommentActivity through their views, then check both the local store and what the backend
 * recorded. deliver records one delivery from the main screen. editAndReturn plays an edit screen
 * that an activity started for a result, and hands that result back. lastPosted reads the newest
 * recorded post of one kind. Every step that posts work idles the main looper and runs the started
 * services before anything is asserted, so recorded posts and updated views are in place.
 */
package com.norvolin.delivery.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norvolin.delivery.Flows;
import com.norvolin.delivery.R;
import com.norvolin.delivery.Services;
import com.norvolin.delivery.TestApplication;
import com.norvolin.delivery.application.DeliveryTrackingApplicationHandler;
import com.norvolin.delivery.models.DeliveryData;
import com.norvolin.delivery.ui.presenters.MainPresenterImpl;
import com.norvolin.delivery.utils.database.DeliveryDataDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * TestApplication supplies the backend whose recorded posts lastPosted reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class CommentEditAndListTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clicking the positive button of the dialog that follows the done action records the delivery
     * as delivered, as MainScreenTest shows. A code with no destination gives a toast instead, so
     * getLatestDialog would then return an older dialog.
     */
    private void deliver(MainActivity main, String code) throws Exception {
        TextView input = main.findViewById(R.id.destination_input);
        input.setText(code);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Runs the services the activity started, so the post is recorded before the caller reads
        // it.
        Services.runStarted(app);
    }

    /** Opens the edit screen that the activity started, marks it not delivered with a comment and returns its result. */
    private void editAndReturn(ShadowActivity from, String comment) {
        // Returns null when nothing was started for a result, so the caller must first click
        // whatever opens the edit screen.
        ShadowActivity.IntentForResult started = from.getNextStartedActivityForResult();
        DeliveryEditActivity edit = Robolectric.buildActivity(DeliveryEditActivity.class, started.intent).setup().get();
        ((RadioGroup) edit.findViewById(R.id.edit_status)).check(R.id.edit_status_not_delivered);
        ((TextView) edit.findViewById(R.id.edit_comment)).setText(comment);
        edit.findViewById(R.id.edit_save_button).performClick();
        // Robolectric does not return results by itself, so the edit screen's code and intent are
        // handed back to the launching activity as Android would.
        from.receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JsonObject lastPosted(String kind) {
        List<JsonElement> posted = TestApplication.backend.getRecorded(kind);
        // With two posts recorded this reads index 1; with none it throws, because the index
        // becomes -1.
        return posted.get(posted.size() - 1).getAsJsonObject();
    }

    @Test
    public void editsFromTheCardAndTheListAreStoredAndSent() throws Exception {
        // Logs in with PIN 1234 and starts the route at list position 1, which the list check
        // below expects to be Keskusta.
        MainActivity main = Flows.startRoutes(app, "1234", 1);
        deliver(main, "A101");
        deliver(main, "A102");
        // The card now shows A102, so this is the backend id of the delivery that the card edit
        // changes.
        int backendId = lastPosted("deliveries").get("id").getAsInt();

        main.findViewById(R.id.edit_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        editAndReturn(shadowOf(main), "Portti lukossa");
        Services.runStarted(app);
        // The same id is expected back, so the edit must update the delivery rather than add a new
        // one.
        assertEquals(backendId, lastPosted("deliveries").get("id").getAsInt());
        // editAndReturn always checks the not-delivered button, so this status must follow the
        // edit.
        assertEquals(DeliveryData.NOT_DELIVERED, lastPosted("deliveries").get("status").getAsInt());
        assertEquals("Portti lukossa", ((TextView) main.findViewById(R.id.comment)).getText().toString());

        shadowOf(main).clickMenuItem(R.id.action_delivered_list);
        DeliveryListActivity list = Robolectric.buildActivity(DeliveryListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView rows = list.findViewById(R.id.delivery_list);
        int stored = DeliveryDataDAO.getInstance(app).fetchRows().size();
        // One list row is expected for each stored delivery row.
        assertEquals(stored, rows.getAdapter().getCount());
        assertTrue(rows.getAdapter().getItem(0).toString().contains("Keskusta"));

        DeliveryData first = DeliveryDataDAO.getInstance(app).fetchRows().get(0);
        // The view passed is null, so the item listener must work from the position alone;
        // position 0 is expected to match fetchRows().get(0).
        rows.performItemClick(null, 0, 0);
        editAndReturn(shadowOf(list), "Jätetty naapurille");
        Services.runStarted(app);
        assertEquals("Jätetty naapurille", DeliveryDataDAO.getInstance(app).get(first.getId()).getComment());
        assertEquals("Jätetty naapurille", lastPosted("deliveries").get("comment").getAsString());
        // The guid ties the resent post to the stored row that was edited from the list.
        assertEquals(first.getGuid(), lastPosted("deliveries").get("guid").getAsString());
    }

    @Test
    public void routeCommentIsSentAndAnEmptyOneRefused() throws Exception {
        MainActivity main = Flows.startRoutes(app, "1234", 0);
        shadowOf(main).clickMenuItem(R.id.action_route_comment);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The request code is what routes the returned result to comment handling in the
        // presenter.
        assertEquals(MainPresenterImpl.ROUTE_COMMENT, started.requestCode);
        CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, started.intent).setup().get();

        comment.findViewById(R.id.comment_send_button).performClick();
        assertEquals(app.getString(R.string.comment_empty), ShadowToast.getTextOfLatestToast());
        // An empty comment must keep the screen open and show a toast, not finish with a result.
        assertTrue(!comment.isFinishing());

        ((TextView) comment.findViewById(R.id.comment_text)).setText("Myöhässä lumen takia");
        comment.findViewById(R.id.comment_send_button).performClick();
        shadowOf(main).receiveResult(started.intent, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
        Services.runStarted(app);
        JsonObject sent = lastPosted("comments");
        assertEquals("Myöhässä lumen takia", sent.get("comment").getAsString());
        // The comment is expected to carry the event of the current route.
        assertEquals(DeliveryTrackingApplicationHandler.getInstance().getCurrentRoute().getEventId(), sent.get("eventId").getAsInt());
    }
}
