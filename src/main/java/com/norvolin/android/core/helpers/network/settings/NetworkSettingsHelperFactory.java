/*
 * Gives a new NetworkSettingsHelper on each call, built on the context that BaseApplication holds.
 */
package com.norvolin.android.core.helpers.network.settings;

import com.norvolin.android.core.BaseApplication;

public final class NetworkSettingsHelperFactory {
    private NetworkSettingsHelperFactory() {
    }

    public static NetworkSettingsHelper getNetworkSettingsHelper() {
        return new NetworkSettingsHelper(BaseApplication.getContext());
    }
}
