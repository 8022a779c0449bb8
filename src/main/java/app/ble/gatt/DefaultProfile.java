/*
 * Answers every ProfileReader and ProtocolProfile query with a neutral value: no serial number,
 * battery 0, protocol -1, no services, unit UNKNOWN, no events and no sensor values. Its two GATT
 * hooks do nothing.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * The profile of a device before its services are known: it reads, finds and requires nothing.
 */
class DefaultProfile implements ProfileBase.ProfileReader, ProfileBase.ProtocolProfile {
    /**
     * One shared empty array, which is what getServiceUuids returns.
     */
    private static final UUID[] NO_SERVICES = new UUID[0];

    @Override
    public String getSerialNumber() {
        return null;
    }

    @Override
    public int getBatteryLevel() {
        return 0;
    }

    @Override
    public int readDeviceInfo(BluetoothGattCharacteristic characteristic) {
        // -1 is the ProfileReader code for "not known yet", which is distinct from -2 for an
        // unsupported device.
        return -1;
    }

    @Override
    public UUID[] getServiceUuids() {
        return NO_SERVICES;
    }

    @Override
    public boolean isBatteryCharacteristic(BluetoothGattCharacteristic characteristic) {
        return false;
    }

    @Override
    public void onServicesReady(BluetoothGatt gatt) {
    }

    @Override
    public void updateGatt(BluetoothGatt gatt) {
    }

    @Override
    public ThermalDevice.TemperatureUnit getUnit() {
        return ThermalDevice.TemperatureUnit.UNKNOWN;
    }

    @Override
    public int getStatusCode() {
        return 0;
    }

    @Override
    public boolean isEnabled(BluetoothGattCharacteristic characteristic) {
        return false;
    }

    @Override
    public int getProfileValue(BluetoothGattCharacteristic characteristic) {
        return 0;
    }

    @Override
    public byte[] readBytes(BluetoothGattCharacteristic characteristic) {
        // A fresh empty array rather than null, so callers can read its length without a check.
        return new byte[0];
    }

    @Override
    public boolean appliesTo(BluetoothGattCharacteristic characteristic, int sensorIndex) {
        return false;
    }

    @Override
    public boolean hasValue(int sensorIndex) {
        return false;
    }

    @Override
    public float readValue(int sensorIndex) {
        // Matches hasValue, which is false for every index.
        return SensorBase.NO_READING;
    }
}
