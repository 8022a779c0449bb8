package app.ble.gatt;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds and keeps the devices of one type (1 Bluetooth LE, 2 cloud) and tells its listener.
 */
abstract class DeviceManager {

    interface DeviceListener {
        void onNewDevice(DeviceManager manager, ThermalDevice device);

        void onDeviceChanged(DeviceManager manager, ThermalDevice device);

        void onScanComplete(DeviceManager manager, DeviceRegistry.ScanResult result, int deviceCount);
    }

    private final Context context;
    private final int deviceType;
    private final String name;
    private final DeviceListener listener;
    private final List<ThermalDevice> devices = new CopyOnWriteArrayList<>();
    private final List<ThermalDevice> scanned = new CopyOnWriteArrayList<>();

    DeviceManager(Context context, int deviceType, String name, DeviceListener listener) {
        this.context = context.getApplicationContext();
        this.deviceType = deviceType;
        this.name = name;
        this.listener = listener;
    }

    Context getContext() {
        return context;
    }

    int getDeviceType() {
        return deviceType;
    }

    DeviceListener getListener() {
        return listener;
    }

    List<ThermalDevice> getDevices() {
        return new ArrayList<>(devices);
    }

    /**
     * Counts the device as found by the running scan; a device not held yet is added and
     * reported.
     */
    void addDevice(ThermalDevice device) {
        if (!scanned.contains(device)) {
            scanned.add(device);
        }
        if (!devices.contains(device)) {
            devices.add(device);
            listener.onNewDevice(this, device);
        }
    }

    boolean removeDevice(ThermalDevice device) {
        scanned.remove(device);
        return devices.remove(device);
    }

    /**
     * Starts a scan; it ends after the given time for managers that stop their scans, or when the
     * source has answered. A manager that is not ready to scan fails at once.
     */
    void startScan(int seconds) {
        if (isScanning()) {
            listener.onScanComplete(this, DeviceRegistry.ScanResult.FAILURE_ALREADY_SCANNING, 0);
            return;
        }
        scanned.clear();
        if (isReadyToScan()) {
            scanForDevices();
        } else {
            notifyScanComplete(DeviceRegistry.ScanResult.FAILURE_UNSPECIFIED);
        }
    }

    void stopScan() {
    }

    /**
     * Ends a scan: the held devices are reconciled with those found, and the listener told.
     */
    void notifyScanComplete(DeviceRegistry.ScanResult result) {
        List<ThermalDevice> found = new ArrayList<>(scanned);
        reconcileDevices(result, found);
        listener.onScanComplete(this, result, found.size());
    }

    protected void reconcileDevices(DeviceRegistry.ScanResult result, List<ThermalDevice> deviceList) {
    }

    protected abstract boolean isScanning();

    abstract boolean isReadyToScan();

    abstract boolean isSupported();

    abstract void scanForDevices();

    @Override
    public String toString() {
        return name;
    }
}
