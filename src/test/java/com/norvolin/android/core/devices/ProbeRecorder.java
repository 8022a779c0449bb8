/*
 * Collects every callback a ProbeManager delivers to its connection, data and scan listeners into
 * lists that tests read back in arrival order. Connection callbacks all land as short words in one
 * list, so a test can check their sequence, such as "connecting", "connected", "disconnected".
 * Readings keep only the values the tests assert on.
 */
package com.norvolin.android.core.devices;

import com.norvolin.android.core.models.Probe;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes down what reaches a ProbeManager's listeners, in order.
 */
class ProbeRecorder implements ProbeManager.ConnectionListener, ProbeManager.DataListener, ProbeManager.ScanListener {
    /**
     * One word per connection callback, so the list holds the whole connection history.
     */
    final List<String> connection = new ArrayList<>();
    /**
     * Holds only the probe temperature of each reading; the second temperature is dropped.
     */
    final List<Double> temperatures = new ArrayList<>();
    /**
     * One array per reading, ordered pick, wipe, measurement, condition, then the alert code
     * widened to double.
     */
    final List<double[]> contamination = new ArrayList<>();
    final List<Integer> batteryLevels = new ArrayList<>();
    final List<Double> buttonPresses = new ArrayList<>();
    final List<Probe> found = new ArrayList<>();
    final List<String> scans = new ArrayList<>();

    @Override
    public void onDeviceConnecting() {
        connection.add("connecting");
    }

    @Override
    public void onDeviceConnected() {
        connection.add("connected");
    }

    @Override
    public void onDeviceInitializing() {
        connection.add("initializing");
    }

    @Override
    public void onDeviceDisconnecting() {
        connection.add("disconnecting");
    }

    @Override
    public void onDeviceDisconnected() {
        connection.add("disconnected");
    }

    @Override
    public void onDeviceConnectionFailed() {
        connection.add("failed");
    }

    @Override
    public void onTemperatureMeasurementReceived(double probeTemp, double chamTemp) {
        temperatures.add(probeTemp);
    }

    @Override
    public void onContaminationMeasurementReceived(double pick, double wipe, double measurement, double condition, int alert) {
        contamination.add(new double[]{pick, wipe, measurement, condition, alert});
    }

    @Override
    public void onBatteryLevelReceived(int percent) {
        batteryLevels.add(percent);
    }

    /**
     * Status and type changes are accepted but not recorded.
     */
    @Override
    public void onProbeStatusChanged(int status) {
    }

    @Override
    public void onProbeTypeChanged(int type) {
    }

    @Override
    public void onETILTDButtonPressed(double recordingReq, double recordingDur) {
        // Keeps only the first value of each button press.
        buttonPresses.add(recordingReq);
    }

    @Override
    public void onNewDeviceFound(Probe probe) {
        found.add(probe);
    }

    @Override
    public void onScanReady(int devicesFound, boolean autoConnected) {
        // For example, onScanReady(2, true) records "2 connecting", and onScanReady(0, false)
        // records "0".
        scans.add(devicesFound + (autoConnected ? " connecting" : ""));
    }
}
