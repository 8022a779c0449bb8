/*
 * Serves cloud-hosted devices as a single shared device manager. scanForDevices runs fetchDevices
 * on a private worker thread and turns each returned record into a CloudDevice through
 * getRealDevice, reusing one already in the registry. It adds each device, then posts the scan
 * result to the main looper. reconcileDevices then marks known devices that are absent from a
 * successful scan as UNREGISTERED, and removeDevice also detaches the device's network receiver.
 * CloudDevice reads its CloudApi from here and runs its polling on the same worker handler.
 */
package app.ble.gatt;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.List;

/**
 * Entity that interfaces cloud sources to the library
 *
 */
class CloudAdapter extends DeviceManager {
    /**
     * Runs the scan work and, through getWorkerHandler, each CloudDevice's fetch task, so these
     * network calls stay off the main thread.
     */
    private final Handler workerHandler;
    private final Handler mainHandler;
    /**
     * True from the moment a scan is posted until its worker run ends, whatever the outcome. It is
     * cleared before the posted completion reaches the main thread.
     */
    private boolean scanning;
    private CloudApi cloudApi;
    private static CloudAdapter instance = null;
    private ConnectivityManager connectivityManager;

    /**
     * Private constructor. Creates worker thread and registers listener.
     *
     * @param context  the context
     * @param listener the {@link app.ble.gatt.DeviceManager.DeviceListener} to notify connection changes
     *
     */
    private CloudAdapter(Context context, DeviceManager.DeviceListener listener) {
        // The 2 passed here also appears in the registry lookup in getRealDevice and in
        // CloudDevice's constructor; keep all three the same.
        super(context, 2, "CloudAdapter", listener);
        scanning = false;
        cloudApi = new CloudApiImpl();
        // The thread must be started before getLooper is called, because getLooper returns null
        // for a thread that is not alive.
        HandlerThread cloudDeviceHandlerThread = new HandlerThread("ThermaLib WiFi Device Handler ");
        cloudDeviceHandlerThread.start();
        mainHandler = new Handler(context.getMainLooper());
        workerHandler = new Handler(cloudDeviceHandlerThread.getLooper());
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Get a cloud adapter
     *
     * @param context  the context
     * @param listener the listener
     * @return the instance
     */
    static synchronized CloudAdapter getInstance(Context context,
                                                 DeviceManager.DeviceListener listener) {
        // Only the first call's context and listener are used; later calls get the same object,
        // and their arguments are ignored.
        if (instance == null) {
            instance = new CloudAdapter(context, listener);
        }

        return instance;
    }

    @Override
    protected boolean isScanning() {
        return scanning;
    }

    @Override
    boolean isReadyToScan() {
        // Needs both a ready cloud API and an active or connecting network. scanForDevices itself
        // checks only the API, while reconcileDevices and CloudDevice.connect use this stricter
        // test.
        return cloudApi.isReady() && isNetworkAvailable();
    }

    boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }


    Handler getWorkerHandler() {
        return workerHandler;
    }

    @Override
    boolean isSupported() {
        return false;
    }

    CloudApi getCloudApi() {
        return cloudApi;
    }

    @Override
    void scanForDevices() {
        // When the API is not ready, the failure is reported at once on the calling thread, and
        // scanning is never set.
        if (cloudApi.isReady()) {
            scanning = true;
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<CloudApi.CloudDeviceInfo> cloudDeviceInfoList
                                = cloudApi.fetchDevices();
                        // Only a non-null list, even an empty one, reports SUCCESS. A null list or
                        // a CloudException ends the scan with FAILURE_UNSPECIFIED.
                        if (cloudDeviceInfoList != null) {
                            for (CloudApi.CloudDeviceInfo cloudDeviceInfo : cloudDeviceInfoList) {
                                // Every device is added on the worker thread before the completion
                                // is posted, so by the time SUCCESS is handled the manager already
                                // holds them all.
                                addDevice(getRealDevice(cloudDeviceInfo));
                            }
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    notifyScanComplete(DeviceRegistry.ScanResult.SUCCESS);
                                }
                            });
                        } else {
                            mainHandler.post(() -> notifyScanComplete(DeviceRegistry.ScanResult.FAILURE_UNSPECIFIED));
                        }
                    } catch (CloudException e) {
                        Log.log(String.format("Cloud Exception during scan for devices: status %d",
                                e.getStatusCode()));
                        mainHandler.post(() -> notifyScanComplete(DeviceRegistry.ScanResult.FAILURE_UNSPECIFIED));
                    } finally {
                        scanning = false;
                    }
                }
            });
        } else {
            notifyScanComplete(DeviceRegistry.ScanResult.FAILURE_UNSPECIFIED);
        }
    }

    public ThermalDevice getRealDevice(CloudApi.CloudDeviceInfo cloudDeviceInfo) {
        // Reuses the registry's device for this id and type 2 when there is one, so repeated scans
        // keep one object per id. A new device starts DISCONNECTED with the cloud label. An
        // existing one keeps its label and state, except that UNAVAILABLE is lifted to
        // DISCONNECTED, which connect accepts.
        CloudDevice cloudDevice = (CloudDevice) DeviceRegistry
                .getInstance(getContext())
                .findDevice(cloudDeviceInfo.getId(), 2);
        if (cloudDevice == null) {
            Log.log(String.format("getRealDevice() creating device : %s", cloudDeviceInfo.getId()));
            cloudDevice = new CloudDevice(getContext(), cloudDeviceInfo.getId(), this);
            cloudDevice.setConnectionState(ThermalDevice.ConnectionState.DISCONNECTED, System.currentTimeMillis());
            cloudDevice.setLabel(cloudDeviceInfo.getLabel());
        } else {
            Log.log(String.format("getRealDevice() not creating device (already exists) : %s", cloudDeviceInfo.getId()));
            if (cloudDevice.getState() == ThermalDevice.ConnectionState.UNAVAILABLE){
                cloudDevice.setConnectionState(ThermalDevice.ConnectionState.DISCONNECTED, System.currentTimeMillis());
            }
        }
        return cloudDevice;
    }

    /**
     * A removed cloud device also gives up its network receiver.
     */
    @Override
    boolean removeDevice(ThermalDevice device) {
        boolean removed = super.removeDevice(device);
        // The receiver is unregistered only when the base class reports a removal. The cast
        // assumes every device this manager holds is a CloudDevice.
        if (removed) {
            ((CloudDevice) device).unregisterNetworkReceiver();
        }
        return removed;
    }

    @Override
    protected void reconcileDevices(DeviceRegistry.ScanResult result, List<ThermalDevice> deviceList) {
        // A failed scan or a not-ready state leaves every device alone. Otherwise each held device
        // missing from deviceList becomes UNREGISTERED: with A and B held and a scan returning
        // only A, B is marked and A is left untouched.
        if (result == DeviceRegistry.ScanResult.SUCCESS && isReadyToScan()) {
            for (ThermalDevice device : getDevices()) {
                if (!deviceList.contains(device)) {
                    Log.log(String.format("%s: marking as unregistered because not found in device scan", device.getName()));
                    BaseDevice baseDevice = (BaseDevice) device;
                    baseDevice.setConnectionState(ThermalDevice.ConnectionState.UNREGISTERED,
                            System.currentTimeMillis());
                }
            }
        }
    }
}
