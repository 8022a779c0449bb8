package com.norvolin.delivery;

import android.preference.PreferenceManager;

import com.norvolin.android.core.helpers.network.settings.NetworkSettingsHelper;

import backend.BackendStandIn;

/**
 * The application with its settings pointed at one backend stand-in, started on a free port for
 * the whole test run before the REST client is built.
 */
public class TestApplication extends DeliveryTrackingApplication {
    public static BackendStandIn backend;

    @Override
    public void onCreate() {
        try {
            if (backend == null) {
                backend = new BackendStandIn("stubs/backend/backend-data.json", 0);
                backend.start();
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(NetworkSettingsHelper.KEY_BASE_URL, backend.getBaseUrl())
                .putString(NetworkSettingsHelper.KEY_USERNAME, backend.getUsername())
                .putString(NetworkSettingsHelper.KEY_PASSWORD, backend.getPassword())
                .commit();
        super.onCreate();
    }
}
