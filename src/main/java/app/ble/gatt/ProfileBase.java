package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Base of the GATT profiles of a Bluetooth LE device: the characteristics a profile looks for, and
 * what it found of them on the connected device.
 */
abstract class ProfileBase {

    /**
     * The device's identity and battery, and which protocol it speaks.
     */
    interface ProfileReader {
        String getSerialNumber();

        int getBatteryLevel();

        /**
         * @return -1 while not known yet, -2 for an unsupported device, else the protocol type
         */
        int readDeviceInfo(BluetoothGattCharacteristic characteristic);

        UUID[] getServiceUuids();

        boolean isBatteryCharacteristic(BluetoothGattCharacteristic characteristic);

        void onServicesReady(BluetoothGatt gatt);
    }

    /**
     * Finds the profile's characteristics on a connected device.
     */
    interface ProfileWriter {
        void discoverCharacteristics(BluetoothGatt gatt);
    }

    /**
     * The protocol a device's readings and events come in.
     */
    interface ProtocolProfile {
        UUID[] getServiceUuids();

        void updateGatt(BluetoothGatt gatt);

        ThermalDevice.TemperatureUnit getUnit();

        int getStatusCode();

        /**
         * True for a characteristic whose changes are events of the device.
         */
        boolean isEnabled(BluetoothGattCharacteristic characteristic);

        /**
         * The event type that a changed event characteristic carries.
         */
        int getProfileValue(BluetoothGattCharacteristic characteristic);

        /**
         * The data of that event.
         */
        byte[] readBytes(BluetoothGattCharacteristic characteristic);

        boolean appliesTo(BluetoothGattCharacteristic characteristic, int sensorIndex);

        boolean hasValue(int sensorIndex);

        float readValue(int sensorIndex);
    }

    protected final BleDevice device;
    private final List<CharacteristicSpec> specs = new ArrayList<>();
    private final Map<UUID, String> labels = new HashMap<>();
    private final Map<BluetoothGattCharacteristic, CharacteristicSpec> found = new LinkedHashMap<>();

    ProfileBase(BleDevice device) {
        this.device = device;
    }

    /**
     * The protocol type that a hardware revision such as "1.2" names (its major number, 1 to 4),
     * or -2 when it names none.
     */
    static int parseCode(String hardwareRevision) {
        try {
            int code = Integer.parseInt(hardwareRevision.trim().split("\\.")[0]);
            return code >= 1 && code <= 4 ? code : -2;
        } catch (NumberFormatException e) {
            return -2;
        }
    }

    UUID createUuid(String name, String uuid) {
        UUID result = UUID.fromString(uuid);
        labels.put(result, name);
        return result;
    }

    CharacteristicSpec createSpec(String label, UUID serviceUuid, String uuid, int flags) {
        CharacteristicSpec spec = new CharacteristicSpec(label, serviceUuid, createUuid(label, uuid), flags);
        specs.add(spec);
        return spec;
    }

    /**
     * Hands the profile's specs and names to the device.
     */
    void initialise() {
        device.registerProfiles(specs, labels);
    }

    BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, CharacteristicSpec spec) {
        BluetoothGattCharacteristic characteristic = device.findCharacteristic(gatt, spec);
        if (characteristic != null) {
            found.put(characteristic, spec);
        }
        return characteristic;
    }

    boolean checkMinLength(BluetoothGattCharacteristic characteristic, int length) {
        return device.checkMinLength(characteristic, length);
    }

    /**
     * The characteristic's value as text, or null while it has none.
     */
    String readString(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic == null ? null : characteristic.getValue();
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    /**
     * Asks the device to notify (or indicate) each found characteristic that the profile wants
     * notified.
     */
    void finishDiscovery() {
        for (Map.Entry<BluetoothGattCharacteristic, CharacteristicSpec> entry : found.entrySet()) {
            int flags = entry.getValue().getFlags();
            if ((flags & (CharacteristicSpec.NOTIFY | CharacteristicSpec.INDICATE)) != 0) {
                device.getTaskQueue().enableNotification(entry.getKey(), (flags & CharacteristicSpec.NOTIFY) == 0);
            }
        }
    }

    Collection<BluetoothGattCharacteristic> getProtocolCharacteristics() {
        return found.keySet();
    }
}
