package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Protocol type 4: the alarm profile with a calibration characteristic (read): each sensor's
 * offset in tenths as a little-endian int16, added to its readings.
 */
class ParamProfile extends AlertProfile {
    static final String OFFSETS = "5e4d0006-6e6f-7276-6f6c-696e00000000";

    private final CharacteristicSpec offsetsSpec = createSpec("Offsets", sensorServiceUuid, OFFSETS,
            CharacteristicSpec.READ);
    private BluetoothGattCharacteristic offsetsCharacteristic;

    ParamProfile(BleDevice device) {
        super(device);
        initialise();
    }

    @Override
    public void discoverCharacteristics(BluetoothGatt gatt) {
        super.discoverCharacteristics(gatt);
        offsetsCharacteristic = findCharacteristic(gatt, offsetsSpec);
    }

    @Override
    public float readValue(int sensorIndex) {
        float offset = checkMinLength(offsetsCharacteristic, 2 + 2 * sensorIndex)
                ? offsetsCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 2 * sensorIndex) / 10f
                : 0f;
        return super.readValue(sensorIndex) + offset;
    }
}
