/*
 * Connects a bonded Bluetooth probe chosen by its address and turns the messages that the probe
 * interface posts to a main-thread handler into Listener calls. start first tears down any earlier
 * session, then keeps the new worker's stop method in stopWorker; stop runs it once and clears it.
 * State messages are mapped to the Listener's status codes and also set isConnected. Data messages
 * report the probe type, then temperatures or contamination values depending on the parcel's
 * class.
 */
package com.norvolin.android.core.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;

import com.norvolin.android.core.BaseApplication;
import com.norvolin.android.probeif.BluetoothProbeConnection;
import com.norvolin.android.probeif.NorvolinCSPProbe;
import com.norvolin.android.probeif.NorvolinProbeIF;
import com.norvolin.android.probeif.NorvolinTemperProbe;
import com.norvolin.android.probeif.ProbeWorker;

/**
 * Provider 1: a paired serial (SPP) probe, the contamination probe (probe type 2) through
 * ProbeWorker or a temperature probe through BluetoothProbeConnection.
 */
/*package*/ class ProbeIfProvider extends BTProvider {
    /**
     * The probe type for which start builds a ProbeWorker. Every other type gets a
     * BluetoothProbeConnection.
     */
    static final int PROBE_TYPE_CONTAMINATION = 2;

    /**
     * Runs handleMessage on the main thread for each message posted by the probe interface, so
     * Listener calls arrive on that thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this::handleMessage);
    private Runnable stopWorker;

    ProbeIfProvider(Context context, Listener listener) {
        this.mListener = listener;
        this.mSharedPreferences = context.getSharedPreferences(BaseApplication.DEVICE_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Connects the paired device whose address the selection names; without one the probe is
     * reported unavailable.
     */
    @Override
    protected void start(int probeType, String selectedDevice) {
        // Stops any earlier worker before a new one is created, so an old session cannot keep
        // reporting.
        stop();
        BluetoothDevice device = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            // Walks every bonded device. If two share the selected address, the last one matched
            // is used.
            for (BluetoothDevice bonded : adapter.getBondedDevices()) {
                if (bonded.getAddress().equals(getMac(selectedDevice))) {
                    device = bonded;
                }
            }
        }
        // With no adapter or no bonded match, both Listener methods get status 1 (unavailable) and
        // nothing is started.
        if (device == null) {
            mListener.updateStatus(1);
            mListener.notifyConnectionListeners(1);
            return;
        }
        NorvolinProbeIF probeIF = new NorvolinProbeIF(device, handler);
        if (probeType == PROBE_TYPE_CONTAMINATION) {
            ProbeWorker worker = new ProbeWorker(probeIF);
            // Keeping a method reference lets stop end either worker kind without knowing which
            // one runs.
            stopWorker = worker::stop;
            probeIF.start(worker);
        } else {
            BluetoothProbeConnection connection = new BluetoothProbeConnection(probeIF);
            stopWorker = connection::stop;
            probeIF.start(connection);
        }
    }

    @Override
    protected void stop() {
        if (stopWorker != null) {
            stopWorker.run();
            stopWorker = null;
        }
        mIsConnected = false;
    }

    @Override
    int getType() {
        return 1;
    }

    /**
     * The workers' states: 0 measuring, 1 disconnected, 2 connecting, 3 connected and preparing,
     * 4 connection failed.
     */
    @Override
    protected int fixConnectionST(int curConnState) {
        // Example: worker state 3, connected and preparing, is reported as 2 (available). State 4
        // (failed), and any other unlisted value, becomes 1 (unavailable).
        switch (curConnState) {
            case 0:
                return 6;
            case 1:
                return 3;
            case 2:
                return 5;
            case 3:
                return 2;
            default:
                return 1;
        }
    }

    private boolean handleMessage(Message message) {
        if (message.what == NorvolinProbeIF.MESSAGE_STATE) {
            int status = fixConnectionST(message.arg1);
            // Only status 6, which comes from worker state 0 (measuring), counts as connected.
            mIsConnected = status == 6;
            mListener.updateStatus(status);
            mListener.notifyConnectionListeners(status);
        } else if (message.what == NorvolinProbeIF.MESSAGE_DATA) {
            // The parcel is stored under a null key in the message's bundle.
            Parcelable data = message.getData().getParcelable(null);
            // In a data message, arg1 carries the probe type, which is reported before the
            // readings.
            mListener.updateType(message.arg1);
            if (data instanceof NorvolinTemperProbe) {
                NorvolinTemperProbe probe = (NorvolinTemperProbe) data;
                mListener.updateTemperature(probe.temperature1, probe.auxTemperature);
            } else if (data instanceof NorvolinCSPProbe) {
                NorvolinCSPProbe probe = (NorvolinCSPProbe) data;
                mListener.updateContamination(probe.value1, probe.value2, probe.raw1, probe.raw2, probe.status);
            }
        }
        // Returning true for every message keeps the Handler from passing it to its own
        // handleMessage.
        return true;
    }
}
