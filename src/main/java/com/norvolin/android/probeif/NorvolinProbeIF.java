package com.norvolin.android.probeif;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import timber.log.Timber;

/**
 * The link between a probe worker and its owner: holds the probe's device, runs the worker on a
 * thread of its own and hands the worker's states (MESSAGE_STATE, the state in arg1) and readings
 * (MESSAGE_DATA, the probe type in arg1, the reading as the data's Parcelable) to the owner's
 * Handler.
 */
public class NorvolinProbeIF {
    public static final int MESSAGE_STATE = 1;
    public static final int MESSAGE_DATA = 8;

    final BluetoothDevice device;
    private final Handler owner;

    public NorvolinProbeIF(BluetoothDevice device, Handler owner) {
        this.device = device;
        this.owner = owner;
    }

    public void start(Runnable worker) {
        new Thread(worker, "NorvolinProbeIF").start();
    }

    void log(String message) {
        Timber.d("probe: %s", message);
    }

    void setState(int state) {
        owner.obtainMessage(MESSAGE_STATE, state, 0).sendToTarget();
    }

    /**
     * Hands a copy of the message's reading to the owner, since the worker goes on changing its
     * own.
     *
     * @return false when the owner takes no more messages
     */
    boolean sendMessage(Message message) {
        Parcelable reading = message.getData().getParcelable(null);
        if (reading != null) {
            Parcel parcel = Parcel.obtain();
            parcel.writeParcelable(reading, 0);
            parcel.setDataPosition(0);
            message.getData().putParcelable(null, parcel.readParcelable(reading.getClass().getClassLoader()));
            parcel.recycle();
        }
        return owner.sendMessage(message);
    }

    boolean postMessage(Message message) {
        return sendMessage(message);
    }
}
