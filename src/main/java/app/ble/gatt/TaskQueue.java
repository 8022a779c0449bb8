package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;

import app.ble.gatt.queue.CommandQueue;

import java.util.UUID;

/**
 * The GATT operations of a device as queued commands: each waits for its GATT callback. The
 * commands run as tasks on the main thread, never inside the callback that completed the one
 * before.
 */
abstract class TaskQueue extends CommandQueue {
    static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void dispatch(Runnable step) {
        handler.post(step);
    }

    abstract BluetoothGatt getGatt();

    private abstract static class GattCommand implements Command {
        @Override
        public void onResult(CommandResult result) {
        }
    }

    void read(final BluetoothGattCharacteristic characteristic) {
        enqueue(new GattCommand() {
            @Override
            public boolean execute() {
                return !getGatt().readCharacteristic(characteristic);
            }
        });
    }

    /**
     * Writes the characteristic's client configuration so that the device notifies (or indicates)
     * its changes.
     */
    void enableNotification(final BluetoothGattCharacteristic characteristic, final boolean indicate) {
        enqueue(new GattCommand() {
            @Override
            public boolean execute() {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
                if (descriptor == null) {
                    return true;
                }
                descriptor.setValue(indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return !getGatt().writeDescriptor(descriptor);
            }
        });
    }
}
