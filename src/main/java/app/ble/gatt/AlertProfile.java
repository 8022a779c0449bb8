package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Protocol types 2 and 3: the sensor service with an alarm characteristic (read, notify), a bit
 * per sensor that is past its limit. A change of it is the device's event ALARM with the bits as
 * data.
 */
class AlertProfile extends SensorProfile {
    static final String ALARMS = "5e4d0005-6e6f-7276-6f6c-696e00000000";
    static final int ALARM = 4;

    private final CharacteristicSpec alarmsSpec = createSpec("Alarms", sensorServiceUuid, ALARMS,
            CharacteristicSpec.READ | CharacteristicSpec.NOTIFY);
    private BluetoothGattCharacteristic alarmsCharacteristic;

    AlertProfile(BleDevice device) {
        super(device);
        initialise();
    }

    @Override
    public void discoverCharacteristics(BluetoothGatt gatt) {
        super.discoverCharacteristics(gatt);
        alarmsCharacteristic = findCharacteristic(gatt, alarmsSpec);
    }

    @Override
    public boolean isEnabled(BluetoothGattCharacteristic characteristic) {
        return super.isEnabled(characteristic) || (characteristic != null && characteristic == alarmsCharacteristic);
    }

    @Override
    public int getProfileValue(BluetoothGattCharacteristic characteristic) {
        return characteristic == alarmsCharacteristic ? ALARM : super.getProfileValue(characteristic);
    }

    @Override
    public byte[] readBytes(BluetoothGattCharacteristic characteristic) {
        return characteristic == alarmsCharacteristic ? characteristic.getValue() : super.readBytes(characteristic);
    }
}
