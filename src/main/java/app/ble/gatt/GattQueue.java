/*
 * Binds a TaskQueue to one BluetoothGatt and logs each command through the device's diagnostic log
 * before queueing it.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGatt;

/**
 * The command queue of one GATT connection.
 */
class GattQueue extends TaskQueue {
    private final BluetoothGatt gatt;
    private final BleDevice device;

    GattQueue(BluetoothGatt gatt, BleDevice device) {
        this.gatt = gatt;
        this.device = device;
    }

    @Override
    BluetoothGatt getGatt() {
        return gatt;
    }

    @Override
    public synchronized void enqueue(Command command) {
        Log.log(device, "Queued " + Log.text(command));
        super.enqueue(command);
    }
}
