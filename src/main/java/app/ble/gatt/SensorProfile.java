/*
 * Reads the sensor service of a type-1 device. After GATT discovery it finds the readings, events
 * and status characteristics and keeps them in fields; later calls decode their cached values on
 * demand. Most getters pass through checkMinLength before indexing the value, so a short value
 * yields UNKNOWN, 0 or false. readValue does no such check and relies on hasValue having been
 * asked first. encodeReadings builds the same readings layout that hasValue and readValue parse.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Arrays;
import java.util.UUID;

/**
 * Protocol type 1: the sensor service. Its layout:
 * <ul>
 * <li>readings (read, notify): unit code (0 Celsius, 1 Fahrenheit), sensor count, then each
 * sensor's value in tenths as a little-endian int16, NO_VALUE for none;</li>
 * <li>events (notify): event type (1 button, 2 shutdown, 3 notifications toggled), then its data;</li>
 * <li>status (read): a little-endian uint16 status code.</li>
 * </ul>
 */
class SensorProfile extends ProfileBase implements ProfileBase.ProtocolProfile, ProfileBase.ProfileWriter {
    static final String SENSOR_SERVICE = "5e4d0001-6e6f-7276-6f6c-696e00000000";
    static final String READINGS = "5e4d0002-6e6f-7276-6f6c-696e00000000";
    static final String EVENTS = "5e4d0003-6e6f-7276-6f6c-696e00000000";
    static final String STATUS = "5e4d0004-6e6f-7276-6f6c-696e00000000";
    /**
     * Short.MIN_VALUE, that is -32768, marks a sensor slot that carries no value, both when
     * encoding and when hasValue checks.
     */
    static final int NO_VALUE = Short.MIN_VALUE;

    final UUID sensorServiceUuid = createUuid("Sensor Service", SENSOR_SERVICE);
    private final CharacteristicSpec readingsSpec = createSpec("Readings", sensorServiceUuid, READINGS,
            CharacteristicSpec.READ | CharacteristicSpec.NOTIFY);
    private final CharacteristicSpec eventsSpec = createSpec("Events", sensorServiceUuid, EVENTS,
            CharacteristicSpec.NOTIFY);
    private final CharacteristicSpec statusSpec = createSpec("Status", sensorServiceUuid, STATUS,
            CharacteristicSpec.READ);
    private BluetoothGattCharacteristic readingsCharacteristic;
    private BluetoothGattCharacteristic eventsCharacteristic;
    private BluetoothGattCharacteristic statusCharacteristic;

    SensorProfile(BleDevice device) {
        super(device);
        initialise();
    }

    /**
     * The readings value for a unit code and sensor values (NaN for none).
     */
    static byte[] encodeReadings(int unitCode, float... values) {
        // Two header bytes plus two per sensor, so three values give 8 bytes.
        byte[] data = new byte[2 + 2 * values.length];
        data[0] = (byte) unitCode;
        data[1] = (byte) values.length;
        for (int i = 0; i < values.length; i++) {
            // Worked example: 21.46 becomes round(214.6) = 215 and is stored low byte first as
            // 0xD7, 0x00. NaN becomes -32768 and is stored as 0x00, 0x80.
            int tenths = Float.isNaN(values[i]) ? NO_VALUE : Math.round(values[i] * 10);
            data[2 + 2 * i] = (byte) tenths;
            data[3 + 2 * i] = (byte) (tenths >> 8);
        }
        return data;
    }

    @Override
    public void discoverCharacteristics(BluetoothGatt gatt) {
        readingsCharacteristic = findCharacteristic(gatt, readingsSpec);
        eventsCharacteristic = findCharacteristic(gatt, eventsSpec);
        statusCharacteristic = findCharacteristic(gatt, statusSpec);
    }

    @Override
    public void updateGatt(BluetoothGatt gatt) {
        // Looks the characteristics up again before finishDiscovery, so the fields refer to this
        // GATT connection's objects.
        discoverCharacteristics(gatt);
        finishDiscovery();
    }

    @Override
    public UUID[] getServiceUuids() {
        return new UUID[]{sensorServiceUuid};
    }

    @Override
    public ThermalDevice.TemperatureUnit getUnit() {
        // Needs at least the unit byte and the count byte. Any unit code other than 1 reads as
        // Celsius.
        if (!checkMinLength(readingsCharacteristic, 2)) {
            return ThermalDevice.TemperatureUnit.UNKNOWN;
        }
        return readingsCharacteristic.getValue()[0] == 1
                ? ThermalDevice.TemperatureUnit.FAHRENHEIT : ThermalDevice.TemperatureUnit.CELSIUS;
    }

    @Override
    public int getStatusCode() {
        // A little-endian uint16 at offset 0, or 0 when the value is shorter than two bytes.
        return checkMinLength(statusCharacteristic, 2)
                ? statusCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0) : 0;
    }

    @Override
    public boolean isEnabled(BluetoothGattCharacteristic characteristic) {
        // Compared by identity, so only the very events characteristic found at discovery matches.
        return characteristic != null && characteristic == eventsCharacteristic;
    }

    @Override
    public int getProfileValue(BluetoothGattCharacteristic characteristic) {
        // The first byte read as unsigned. For an event this is its type: 1 button, 2 shutdown, 3
        // notifications toggled.
        return checkMinLength(characteristic, 1) ? characteristic.getValue()[0] & 0xFF : 0;
    }

    @Override
    public byte[] readBytes(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        // Drops the first byte, such as the event type, and returns the rest. A value shorter than
        // two bytes gives an empty array.
        return value == null || value.length < 2 ? new byte[0] : Arrays.copyOfRange(value, 1, value.length);
    }

    @Override
    public boolean appliesTo(BluetoothGattCharacteristic characteristic, int sensorIndex) {
        return characteristic != null && characteristic == readingsCharacteristic && hasValue(sensorIndex);
    }

    @Override
    public boolean hasValue(int sensorIndex) {
        // Sensor i's int16 sits at offsets 2+2i and 3+2i, so the value must be at least 4+2i bytes
        // long. The index must also be below the count byte, and the stored number must differ
        // from NO_VALUE. Example: sensor 1 needs 6 bytes and a count of at least 2.
        return sensorIndex >= 0 && checkMinLength(readingsCharacteristic, 4 + 2 * sensorIndex)
                && sensorIndex < (readingsCharacteristic.getValue()[1] & 0xFF)
                && readingsCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 2 + 2 * sensorIndex) != NO_VALUE;
    }

    @Override
    public float readValue(int sensorIndex) {
        // Reads the signed int16 and divides it by ten, so the bytes 0xD7, 0x00 give 21.5. A
        // NO_VALUE slot would come back as -3276.8.
        return readingsCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 2 + 2 * sensorIndex) / 10f;
    }
}
