/*
 * Tests the push and fetch IntentServices against TestApplication.backend, whose getRecorded lists
 * the requests it received of each kind. Requests are queued through
 * DeliveryTrackingRequestBuilder into the RequestQueueDAO table. The push service is started
 * either by its alarm or directly, and Services.runStarted runs it. Results reach the
 * ResultReceiver, which records each code and bundle. Counts are read before and compared after,
 * because the backend is created only once and keeps what earlier tests sent.
 */
package com.norvolin.delivery.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.norvolin.android.core.helpers.response.ResponseHelper;
import com.norvolin.android.core.helpers.response.ResponseHelperFactory;
import com.norvolin.android.core.models.AndroidDevice;
import com.norvolin.android.core.network.RestRequest;
import com.norvolin.android.core.network.services.BaseService;
import com.norvolin.android.core.utils.database.RequestQueueDAO;
import com.norvolin.delivery.R;
import com.norvolin.delivery.Services;
import com.norvolin.delivery.TestApplication;
import com.norvolin.delivery.application.DeliveryTrackingApplicationHandler;
import com.norvolin.delivery.application.DeliveryTrackingRequestBuilder;
import com.norvolin.delivery.constants.FetchType;
import com.norvolin.delivery.models.DefaultComment;
import com.norvolin.delivery.models.DeliveryData;
import com.norvolin.delivery.models.Destination;
import com.norvolin.delivery.models.EventComment;
import com.norvolin.delivery.models.EventData;
import com.norvolin.delivery.models.MobileUser;
import com.norvolin.delivery.models.Route;
import com.norvolin.delivery.network.DeliveryTrackingService;
import com.norvolin.delivery.utils.database.DeliveryDataDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class PushAndFetchServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DeliveryTrackingRequestBuilder requestBuilder = DeliveryTrackingRequestBuilder.getInstance(app);
    private final RequestQueueDAO queue = new RequestQueueDAO(app);
    private final List<Integer> codes = new ArrayList<>();
    private final List<Bundle> bundles = new ArrayList<>();
    /**
     * With a null handler, ResultReceiver calls onReceiveResult directly on the sending thread, so
     * codes are filled while runStarted is still running.
     */
    private final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            codes.add(resultCode);
            bundles.add(resultData);
        }
    };

    private int recorded(String kind) {
        return TestApplication.backend.getRecorded(kind).size();
    }

    /**
     * The receiver extra is the only extra, so the service pushes whatever is queued.
     */
    private void push() throws Exception {
        app.startService(new Intent(app, DeliveryTrackingPushService.class).putExtra("receiver", receiver));
        Services.runStarted(app);
    }

    @Test
    public void theAlarmPushesEveryKindOfQueuedRequest() throws Exception {
        // These baselines turn the later checks into checks on what this test sent.
        int devices = recorded("devices"), routeFinishes = recorded("routeFinishes"), comments = recorded("comments"),
                eventFinishes = recorded("eventFinishes"), deliveries = recorded("deliveries");
        requestBuilder.saveDeviceInfo(new AndroidDevice(), BaseService.POST_DEVICE);
        // A newer device info replaces the one waiting: one is sent.
        requestBuilder.saveDeviceInfo(new AndroidDevice(), BaseService.POST_DEVICE);
        EventData routeFinish = new EventData();
        routeFinish.setEventId(500);
        routeFinish.setTimestamp("2026-12-17T08:00:00");
        requestBuilder.saveData(routeFinish, DeliveryTrackingService.POST_ROUTE_FINISHED);
        EventComment comment = new EventComment("Tie suljettu");
        comment.setEventId(1);
        requestBuilder.saveData(comment, DeliveryTrackingService.POST_EVENT_COMMENT);
        EventData eventFinish = new EventData();
        eventFinish.setEventId(1);
        eventFinish.setTimestamp("2026-12-17T09:00:00");
        requestBuilder.saveData(eventFinish, DeliveryTrackingService.POST_EVENT_FINISHED);
        // addRow gives the rows local ids; the backend ids are checked after the push.
        DeliveryData added = DeliveryDataDAO.getInstance(app).addRow(new DeliveryData());
        requestBuilder.saveData(added, DeliveryTrackingService.POST_DELIVERIES);
        DeliveryData updated = DeliveryDataDAO.getInstance(app).addRow(new DeliveryData());
        requestBuilder.saveData(updated, DeliveryTrackingService.UPDATE_DELIVERIES);

        // The application's 15-minute alarm starts the push service.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The next scheduled alarm is the one set by the application; 15 * 60 * 1000 is 900,000
        // ms.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(15 * 60 * 1000, alarm.getIntervalMs());
        // Sending the alarm's PendingIntent only starts the service; runStarted is what runs it.
        alarm.operation.send();
        Services.runStarted(app);

        // Every request that succeeds is removed from the queue.
        assertTrue(queue.findAll().isEmpty());
        assertEquals(devices + 1, recorded("devices"));
        assertEquals(routeFinishes + 1, recorded("routeFinishes"));
        assertEquals(comments + 1, recorded("comments"));
        assertEquals(eventFinishes + 1, recorded("eventFinishes"));
        // The new and the updated delivery both count under "deliveries", hence plus two.
        assertEquals(deliveries + 2, recorded("deliveries"));
        assertTrue(DeliveryDataDAO.getInstance(app).get(added.getId()).getBackendId() > 0);
        // Both rows have taken a backend id from the responses.
        assertTrue(DeliveryDataDAO.getInstance(app).get(updated.getId()).getBackendId() > 0);
    }

    @Test
    public void aFailedRequestStaysQueuedAndOfflineNothingIsRead() throws Exception {
        EventData unknown = new EventData();
        requestBuilder.saveData(unknown, "rest/v1/mobile/delivery/unknown");
        // A body that does not parse fails alone: the requests after it are still sent.
        queue.insert(new RestRequest("broken", "POST", "", DeliveryTrackingService.POST_EVENT_FINISHED, "{\"eventId\":"));
        EventData comment = new EventComment("Ovi lukossa");
        requestBuilder.saveData(comment, DeliveryTrackingService.POST_EVENT_COMMENT);
        int comments = recorded("comments");
        push();
        // A whole push reports one code, here a temporary error, even though some requests went
        // through.
        assertEquals(List.of(DeliveryTrackingPushService.RESULT_ERROR_TEMPORARY), codes);
        assertEquals(comments + 1, recorded("comments"));
        // The unknown path and the broken body stay queued, in queue order, while the comment is
        // removed.
        assertEquals(2, queue.findAll().size());
        assertEquals(unknown.getGuid(), queue.findAll().get(0).getId());

        // Clearing the active network and both network types leaves the device with no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        requestBuilder.saveData(new EventData(), DeliveryTrackingService.POST_EVENT_FINISHED);
        int eventFinishes = recorded("eventFinishes");
        push();
        assertEquals(List.of(DeliveryTrackingPushService.RESULT_ERROR_TEMPORARY, DeliveryTrackingPushService.RESULT_ERROR_TEMPORARY), codes);
        // Offline the backend receives nothing, and the run still reports a temporary error.
        assertEquals(eventFinishes, recorded("eventFinishes"));
        // The new request joins the two that failed, making three.
        assertEquals(3, queue.findAll().size());
        // The failed rows are deleted so no rows are left queued.
        for (RestRequest request : queue.findAll()) {
            queue.deleteById(request.getId());
        }
    }

    @Test
    public void fetchStoresEachListAndReportsProgressOrTheFailingStep() throws Exception {
        ResponseHelper cache = ResponseHelperFactory.getResponseHelper(app);
        app.startService(new Intent(app, DeliveryTrackingFetchService.class).putExtra("receiver", receiver)
                .putExtra(FetchType.MOBILE_USERS, true));
        Services.runStarted(app);
        MobileUser user = cache.getList(MobileUser.MOBILE_USER_KEY, MobileUser.class).get(0);
        // The fetches that follow run with this fetched user set as the current user.
        DeliveryTrackingApplicationHandler.getInstance().setCurrentUser(user);

        app.startService(new Intent(app, DeliveryTrackingFetchService.class).putExtra("receiver", receiver)
                .putExtra(FetchType.ROUTES, true).putExtra(FetchType.DESTINATIONS, true)
                .putExtra(FetchType.DEFAULT_COMMENTS, true));
        Services.runStarted(app);
        // The codes are 0, 1, 2 from the user fetch, then 0, 1, 1, 1, 2 from the three lists: one
        // 1 for each list, between a leading 0 and a closing 2.
        assertEquals(List.of(0, 1, 2, 0, 1, 1, 1, 2), codes);
        assertEquals(2, cache.getList(FetchType.DEFAULT_COMMENTS, DefaultComment.class).size());
        assertTrue(cache.getList(FetchType.ROUTES, Route.class).size() > 0);
        assertTrue(cache.getList(FetchType.DESTINATIONS, Destination.class).size() > 0);

        codes.clear();
        // -1 is passed as the selected route id, and the event route fetch fails on it.
        ArrayList<Integer> noSuchRoute = new ArrayList<>(List.of(-1));
        app.startService(new Intent(app, DeliveryTrackingFetchService.class).putExtra("receiver", receiver)
                .putExtra(FetchType.EVENT_ROUTES, true).putIntegerArrayListExtra("selectedRoutes", noSuchRoute));
        Services.runStarted(app);
        // The run fails after its first step: 3 takes the place of the closing 2, and the last
        // bundle carries the error text under "ERROR".
        assertEquals(List.of(0, 1, 3), codes);
        assertEquals(app.getString(R.string.selected_routes_cannot_be_set), bundles.get(bundles.size() - 1).getString("ERROR"));
    }
}
