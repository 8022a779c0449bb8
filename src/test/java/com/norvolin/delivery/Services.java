package com.norvolin.delivery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;

/**
 * Robolectric runs no started service by itself: this runs each IntentService that the app
 * started, on the test's thread, and then the main looper for the results sent to receivers.
 */
public final class Services {
    private Services() {
    }

    @SuppressWarnings("unchecked")
    public static int runStarted(Application app) throws Exception {
        ShadowApplication shadow = shadowOf(app);
        int count = 0;
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            Class<? extends IntentService> type =
                    (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            IntentService service = Robolectric.buildService(type, intent).create().get();
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
            shadowOf(Looper.getMainLooper()).idle();
            count++;
        }
        return count;
    }
}
