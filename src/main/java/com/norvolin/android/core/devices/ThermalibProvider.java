/*
 * Connects one registered thermal device through the shared DeviceRegistry and turns its callbacks
 * into listener calls for temperature, battery level, button presses and connection state. start
 * picks the registered device whose model equals the value getMac derives from selectedDevice,
 * registers mThermalibCallbacks and connects. Each connection state goes through fixConnectionST,
 * which maps the registry enum ordinal to codes 1 to 7, and then through
 * handleConnectionStateEvent, which adjusts transitions and sets mIsConnected. stop either
 * disconnects and marks the session as ending, or drops the device and callbacks at once.
 */
package com.norvolin.android.core.devices;

import android.content.Context;

import com.norvolin.android.core.BaseApplication;

import app.ble.gatt.DeviceException;
import app.ble.gatt.DeviceRegistry;
import app.ble.gatt.ThermalDevice;
import app.ble.gatt.ThermalSensor;

import timber.log.Timber;

/*package*/ class ThermalibProvider extends BTProvider {
    private final String TAG = ThermalibProvider.class.getSimpleName();
    private ThermalDevice mDevice;
    private int mCurrentConnState = 0;
    /**
     * Cached so fixConnectionST can turn a state ordinal back into its enum constant by array
     * index.
     */
    private ThermalDevice.ConnectionState[] mConnStates = ThermalDevice.ConnectionState.values();
    private DeviceRegistry mThermaLib;
    /**
     * Set by stop after disconnect; while true, any connection state change ends the session
     * whatever state it reports. start clears it.
     */
    private boolean deviceDisconnecting = false;
    /**
     * Non-null only while callbacks are registered, so removeCallback may be called repeatedly.
     */
    private Object mThermaLibCallbackHandle;

    ThermalibProvider(Context context, Listener listener) {
        super();
        this.mListener = listener;
        this.mSharedPreferences = context.getSharedPreferences(BaseApplication.DEVICE_PREFERENCES, Context.MODE_PRIVATE);
        mThermaLib = DeviceRegistry.getInstance(context);
    }

    /**
     * Only sensor 0 is read; its raw value is scaled by the sensor's own device.
     */
    private float getTemperature(ThermalDevice device){
        ThermalSensor sensor = device.getSensor(0);
        return sensor.getDevice().scaleReading(sensor.getRawValue());
    }

    /**
     * While connecting (5), anything but 6 becomes 1, so 5 then 3 reports 1, not 3; from 1, a 3
     * stays 1. mIsConnected is true only at 6. Codes 0 and 7 reach the manager's default branch,
     * which clears the saved selection and stops the provider.
     */
    private void handleConnectionStateEvent(int newState) {
        if (mCurrentConnState == 5 && newState != 6) {
            mCurrentConnState = 1;
        } else if (mCurrentConnState == 1 && newState == 3) {
            mCurrentConnState = 1;
        } else {
            mCurrentConnState = newState;
        }
        mIsConnected = mCurrentConnState == 6;
        mListener.updateStatus(mCurrentConnState);
        mListener.notifyConnectionListeners(mCurrentConnState);
    }

    private void removeCallback() {
        if (mThermaLibCallbackHandle != null) {
            mThermaLib.deregisterCallbacks(mThermaLibCallbackHandle);
            mThermaLibCallbackHandle = null;
        }
    }

    @Override
    protected int fixConnectionST(int curConnState) {
        int fixedConST;

        // An ordinal outside the enum gives 0, which the manager treats as a failed connection.
        if (curConnState < 0 || curConnState >= mConnStates.length) {
            fixedConST = 0;
        } else {
            ThermalDevice.ConnectionState thermalibConnectionState = mConnStates[curConnState];
            switch (thermalibConnectionState) {
                case UNAVAILABLE:
                    fixedConST = 1;
                    break;
                case AVAILABLE:
                    fixedConST = 2;
                    break;
                case DISCONNECTED:
                    fixedConST = 3;
                    break;
                case DISCONNECTING:
                    fixedConST = 4;
                    break;
                case CONNECTING:
                    fixedConST = 5;
                    break;
                case CONNECTED:
                    fixedConST = 6;
                    break;
                case UNSUPPORTED:
                    fixedConST = 7;
                    break;
                default:
                    fixedConST = 0;
                    break;
            }
        }
        return fixedConST;
    }

    @Override
    protected void start(int probeType, String selectedDevice) {
        mDevice = null;
        deviceDisconnecting = false;
        // The first registered device whose model matches wins; with no match mDevice stays null
        // and nothing is registered or connected.
        for (ThermalDevice savedDevice : mThermaLib.getDevices()) {
            String macAddress = getMac(selectedDevice);
            if (macAddress.equals(savedDevice.getModel())) {
                String deviceNameAddr = "start(), device name:" + savedDevice.getDisplayName() + ", address:" + savedDevice.getModel();
                Timber.d(deviceNameAddr);
                mDevice = savedDevice;
                break;
            }
        }
        // An already connected device gets no callbacks and no state event from this call.
        if (mDevice != null && !mDevice.isConnected()) {
            // Callbacks are registered before connect so state changes caused by the attempt are
            // received.
            mThermaLibCallbackHandle = mThermaLib.registerCallbacks(mThermalibCallbacks, TAG);
            try {
                mDevice.connect();
            } catch (DeviceException e) {
                String deviceExceptionMssg = e.getMessage();
                Timber.w(deviceExceptionMssg);
                // A refused connect reaches the listeners as unavailable (1).
                handleConnectionStateEvent(1);
            }
        }
    }

    @Override
    protected void stop() {
        // Without a device only the callbacks are dropped; a connected device keeps its callbacks
        // until its next state change.
        if (mDevice == null) {
            removeCallback();
        } else {
            if (mDevice.isConnected()) {
                mDevice.disconnect();
                // The flag makes the next onDeviceConnectionStateChanged unregister callbacks,
                // clear mDevice and report 1.
                deviceDisconnecting = true;
            } else {
                mDevice = null;
                removeCallback();
            }
        }
    }

    @Override
    int getType(){
        return 2;
    }


    private DeviceRegistry.DeviceCallbacks mThermalibCallbacks = new DeviceRegistry.DeviceCallbacks() {

        @Override
        public void onBatteryLevelReceived(ThermalDevice device, int battery_lvl, long timestamp) {
            mListener.updateBatteryLevel(battery_lvl);
        }

        /**
         * Callback with notifications from device
         */
        @Override
        public void onDeviceNotificationReceived(ThermalDevice device, int notificationType, byte[] buffer, long timestamp) {
            // Type 1 forwards the current sensor 0 reading as a button event; types 2 and 5 remove
            // the device and report 1; other types are ignored.
            if (1 == notificationType) {
                double recordingReq = getTemperature(device);
                mListener.notifyButtonEvent(recordingReq, 0);
            } else if (2 == notificationType) {
                mThermaLib.removeDevice(device);
                handleConnectionStateEvent(1);
            } else if (5 == notificationType) {
                mThermaLib.removeDevice(device);
                handleConnectionStateEvent(1);
            }
        }

        /**
         * Callback with data from device
         */
        @Override
        public void onDeviceUpdated(ThermalDevice device, long timestamp) {
            double temperature = getTemperature(device);
            mListener.updateTemperature(temperature, 0);
        }

        /**
         * Callback with notifications for devices connection state change
         */
        @Override
        public void onDeviceConnectionStateChanged(
                ThermalDevice device,
                ThermalDevice.ConnectionState state,
                long timestamp) {
            // During a requested disconnect the reported state is ignored and 1 is always sent.
            if (deviceDisconnecting) {
                removeCallback();
                mDevice = null;
                handleConnectionStateEvent(1);
            } else {
                handleConnectionStateEvent(fixConnectionST(state.ordinal()));
            }
        }

        @Override
        public void onDeviceDeleted(String address, int areaId) {

            handleConnectionStateEvent(1);
        }

        @Override
        public void onUnexpectedDeviceDisconnection(ThermalDevice connectedDevice, long timestamp) {
            // Only removes the device; no connection state is reported from here.
            mThermaLib.removeDevice(connectedDevice);
        }

    };
}
