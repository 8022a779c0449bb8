/*
 * Declares the probe manager, which is itself a BTProvider.Listener, so the active provider
 * reports into it. According to its own description, it passes those reports on to the connection,
 * data and scan listeners that the app registers. It also keeps the selected device address and
 * probe type, and starts or stops the chosen provider with them.
 */
package com.norvolin.android.core.devices;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.norvolin.android.core.models.Probe;

import app.ble.gatt.ThermalDevice;

/**
 * Connects the selected probe through its provider (1 serial probes, 2 Bluetooth LE thermometers)
 * and passes its connection states and readings on to the app's listeners. Get one from
 * ProbeManagerFactory.
 */
public interface ProbeManager extends BTProvider.Listener {

    /**
     * One method per connection state, matching the statuses a provider reports.
     */
    interface ConnectionListener {
        void onDeviceConnecting();

        void onDeviceConnected();

        void onDeviceInitializing();

        void onDeviceDisconnecting();

        void onDeviceDisconnected();

        void onDeviceConnectionFailed();
    }

    /**
     * Receives readings, battery level, status, probe type and button events. Unlike connection
     * listeners, it is removed by a call that takes no listener.
     */
    interface DataListener {
        void onTemperatureMeasurementReceived(double probeTemp, double chamTemp);

        void onContaminationMeasurementReceived(double pick, double wipe, double measurement, double condition, int alert);

        void onBatteryLevelReceived(int percent);

        void onProbeStatusChanged(int status);

        void onProbeTypeChanged(int type);

        void onETILTDButtonPressed(double recordingReq, double recordingDur);
    }

    /**
     * Receives each device found by a Bluetooth LE scan, then the number found and whether one was
     * connected automatically.
     */
    interface ScanListener {
        void onNewDeviceFound(Probe probe);

        void onScanReady(int devicesFound, boolean autoConnected);
    }

    void addConnectionListener(ConnectionListener listener);

    void removeConnectionListener(ConnectionListener listener);

    void registerDataListener(DataListener listener);

    void unRegisterDataListener();

    void autoConnectThermapen(Probe probe, Context context);

    boolean deviceNotSelected();

    boolean isConnected(int probeType);

    boolean isProviderConnected();

    /**
     * Overloaded so that both a classic BluetoothDevice and a ThermalDevice can be checked against
     * the selection.
     */
    boolean isSelected(BluetoothDevice device);

    boolean isSelected(ThermalDevice device);

    int checkBTAvailability();

    String getSelectedBTDevice();

    int getSelectedProbetype();

    int getProviderType();

    boolean pairedBTProbes(int deviceType);

    void saveProbetype(int probetype);

    void saveSelectedBTDevice(String address);

    void scanBtLEProbes(ScanListener listener, Context ctx);

    void stopBtLEScan();

    /**
     * Chooses the provider by its number, 1 for serial probes or 2 for Bluetooth LE thermometers.
     */
    void setProvider(int provider, Context ctx);

    void startProvider(int probeType, String selectedDevice);

    void stopProvider();
}
