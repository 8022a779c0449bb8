package app.ble.gatt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Entity defining broadcast intents sent within library
 */

class ThermaBroadcasts {

    /**
     * Built once at class load, so every receiver registered through register() listens to this
     * same full set of actions.
     */
    private static IntentFilter intentFilter;
    static {
        intentFilter = new IntentFilter();
        intentFilter.addAction("uk.co.etiltd.thermalib.dnew");
        intentFilter.addAction("uk.co.etiltd.thermalib.ddel");
        intentFilter.addAction("uk.co.etiltd.thermalib.dscncmplt");
        intentFilter.addAction("uk.co.etiltd.thermalib.dcnxchng");
        intentFilter.addAction("uk.co.etiltd.thermalib.dmsg");
        intentFilter.addAction("uk.co.etiltd.thermalib.dupd");
        intentFilter.addAction("uk.co.etiltd.thermalib.drfrcmplt");
        intentFilter.addAction("uk.co.etiltd.thermalib.dnot");
        intentFilter.addAction("uk.co.etiltd.thermalib.drssi");
        intentFilter.addAction("uk.co.etiltd.thermalib.dbat");
        intentFilter.addAction("uk.co.etiltd.thermalib.drdy");
        intentFilter.addAction("uk.co.etiltd.thermalib.unxdscn");
        intentFilter.addAction("uk.co.etiltd.thermalib.svrqcmpl");
        intentFilter.addAction("uk.co.etiltd.thermalib.dvrqaccmpl");
        intentFilter.addAction("uk.co.etiltd.thermalib.dvrvaccmpl");
        intentFilter.addAction("uk.co.etiltd.thermalib.remotesc");
        intentFilter.addAction("uk.co.etiltd.thermalib.cacheup");
        intentFilter.addAction("uk.co.etiltd.thermalib.cachefull");
    }

    /**
     * Registers with the process-local LocalBroadcastManager, so the receiver only sees broadcasts
     * sent through that manager inside this app, not system-wide ones.
     */
    static void register(Context context, ThermaReceiver thermaReceiver) {
        LocalBroadcastManager
                .getInstance(context)
                .registerReceiver(thermaReceiver, intentFilter);
    }

    /**
     * Accepts any object; anything that is not a BroadcastReceiver, including null, is ignored
     * without error.
     */
    static void unregister(Context context, Object o) {
        if(o instanceof BroadcastReceiver) {
            LocalBroadcastManager
                    .getInstance(context)
                    .unregisterReceiver((BroadcastReceiver)o);
        }
    }
}
