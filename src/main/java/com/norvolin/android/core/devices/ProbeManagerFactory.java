/*
 * Hands out one shared ProbeManager, created on the first call from the device registry and the
 * application context's device preferences.
 */
package com.norvolin.android.core.devices;

import android.content.Context;

import com.norvolin.android.core.BaseApplication;

import app.ble.gatt.DeviceRegistry;

public final class ProbeManagerFactory {
    private static ProbeManager probeManager;

    private ProbeManagerFactory() {
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. Later calls ignore the
     * context they pass.
     */
    public static synchronized ProbeManager getProbeManager(Context context) {
        if (probeManager == null) {
            probeManager = new ProbeManagerImpl(DeviceRegistry.getInstance(context),
                    context.getApplicationContext().getSharedPreferences(BaseApplication.DEVICE_PREFERENCES, Context.MODE_PRIVATE));
        }
        return probeManager;
    }
}
