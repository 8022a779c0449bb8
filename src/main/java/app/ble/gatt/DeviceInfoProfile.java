/*
 * Reads the standard Device Information and Battery services and serves as the active profile on
 * every new connection. After services are discovered, onServicesReady looks up seven
 * characteristics by UUID and keeps the serial number, hardware revision, software revision and
 * battery level ones. As reads complete, readDeviceInfo caches the two revision strings. Once both
 * are known, it turns the hardware revision into the protocol code that selects the protocol
 * profile. getServiceUuids lists the four services that must all be present for initialisation to
 * finish.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Collection;
import java.util.UUID;

class DeviceInfoProfile extends ProfileBase implements ProfileBase.ProfileReader, ProfileBase.ProfileWriter {
    private BluetoothGattCharacteristic hardwareRevisionCharacteristic;
    private BluetoothGattCharacteristic softwareRevisionCharacteristic;
    private String softwareRevision = null;
    private String hardwareRevision = null;
    /**
     * Field initialisers run in declaration order after the super constructor, so these UUIDs must
     * stay declared above the specs and the array that use them.
     */
    private final UUID genericAccessUuid
            = createUuid("Generic Access Service", "00001800-0000-1000-8000-00805f9b34fb");
    private final UUID genericAttributeUuid
            = createUuid("Generic Attribute Service", "00001801-0000-1000-8000-00805f9b34fb");
    private final UUID batteryServiceUuid
            = createUuid("Battery Service", "0000180f-0000-1000-8000-00805f9b34fb");
    private final UUID deviceInfoServiceUuid
            = createUuid("Device Information Service", "0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * All Device Information specs are read-only; the battery level spec is also notifiable.
     */
    private final CharacteristicSpec serialNumberSpec
            = createSpec("Serial Number", deviceInfoServiceUuid,
            "00002a25-0000-1000-8000-00805f9b34fb", CharacteristicSpec.READ);
    private final CharacteristicSpec modelNumberSpec
            = createSpec("Model Number", deviceInfoServiceUuid,
            "00002a24-0000-1000-8000-00805f9b34fb", CharacteristicSpec.READ);
    private final CharacteristicSpec manufacturerSpec
            = createSpec("Manufacturer name", deviceInfoServiceUuid,
            "00002a29-0000-1000-8000-00805f9b34fb", CharacteristicSpec.READ);
    private final CharacteristicSpec hardwareRevisionSpec
            = createSpec("Hardware Revision", deviceInfoServiceUuid,
            "00002a27-0000-1000-8000-00805f9b34fb", CharacteristicSpec.READ);
    private final CharacteristicSpec firmwareRevisionSpec
            = createSpec("Firmware Revision", deviceInfoServiceUuid,
            "00002a26-0000-1000-8000-00805f9b34fb", CharacteristicSpec.READ);
    private final CharacteristicSpec softwareRevisionSpec
            = createSpec("Software Revision", deviceInfoServiceUuid,
            "00002a28-0000-1000-8000-00805f9b34fb", CharacteristicSpec.READ);
    private final CharacteristicSpec batteryLevelSpec
            = createSpec("Battery Level", batteryServiceUuid,
            "00002a19-0000-1000-8000-00805f9b34fb",
            CharacteristicSpec.READ | CharacteristicSpec.NOTIFY);
    private final UUID[] allServiceUuids =
            {
                    genericAccessUuid,
                    genericAttributeUuid,
                    batteryServiceUuid,
                    deviceInfoServiceUuid
            };
    /**
     * Null until discovery, or when the device lacks the characteristic.
     */
    private BluetoothGattCharacteristic serialNumberCharacteristic;
    private BluetoothGattCharacteristic batteryLevelCharacteristic;

    DeviceInfoProfile(BleDevice device) {
        super(device);
        initialise();
    }

    /**
     * Characteristics are matched by identity, so only the objects found during discovery count.
     * It returns -1 until both revisions have been read, for example after only the hardware read.
     * After that it returns parseCode of the hardware revision; the software revision only serves
     * as a second condition.
     */
    @Override
    public int readDeviceInfo(BluetoothGattCharacteristic characteristic) {
        if (characteristic == hardwareRevisionCharacteristic) {
            hardwareRevision = getHardwareRevision();
        } else if (characteristic == softwareRevisionCharacteristic) {
            softwareRevision = getSoftwareRevision();
        }

        return hardwareRevision != null && softwareRevision != null
                ? ProfileBase.parseCode(hardwareRevision)
                : -1;
    }

    /**
     * Every spec is looked up, but only four of the results are kept for later use.
     */
    public void discoverCharacteristics(BluetoothGatt gatt) {
        serialNumberCharacteristic = findCharacteristic(gatt, serialNumberSpec);
        findCharacteristic(gatt, modelNumberSpec);
        findCharacteristic(gatt, manufacturerSpec);
        hardwareRevisionCharacteristic = findCharacteristic(gatt, hardwareRevisionSpec);
        findCharacteristic(gatt, firmwareRevisionSpec);
        softwareRevisionCharacteristic = findCharacteristic(gatt, softwareRevisionSpec);
        batteryLevelCharacteristic = findCharacteristic(gatt, batteryLevelSpec);
    }

    @Override
    public int getBatteryLevel() {
        // Reads the first byte as unsigned 8-bit, 0 to 255. It returns 0 when the characteristic
        // is missing or holds no value yet.
        return batteryLevelCharacteristic != null
                && checkMinLength(batteryLevelCharacteristic, 1)
                ? batteryLevelCharacteristic.
                getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)
                : 0;
    }

    /**
     * Tells if the given characteristic indicates a battery status change.
     *
     * @param character the characteristic to test
     * @return true if the characteristic signals a battery status update
     */
    @Override
    public boolean isBatteryCharacteristic(BluetoothGattCharacteristic character) {
        return character == batteryLevelCharacteristic;
    }

    @Override
    public Collection<BluetoothGattCharacteristic> getProtocolCharacteristics() {
        return super.getProtocolCharacteristics();
    }

    public String getHardwareRevision() {
        return readString(hardwareRevisionCharacteristic);
    }

    public String getSoftwareRevision() {
        return readString(softwareRevisionCharacteristic);
    }

    @Override
    public void onServicesReady(BluetoothGatt gatt) {
        discoverCharacteristics(gatt);
        finishDiscovery();
    }

    @Override
    public UUID[] getServiceUuids() {
        // Returns the internal array itself, so callers must not modify it.
        return allServiceUuids;
    }

    @Override
    public String getSerialNumber() {
        return readString(serialNumberCharacteristic);
    }
}
