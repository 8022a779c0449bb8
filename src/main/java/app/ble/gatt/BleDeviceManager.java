/*
 * Runs a timed Bluetooth LE scan whose timeout is posted on the main looper. startScan records the
 * duration, the base class checks readiness and calls scanForDevices, and scanForDevices starts
 * the scanner and posts a timeout that calls stopScan. Each result goes through onDeviceFound,
 * which reuses a held device with the same address or builds a new BleDevice, and hands it to
 * addDevice. endScan is reached on a timeout, an explicit stop or a scan failure; it clears the
 * flag, cancels the pending timeout and reports the result.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import app.ble.gatt.config.ConnectConfig;

/**
 * Finds Bluetooth LE thermometers with the adapter's LE scanner for the given time and makes a
 * BleDevice of each new one.
 */
class BleDeviceManager extends DeviceManager {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable scanTimeout = this::stopScan;
    private BluetoothLeScanner scanner;
    private boolean scanning;
    private int scanSeconds;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onDeviceFound(result.getDevice());
        }

        @Override
        public void onScanFailed(int errorCode) {
            endScan(DeviceRegistry.ScanResult.FAILURE_UNSPECIFIED);
        }
    };

    BleDeviceManager(Context context, DeviceListener listener) {
        // Device type 1 is the Bluetooth LE type in the registry.
        super(context, 1, "BleDeviceManager", listener);
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    private void onDeviceFound(BluetoothDevice bluetoothDevice) {
        for (ThermalDevice device : getDevices()) {
            // getModel of a BaseDevice is its address, so a device seen again is counted in this
            // scan without building a second object.
            if (device.getModel().equals(bluetoothDevice.getAddress())) {
                addDevice(device);
                return;
            }
        }
        addDevice(new BleDevice(getContext(), bluetoothDevice, new ConnectConfig()));
    }

    @Override
    void startScan(int seconds) {
        // Stored before super.startScan, because that call can go straight on to scanForDevices,
        // which needs the duration for its timeout.
        scanSeconds = seconds;
        super.startScan(seconds);
    }

    @Override
    void scanForDevices() {
        scanner = getAdapter().getBluetoothLeScanner();
        scanning = true;
        // The timeout is posted before the scan starts; seconds is widened to long before
        // multiplying, so 10 gives 10000 ms.
        handler.postDelayed(scanTimeout, scanSeconds * 1000L);
        scanner.startScan(scanCallback);
    }

    @Override
    void stopScan() {
        // The flag makes a second stop do nothing, such as the timeout firing after a manual stop.
        if (scanning) {
            scanner.stopScan(scanCallback);
            endScan(DeviceRegistry.ScanResult.SUCCESS);
        }
    }

    private void endScan(DeviceRegistry.ScanResult result) {
        scanning = false;
        // Removing the timeout keeps a stopped or failed scan from ending a later scan early.
        handler.removeCallbacks(scanTimeout);
        notifyScanComplete(result);
    }

    @Override
    protected boolean isScanning() {
        return scanning;
    }

    @Override
    boolean isReadyToScan() {
        BluetoothAdapter adapter = getAdapter();
        return isSupported() && adapter != null && adapter.isEnabled();
    }

    @Override
    boolean isSupported() {
        return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
