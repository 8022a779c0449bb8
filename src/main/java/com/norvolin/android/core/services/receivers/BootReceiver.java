/*
 * Starts the application update check once the device finishes booting, using the update base URL
 * from the network settings helper; broadcasts with any other action are ignored.
 */
package com.norvolin.android.core.services.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import timber.log.Timber;

import com.norvolin.android.core.helpers.network.settings.NetworkSettingsHelperFactory;
import com.norvolin.android.core.services.ApplicationUpdateService;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("BootReceiver - BASE");
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
           ApplicationUpdateService.startActionCheckAndDownload(context, NetworkSettingsHelperFactory.getNetworkSettingsHelper().getUpdateUrl());
            Timber.d("Application version check triggered on device boot.");
        }
    }
}
