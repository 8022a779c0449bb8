/*
 * Defines the action and extra names for events the library broadcasts inside its own process with
 * LocalBroadcastManager. deviceEvent builds an intent carrying a device's id, type and a
 * timestamp, and send hands any intent to the local manager. register subscribes a ThermaReceiver
 * to every action through one shared filter, and unregister undoes that.
 */
package app.ble.gatt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Entity defining broadcast intents sent within library
 */

class ThermaBroadcasts {
    static final String ACTION_NEW_DEVICE = "uk.co.etiltd.thermalib.dnew";
    static final String ACTION_DEVICE_DELETED = "uk.co.etiltd.thermalib.ddel";
    static final String ACTION_SCAN_COMPLETE = "uk.co.etiltd.thermalib.dscncmplt";
    static final String ACTION_CONNECTION_CHANGED = "uk.co.etiltd.thermalib.dcnxchng";
    static final String ACTION_DEVICE_MESSAGE = "uk.co.etiltd.thermalib.dmsg";
    static final String ACTION_DEVICE_UPDATED = "uk.co.etiltd.thermalib.dupd";
    static final String ACTION_REFRESH_COMPLETE = "uk.co.etiltd.thermalib.drfrcmplt";
    static final String ACTION_NOTIFICATION = "uk.co.etiltd.thermalib.dnot";
    static final String ACTION_RSSI = "uk.co.etiltd.thermalib.drssi";
    static final String ACTION_BATTERY = "uk.co.etiltd.thermalib.dbat";
    static final String ACTION_READY = "uk.co.etiltd.thermalib.drdy";
    static final String ACTION_UNEXPECTED_DISCONNECTION = "uk.co.etiltd.thermalib.unxdscn";
    static final String EXTRA_ID = "id";
    static final String EXTRA_TYPE = "type";
    static final String EXTRA_TIMESTAMP = "timestamp";
    static final String EXTRA_VALUE = "value";
    static final String EXTRA_DATA = "data";
    static final String EXTRA_MESSAGE = "message";
    static final String EXTRA_CAUSE = "cause";

    /**
     * Built once in the static block and shared by every register call. Besides the twelve named
     * actions it holds six literal ones, so a registered receiver also gets those.
     */
    private static IntentFilter intentFilter;
    static {
        intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_NEW_DEVICE);
        intentFilter.addAction(ACTION_DEVICE_DELETED);
        intentFilter.addAction(ACTION_SCAN_COMPLETE);
        intentFilter.addAction(ACTION_CONNECTION_CHANGED);
        intentFilter.addAction(ACTION_DEVICE_MESSAGE);
        intentFilter.addAction(ACTION_DEVICE_UPDATED);
        intentFilter.addAction(ACTION_REFRESH_COMPLETE);
        intentFilter.addAction(ACTION_NOTIFICATION);
        intentFilter.addAction(ACTION_RSSI);
        intentFilter.addAction(ACTION_BATTERY);
        intentFilter.addAction(ACTION_READY);
        intentFilter.addAction(ACTION_UNEXPECTED_DISCONNECTION);
        intentFilter.addAction("uk.co.etiltd.thermalib.svrqcmpl");
        intentFilter.addAction("uk.co.etiltd.thermalib.dvrqaccmpl");
        intentFilter.addAction("uk.co.etiltd.thermalib.dvrvaccmpl");
        intentFilter.addAction("uk.co.etiltd.thermalib.remotesc");
        intentFilter.addAction("uk.co.etiltd.thermalib.cacheup");
        intentFilter.addAction("uk.co.etiltd.thermalib.cachefull");
    }

    static void register(Context context, ThermaReceiver thermaReceiver) {
        // The receiver hears only broadcasts sent through the same local manager, as send does,
        // and never system-wide ones.
        LocalBroadcastManager
                .getInstance(context)
                .registerReceiver(thermaReceiver, intentFilter);
    }

    /**
     * An event of a device, naming it by its address and type.
     */
    static Intent deviceEvent(String action, ThermalDevice device, long timestamp) {
        // The id extra is filled from getModel, not getName, so receivers reading EXTRA_ID get the
        // model value.
        return new Intent(action)
                .putExtra(EXTRA_ID, device.getModel())
                .putExtra(EXTRA_TYPE, device.getDeviceType())
                .putExtra(EXTRA_TIMESTAMP, timestamp);
    }

    static void send(Context context, Intent intent) {
        // sendBroadcast queues the intent and returns; receivers run later on the main thread, not
        // inside this call.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    static void unregister(Context context, Object o) {
        // Any argument that is not a BroadcastReceiver, including null, is ignored without error.
        if(o instanceof BroadcastReceiver) {
            LocalBroadcastManager
                    .getInstance(context)
                    .unregisterReceiver((BroadcastReceiver)o);
        }
    }
}
