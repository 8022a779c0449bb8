package com.norvolin.android.core.devices;

import android.content.SharedPreferences;

/**
 * A source of probe connections and readings, reporting to its Listener.
 */
abstract class BTProvider {

    /**
     * What a provider reports: statuses 1 unavailable, 2 available, 3 disconnected,
     * 4 disconnecting, 5 connecting, 6 connected, 7 unsupported, and the readings.
     */
    public interface Listener {
        void notifyConnectionListeners(int currentDeviceState);

        void notifyButtonEvent(double recordingReq, double recordingDur);

        void updateBatteryLevel(int percent);

        void updateContamination(double pick, double wipe, double measurement, double condition, int alert);

        void updateStatus(int status);

        void updateTemperature(double probeTemp, double chamTemp);

        void updateType(int type);
    }

    protected Listener mListener;
    protected SharedPreferences mSharedPreferences;
    protected boolean mIsConnected;

    protected abstract void start(int probeType, String selectedDevice);

    protected abstract void stop();

    abstract int getType();

    /**
     * The provider's own connection state as one of the Listener's statuses.
     */
    protected abstract int fixConnectionST(int curConnState);

    boolean isConnected() {
        return mIsConnected;
    }

    /**
     * The address in a selection saved as "name (address)"; a bare address stays as it is.
     */
    protected String getMac(String selectedDevice) {
        int open = selectedDevice.lastIndexOf('(');
        int close = selectedDevice.lastIndexOf(')');
        return open >= 0 && close > open ? selectedDevice.substring(open + 1, close) : selectedDevice;
    }
}
