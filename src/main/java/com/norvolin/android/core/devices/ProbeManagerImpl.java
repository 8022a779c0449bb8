package com.norvolin.android.core.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;

import com.norvolin.android.core.models.Probe;

import app.ble.gatt.DeviceRegistry;
import app.ble.gatt.ThermalDevice;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/*package*/ class ProbeManagerImpl implements ProbeManager {
    private final String TAG = ProbeManagerImpl.class.getSimpleName();
    private BTProvider btProvider = null;
    private List<ConnectionListener> connectionListeners = new ArrayList<>();
    private DataListener dataListener;
    private final DeviceRegistry thermaLib;
    private final SharedPreferences sharedPreferences;
    private int currentProbeStatus = 0;
    private Object thermalibCallbackHandle;
    private DeviceRegistry.DeviceCallbacks thermalibCallbacks;

    ProbeManagerImpl(DeviceRegistry thermaLib, SharedPreferences sharedPreferences){
        this.thermaLib = thermaLib;
        this.sharedPreferences = sharedPreferences;
    }

    /**
     * Reuses a provider that is already type 1 and replaces any other one. The stored status is
     * reset to 0 in every case, including when the provider is kept.
     */
    private void setProbeIfProvider(Context context){
        if (btProvider == null) {
            btProvider = new ProbeIfProvider(context, this);
        } else if (btProvider.getType() != 1) {
            btProvider.stop();
            btProvider = new ProbeIfProvider(context, this);
        }
        currentProbeStatus = 0;
    }

    /**
     * Unlike the type 1 switch, the status is reset only when a provider of another type is
     * replaced. A first creation or a reuse keeps the last status.
     */
    private void setThermalibProvider(Context context){
        if (btProvider == null) {
            btProvider = new ThermalibProvider(context, this);
        } else if (btProvider.getType() != 2) {
            btProvider.stop();
            currentProbeStatus = 0;
            btProvider = new ThermalibProvider(context, this);
        }
    }

    /**
     * Add connection status listener; it is notified right away with the current status
     * @param listener listener object
     */
    @Override
    public void addConnectionListener(ProbeManager.ConnectionListener listener) {
        // A duplicate add does nothing. A new add replays the stored status to every registered
        // listener, not only the new one. With status 0 (never set, or reset by a provider
        // switch), this falls into the default branch of notifyConnectionListeners.
        if (!connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
            notifyConnectionListeners(currentProbeStatus);
        }
    }

    /**
     * Called by auto connection mechanism
     * @param probe Probe
     */
    @Override
    public void autoConnectThermapen(Probe probe, Context context) {
        // Always switches to provider type 2 and starts it with probe type 0. The full name is
        // then stored as the selection, so later substring checks against the model match this
        // probe.
        setProvider(2, context);
        startProvider(0, probe.getFullName());
        saveSelectedBTDevice(probe.getFullName());
    }

    /**
     * Returns true if a bluetooth device is saved as selected
     */
    @Override
    public boolean deviceNotSelected() {
        return !getSelectedBTDevice().equals("None");
    }


    /**
     * Returns connection status of the current probe
     * @param probeType provider type to compare with the current provider
     * @return true if the provider is connected and of the given type
     */
    @Override
    public boolean isConnected(int probeType) {
        return isProviderConnected() && (getProviderType() == probeType);
    }

    /**
     * Returns true or false depending on if the provider is connected to a probe
     */
    @Override
    public boolean isProviderConnected() {
        return btProvider != null && btProvider.isConnected();
    }

    /**
     * Returns true or false depending on if the user selected a tethertool probe
     */
    @Override
    public boolean isSelected(BluetoothDevice device) {
        // Selection is a substring test: the stored value only has to contain the address, so the
        // "None" default matches no real address.
        return getSelectedBTDevice().contains(device.getAddress());
    }

    /**
     * Returns true or false depending on if the user selected a thermapen device
     */
    @Override
    public boolean isSelected(ThermalDevice device) {
        return getSelectedBTDevice().contains(device.getModel());
    }

    /**
     * Check if bluetooth is available
     * @return integer with 3 possible values:
     * 0 - bluetooth available
     * 1 - bluetooth has to be enabled
     * 2 - bluetooth unavailable
     */
   @Override
   public int checkBTAvailability() {
       BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

       if (bluetoothAdapter != null) {
           if (!bluetoothAdapter.isEnabled()) {
               return 1;
           }
       } else {
           return 2;
       }

       return 0;
   }

    /**
     * Get selected bluetooth device address
     */
    @Override
    public String getSelectedBTDevice() {
        // "None" marks an empty selection. The default branch of notifyConnectionListeners writes
        // it back.
        return sharedPreferences.getString("selected-bluetooth-device", "None");
    }

    /**
     * Get selected probe type
     */
    @Override
    public int getSelectedProbetype() {
        return sharedPreferences.getInt("selected-probetype", 0);
    }

    /**
     * Get provider type
     */
    @Override
    public int getProviderType() {
        // 0 means no provider, so isConnected(0) can never be true.
        return btProvider != null ? btProvider.getType() : 0;
    }


    /**
     * Pass button event from services to fragments
     * @param recordingReq value reported with the button event
     */
    @Override
    public void notifyButtonEvent(double recordingReq, double recordingDur) {
        if (dataListener != null) {
            dataListener.onETILTDButtonPressed(recordingReq, recordingDur);
        }
    }

    /**
     * Notify connection status listener of connection changes
     * @param currentDeviceState connection status
     *  DEVICE_UNAVAILABLE = 1;
     *  DEVICE_AVAILABLE = 2;
     *  DEVICE_DISCONNECTED = 3;
     *  DEVICE_DISCONNECTING = 4;
     *  DEVICE_CONNECTING = 5;
     *  DEVICE_CONNECTED = 6;
     *  DEVICE_UNSUPPORTED = 7;
     */
    @Override
    public void notifyConnectionListeners(int currentDeviceState) {
        String TAG = "notifyConnectionListeners()";
        String statusMessage = TAG + ", newStatus:" + currentDeviceState;
        Timber.d(statusMessage);
        // The status is stored even when no listener is registered, so the next
        // addConnectionListener replays it.
        currentProbeStatus = currentDeviceState;
        for (ConnectionListener listener : connectionListeners) {
            switch (currentDeviceState) {
                // Unavailable (1) and disconnected (3) both reach listeners as a disconnect.
                case 1:
                    listener.onDeviceDisconnected();
                    break;
                case 2:
                    listener.onDeviceInitializing();
                    break;
                case 3:
                    listener.onDeviceDisconnected();
                    break;
                case 4:
                    listener.onDeviceDisconnecting();
                    break;
                case 5:
                    listener.onDeviceConnecting();
                    break;
                case 6:
                    listener.onDeviceConnected();
                    break;
                // Any other value, including 0 and unsupported (7), clears the selection, reports
                // failure and stops the provider. This runs once per listener; after the first
                // pass btProvider is null, so later stopProvider calls do nothing. With no
                // listeners, none of it runs.
                default:
                    saveSelectedBTDevice("None");
                    listener.onDeviceConnectionFailed();
                    stopProvider();
            }
        }
    }


    /**
     * Look for paired tethertool/probe devices
     * @param deviceType bluetooth device class to look for
     * @return boolean indicating if there are paired devices found or not
     */
    @Override
    public boolean pairedBTProbes(int deviceType) {
        // Get a set of currently paired devices
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
        boolean found = false;
        // Loop through paired devices
        for (BluetoothDevice device : bondedDevices) {
            // Stops at the first bonded device whose Bluetooth device class equals deviceType.
            if (deviceType == device.getBluetoothClass().getDeviceClass()) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Register a data listener for fragments
     * @param listener instance of incoming measurements from probe
     */
    @Override
    public void registerDataListener(ProbeManager.DataListener listener) {
        // Only one data listener is held; a new one replaces the previous one.
        dataListener = listener;
    }

    /**
     * Remove fragment as connection status listener
     * @param listener connection status listener
     */
    @Override
    public void removeConnectionListener(ProbeManager.ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /**
     * Save selected probetype in user settings
     */
    @Override
    public void saveProbetype(int probetype) {
        sharedPreferences.edit().putInt("selected-probetype", probetype).apply();
    }

    /**
     * Save selected bluetooth device address in user settings
     */
    @Override
    public void saveSelectedBTDevice(String address) {
        sharedPreferences.edit().putString("selected-bluetooth-device", address).apply();
    }

    /**
     * Scan for bluetooth LE probes
     * @param listener listener implementing ScanListener
     * @param ctx context
     */
    @Override
    public void scanBtLEProbes(ScanListener listener, Context ctx){
        // Drops the callbacks of an earlier scan, so only one set from this class is registered at
        // a time.
        if(thermalibCallbackHandle != null) {
            thermaLib.deregisterCallbacks(thermalibCallbackHandle);
        }
        thermalibCallbacks = new DeviceRegistry.DeviceCallbacks() {

            @Override
            public void onNewDevice(ThermalDevice device, long timestamp) {
                // A device whose model is already in the selection is not reported as new. Seeing
                // it stops the scan instead.
                if (!getSelectedBTDevice().contains(device.getModel())) {
                    listener.onNewDeviceFound(Probe.Factory.fromThermalibDevice(device));
                }
                else {
                    thermaLib.stopScan();
                }
            }

            @Override
            public void onScanComplete(int reason, int fixedSensorsize)
            {
                boolean found = false;
                // With a value of 1, the first registry device is connected whatever the
                // selection. Above 1, only a device whose model is in the selection is connected.
                // 0 or less connects nothing.
                if (fixedSensorsize == 1)
                {
                    Probe probe = Probe.Factory.fromThermalibDevice(thermaLib.getDevices().get(0));
                    autoConnectThermapen(probe, ctx);
                    found = true;
                }
                else if (fixedSensorsize > 1) {
                    for (ThermalDevice savedDevice: thermaLib.getDevices()) {
                        if (getSelectedBTDevice().contains(savedDevice.getModel())) {
                            Probe probe = Probe.Factory.fromThermalibDevice(savedDevice);
                            autoConnectThermapen(probe, ctx);
                            found = true;
                            break;
                        }
                    }
                }
                // Always called, with found telling whether an auto-connect was started.
                listener.onScanReady(fixedSensorsize, found);
            }
        };

        // Remove previously found devices
        for (ThermalDevice device : thermaLib.getDevices()) {
            // Clearing the registry before the scan starts means getDevices in onScanComplete
            // holds no device from an earlier scan.
            thermaLib.removeDevice(device);
        }

        // The handle is kept so stopBtLEScan or the next scan can deregister these callbacks.
        thermalibCallbackHandle = thermaLib.registerCallbacks(thermalibCallbacks, ProbeManagerImpl.class.getSimpleName());
        thermaLib.startScan(1, 10);
    }

    /**
     * Set service
     * @param provider can have 2 possible values:
     * 1 - probe interface provider
     * 2 - ThermaLib provider
     * @param ctx context
     */
    @Override
    public void setProvider(int provider, Context ctx) {
        switch (provider) {
            case 1:
                setProbeIfProvider(ctx);
                break;
            case 2:
                setThermalibProvider(ctx);
                break;
            default:
                // An unknown value leaves the current provider as it is.
                Timber.w("Unknown btProvider.");
        }
    }

    /**
     * Start service
     * @param probeType probe type passed to the provider
     * @param selectedDevice selected bluetooth device address
     */
    @Override
    public void startProvider(int probeType, String selectedDevice) {
        // Does nothing until setProvider has created a provider.
        if (btProvider != null) {
            btProvider.start(probeType, selectedDevice);
        }
    }

    /**
     * Stops scanning for bluetooth devices
     */
    @Override
    public void stopBtLEScan() {
        thermaLib.stopScan();
        // The scan is stopped on every call, but the callbacks are deregistered only once because
        // the handle is cleared.
        if(thermalibCallbackHandle != null) {
            thermaLib.deregisterCallbacks(thermalibCallbackHandle);
            thermalibCallbackHandle = null;
        }
    }

    /**
     * Stop service
     */
    @Override
    public void stopProvider() {
        if (btProvider != null) {
            btProvider.stop();
            // Clearing the field makes getProviderType return 0 and isProviderConnected return
            // false.
            btProvider = null;
        }
    }

    /**
     * Unregister data listener for fragments
     */
    @Override
    public void unRegisterDataListener() {
        dataListener = null;
    }

    /**
     * Update in fragments battery level of the probe
     * @param percent probe battery level
     */
    @Override
    public void updateBatteryLevel(int percent) {
        if (dataListener != null) {
            dataListener.onBatteryLevelReceived(percent);
        }
    }

    /**
     * Update in fragments measurements received from the probe
     * @param pick pick: double pick
     * @param wipe wipe: double wipe
     * @param measurement measurement: double measurement
     * @param condition condition: double condition
     * @param alert alert: int alert
     */
    @Override
    public void updateContamination(double pick, double wipe, double measurement, double condition, int alert){
        if (dataListener != null) {
            dataListener.onContaminationMeasurementReceived(pick, wipe, measurement, condition, alert);
        }
    }

    /**
     * Update in fragments status of the probe
     * @param status probe status
     */
    @Override
    public void updateStatus(int status) {
        if (dataListener != null) {
            dataListener.onProbeStatusChanged(status);
        }
    }

    /**
     * Update in fragments temperature received from the probe
     * @param probeTemp probe temperature
     * @param chamTemp chamber temperature
     */
    @Override
    public void updateTemperature(double probeTemp, double chamTemp) {
        if (dataListener != null) {
            dataListener.onTemperatureMeasurementReceived(probeTemp, chamTemp);
        }
    }

    /**
     * Update in fragments type of the probe
     * @param type probe type
     */
    @Override
    public void updateType(int type) {
        if (dataListener != null) {
            dataListener.onProbeTypeChanged(type);
        }
    }

}
