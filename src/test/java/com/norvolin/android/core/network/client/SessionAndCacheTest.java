/*
 * Tests NorvolinRestClient's login handling and the ResponseHelper cache against the backend that
 * TestApplication starts. The login test writes a wrong password into the default preferences.
 * restoreClient puts the backend's password back and constructs a NorvolinRestClient again, so
 * later tests run with the restored settings.
 */
package com.norvolin.android.core.network.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.norvolin.android.core.helpers.network.settings.NetworkSettingsHelper;
import com.norvolin.android.core.helpers.response.ResponseHelper;
import com.norvolin.android.core.helpers.response.ResponseHelperFactory;
import com.norvolin.delivery.TestApplication;
import com.norvolin.delivery.constants.FetchType;
import com.norvolin.delivery.models.Route;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class SessionAndCacheTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void restoreClient() {
        // commit writes synchronously, so the new client built next reads the restored password.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(NetworkSettingsHelper.KEY_PASSWORD, TestApplication.backend.getPassword()).commit();
        new NorvolinRestClient();
    }

    @Test
    public void aCallWithoutSessionLogsInFirstAndAFailedLoginIsForbidden() throws Exception {
        // A new client has no session: its first call is redirected, logs in and is sent again.
        assertEquals(2, new NorvolinRestClient().getBaseService().getUsers().execute().body().size());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(NetworkSettingsHelper.KEY_PASSWORD, "wrong").commit();
        // With the wrong password the login fails, and the call reports 403 instead of throwing.
        assertEquals(403, new NorvolinRestClient().getBaseService().getUsers().execute().code());
    }

    @Test
    public void theCacheReplacesWhatAKeyHeldAndSurvivesARestart() {
        ResponseHelper cache = ResponseHelperFactory.getResponseHelper(app);
        HashMap<String, Object> first = new HashMap<>();
        first.put("1", new Route(1, "Etelä"));
        first.put("2", new Route(2, "Pohjoinen"));
        // Both calls use the ROUTES key, so the second write tests replacement rather than
        // merging.
        cache.persistMap(first, FetchType.ROUTES);
        HashMap<String, Object> second = new HashMap<>();
        second.put("3", new Route(3, "Satama"));
        cache.persistMap(second, FetchType.ROUTES);

        // The list is read through a helper obtained again from the factory, not through the
        // instance that wrote it.
        List<Route> routes = ResponseHelperFactory.getResponseHelper(app).getList(FetchType.ROUTES, Route.class);
        // Only route 3 remains: routes 1 and 2 from the first map are gone. The comparison relies
        // on Route's equals.
        assertEquals(List.of(new Route(3, "Satama")), routes);
        cache.deleteByKey(FetchType.ROUTES);
        // After deleteByKey an absent key yields an empty list, not null.
        assertTrue(cache.getList(FetchType.ROUTES, Route.class).isEmpty());
    }
}
