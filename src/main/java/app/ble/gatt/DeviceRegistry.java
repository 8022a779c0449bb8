/*
 * The library's single entry point. getInstance makes the one registry, which creates a
 * DeviceManager per device type on first use and listens to each. Type 2 gets the cloud adapter
 * and every other type a BleDeviceManager. Manager events and device removals become
 * ThermaBroadcasts intents. registerCallbacks wraps a caller's DeviceCallbacks in a ThermaReceiver
 * that receives those intents.
 */
package app.ble.gatt;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The registry of thermometers: one DeviceManager per device type (1 Bluetooth LE, 2 cloud). Its
 * events go out as ThermaBroadcasts and reach the DeviceCallbacks registered here.
 */
public class DeviceRegistry implements DeviceManager.DeviceListener {
    /**
     * Turns on the library's diagnostic log.
     */
    static boolean verbose = false;

    /**
     * Set once by getInstance and never cleared; getContext reads it, so getContext needs
     * getInstance to have run first.
     */
    private static DeviceRegistry instance;

    private final Context context;
    /**
     * Keyed by device type and filled only by getManager, so getDevices and stopScan cover only
     * the types used so far.
     */
    private final SparseArray<DeviceManager> managers = new SparseArray<>();

    public enum ScanResult {
        SUCCESS,
        FAILURE_UNSPECIFIED,
        FAILURE_ALREADY_SCANNING
    }

    /**
     * Holds the causes of a disconnection that the device did not ask for.
     */
    public interface DisconnectReason {
        enum DisconnectCause {
            UNKNOWN,
            SHUTDOWN,
            NO_BLUETOOTH,
            NO_INTERNET,
            UNEXPECTED
        }
    }

    /**
     * The registry's events. Each method does nothing unless overridden.
     */
    public interface DeviceCallbacks extends DisconnectReason {
        default void onNewDevice(ThermalDevice device, long timestamp) {
        }

        default void onDeviceDeleted(String address, int deviceType) {
        }

        /**
         * @param reason     the ScanResult's ordinal
         * @param numDevices how many devices the scan found
         */
        default void onScanComplete(int reason, int numDevices) {
        }

        default void onDeviceConnectionStateChanged(ThermalDevice device, ThermalDevice.ConnectionState state, long timestamp) {
        }

        default void onDeviceReady(ThermalDevice device, long timestamp) {
        }

        default void onDeviceUpdated(ThermalDevice device, long timestamp) {
        }

        default void onBatteryLevelReceived(ThermalDevice device, int level, long timestamp) {
        }

        default void onRssiUpdated(ThermalDevice device, int rssi, long timestamp) {
        }

        default void onDeviceNotificationReceived(ThermalDevice device, int notificationType, byte[] data, long timestamp) {
        }

        default void onDeviceMessage(ThermalDevice device, String message, long timestamp) {
        }

        default void onRefreshComplete(ThermalDevice device, boolean success, long timestamp) {
        }

        default void onUnexpectedDeviceDisconnection(ThermalDevice device, long timestamp) {
        }

        default void onUnexpectedDeviceDisconnection(ThermalDevice device, String message, DisconnectCause cause, long timestamp) {
            // The detailed overload forwards to the short one, so a callback that overrides only
            // the short form still hears of each unexpected disconnection.
            onUnexpectedDeviceDisconnection(device, timestamp);
        }
    }

    private DeviceRegistry(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DeviceRegistry getInstance(Context context) {
        // Synchronized, so concurrent first calls create one registry; the context of every later
        // call is ignored.
        if (instance == null) {
            instance = new DeviceRegistry(context);
        }
        return instance;
    }

    /**
     * The application context of the registry, for the library's settings.
     */
    static Context getContext() {
        return instance.context;
    }

    private synchronized DeviceManager getManager(int deviceType) {
        DeviceManager manager = managers.get(deviceType);
        if (manager == null) {
            // Only type 2 takes the shared CloudAdapter; every other number, not just 1, gets a
            // new BleDeviceManager.
            manager = deviceType == 2 ? CloudAdapter.getInstance(context, this) : new BleDeviceManager(context, this);
            managers.put(deviceType, manager);
        }
        return manager;
    }

    public List<ThermalDevice> getDevices() {
        List<ThermalDevice> devices = new ArrayList<>();
        for (int i = 0; i < managers.size(); i++) {
            devices.addAll(managers.valueAt(i).getDevices());
        }
        return devices;
    }

    public ThermalDevice findDevice(String id, int deviceType) {
        for (ThermalDevice device : getManager(deviceType).getDevices()) {
            // Matches the exact address string, including its case, and casts each device to
            // BaseDevice to read it.
            if (((BaseDevice) device).getAddress().equals(id)) {
                return device;
            }
        }
        return null;
    }

    public void removeDevice(ThermalDevice device) {
        // ACTION_DEVICE_DELETED is sent only when the manager actually held the device, so
        // removing it twice sends one event.
        if (getManager(device.getDeviceType()).removeDevice(device)) {
            ThermaBroadcasts.send(context, ThermaBroadcasts.deviceEvent(ThermaBroadcasts.ACTION_DEVICE_DELETED, device, System.currentTimeMillis()));
        }
    }

    /**
     * Registers callbacks for the registry's events.
     *
     * @return the handle that deregisterCallbacks takes
     */
    public Object registerCallbacks(DeviceCallbacks callbacks, String tag) {
        // The receiver itself is the handle, so deregisterCallbacks must be given this same
        // object.
        ThermaReceiver receiver = new ThermaReceiver(this, callbacks, tag);
        ThermaBroadcasts.register(context, receiver);
        return receiver;
    }

    public void deregisterCallbacks(Object handle) {
        ThermaBroadcasts.unregister(context, handle);
    }

    /**
     * Scans for devices of a type for the given time.
     */
    public void startScan(int deviceType, int seconds) {
        // getManager creates the manager on the type's first use, so a scan can be the call that
        // brings a type into the registry.
        getManager(deviceType).startScan(seconds);
    }

    public void stopScan() {
        // Asks every manager made so far to stop; the base DeviceManager.stopScan does nothing, so
        // only managers that override it react.
        for (int i = 0; i < managers.size(); i++) {
            managers.valueAt(i).stopScan();
        }
    }

    @Override
    public void onNewDevice(DeviceManager manager, ThermalDevice device) {
        ThermaBroadcasts.send(context, ThermaBroadcasts.deviceEvent(ThermaBroadcasts.ACTION_NEW_DEVICE, device, System.currentTimeMillis()));
    }

    @Override
    public void onDeviceChanged(DeviceManager manager, ThermalDevice device) {
        ThermaBroadcasts.send(context, ThermaBroadcasts.deviceEvent(ThermaBroadcasts.ACTION_DEVICE_UPDATED, device, System.currentTimeMillis()));
    }

    @Override
    public void onScanComplete(DeviceManager manager, ScanResult result, int deviceCount) {
        // This intent is built directly, not as a device event: it carries the manager's type, the
        // result's ordinal and the number of devices found in this scan.
        ThermaBroadcasts.send(context, new Intent(ThermaBroadcasts.ACTION_SCAN_COMPLETE)
                .putExtra(ThermaBroadcasts.EXTRA_TYPE, manager.getDeviceType())
                .putExtra(ThermaBroadcasts.EXTRA_VALUE, result.ordinal())
                .putExtra(ThermaBroadcasts.EXTRA_DATA, deviceCount));
    }
}
