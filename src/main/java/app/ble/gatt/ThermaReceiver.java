/*
 * Receives the registry's broadcast intents and calls the matching method on the DeviceCallbacks
 * it was built with. Scan-complete and device-deleted broadcasts are passed on from their extras
 * alone. Every other action first resolves the id and type to a device through the registry, and
 * is dropped when no device is found. When the intent carries no timestamp, the time of receipt is
 * used. The tag only labels the receiver in toString.
 */
package app.ble.gatt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns the registry's broadcasts into calls of one set of DeviceCallbacks.
 */
class ThermaReceiver extends BroadcastReceiver {
    private final DeviceRegistry registry;
    private final DeviceRegistry.DeviceCallbacks callbacks;
    private final String tag;

    ThermaReceiver(DeviceRegistry registry, DeviceRegistry.DeviceCallbacks callbacks, String tag) {
        this.registry = registry;
        this.callbacks = callbacks;
        this.tag = tag;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String id = intent.getStringExtra(ThermaBroadcasts.EXTRA_ID);
        int type = intent.getIntExtra(ThermaBroadcasts.EXTRA_TYPE, 0);
        long timestamp = intent.getLongExtra(ThermaBroadcasts.EXTRA_TIMESTAMP, System.currentTimeMillis());
        // Handled before the device lookup, because these callbacks take ids or counts rather than
        // a device.
        if (ThermaBroadcasts.ACTION_SCAN_COMPLETE.equals(action)) {
            callbacks.onScanComplete(intent.getIntExtra(ThermaBroadcasts.EXTRA_VALUE, 0),
                    intent.getIntExtra(ThermaBroadcasts.EXTRA_DATA, 0));
            return;
        }
        if (ThermaBroadcasts.ACTION_DEVICE_DELETED.equals(action)) {
            callbacks.onDeviceDeleted(id, type);
            return;
        }
        // A missing id or an unknown device ends handling silently, so no callback runs for it.
        ThermalDevice device = id == null ? null : registry.findDevice(id, type);
        if (device == null) {
            return;
        }
        switch (action) {
            case ThermaBroadcasts.ACTION_NEW_DEVICE:
                callbacks.onNewDevice(device, timestamp);
                break;
            case ThermaBroadcasts.ACTION_CONNECTION_CHANGED:
                callbacks.onDeviceConnectionStateChanged(device,
                        ThermalDevice.ConnectionState.values()[intent.getIntExtra(ThermaBroadcasts.EXTRA_VALUE, 0)], timestamp);
                break;
            case ThermaBroadcasts.ACTION_READY:
                callbacks.onDeviceReady(device, timestamp);
                break;
            case ThermaBroadcasts.ACTION_DEVICE_UPDATED:
                callbacks.onDeviceUpdated(device, timestamp);
                break;
            case ThermaBroadcasts.ACTION_BATTERY:
                callbacks.onBatteryLevelReceived(device, intent.getIntExtra(ThermaBroadcasts.EXTRA_VALUE, 0), timestamp);
                break;
            case ThermaBroadcasts.ACTION_RSSI:
                callbacks.onRssiUpdated(device, intent.getIntExtra(ThermaBroadcasts.EXTRA_VALUE, 0), timestamp);
                break;
            case ThermaBroadcasts.ACTION_NOTIFICATION:
                // Here EXTRA_DATA is read as a byte array, whereas the scan-complete branch reads
                // the same key as an int.
                callbacks.onDeviceNotificationReceived(device, intent.getIntExtra(ThermaBroadcasts.EXTRA_VALUE, 0),
                        intent.getByteArrayExtra(ThermaBroadcasts.EXTRA_DATA), timestamp);
                break;
            case ThermaBroadcasts.ACTION_DEVICE_MESSAGE:
                callbacks.onDeviceMessage(device, intent.getStringExtra(ThermaBroadcasts.EXTRA_MESSAGE), timestamp);
                break;
            case ThermaBroadcasts.ACTION_REFRESH_COMPLETE:
                callbacks.onRefreshComplete(device, intent.getBooleanExtra(ThermaBroadcasts.EXTRA_VALUE, false), timestamp);
                break;
            case ThermaBroadcasts.ACTION_UNEXPECTED_DISCONNECTION:
                // As with the connection state, EXTRA_CAUSE is an ordinal into DisconnectCause,
                // and it defaults to the first cause.
                callbacks.onUnexpectedDeviceDisconnection(device, intent.getStringExtra(ThermaBroadcasts.EXTRA_MESSAGE),
                        DeviceRegistry.DisconnectReason.DisconnectCause.values()[intent.getIntExtra(ThermaBroadcasts.EXTRA_CAUSE, 0)],
                        timestamp);
                break;
            default:
                break;
        }
    }

    @Override
    public String toString() {
        return "ThermaReceiver{" + tag + "}";
    }
}
