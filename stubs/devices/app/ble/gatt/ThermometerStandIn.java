/*
 * Stand-in for a Bluetooth LE thermometer, a device that can't be had here. It works on
 * Robolectric's Bluetooth shadows: it advertises to the adapter's LE scanner, answers GATT
 * discovery and reads with the Generic Access, Generic Attribute, Device Information and Battery
 * services and the sensor service of SensorProfile (whose layout and encoding it uses), and
 * notifies readings, battery levels and button presses once the client has enabled them.
 */
package app.ble.gatt;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ThermometerStandIn {
    private static final String BASE = "-0000-1000-8000-00805f9b34fb";
    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    private final BluetoothDevice device;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private BluetoothGattCharacteristic readings;
    private BluetoothGattCharacteristic events;
    private final BluetoothGattCharacteristic battery;
    private BluetoothGatt gatt;

    /**
     * @param hardwareRevision names the protocol, "1.0" for the sensor service
     * @param sensorService    whether it has the sensor service
     */
    public ThermometerStandIn(String address, String name, String hardwareRevision, boolean sensorService) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        services.add(service("00001800" + BASE));
        services.add(service("00001801" + BASE));
        BluetoothGattService deviceInfo = service("0000180a" + BASE);
        addCharacteristic(deviceInfo, "00002a25" + BASE, READ, text("SN-" + address.replace(":", "")));
        addCharacteristic(deviceInfo, "00002a24" + BASE, READ, text("TS-1"));
        addCharacteristic(deviceInfo, "00002a29" + BASE, READ, text("Stand-in"));
        addCharacteristic(deviceInfo, "00002a27" + BASE, READ, text(hardwareRevision));
        addCharacteristic(deviceInfo, "00002a26" + BASE, READ, text("1.0.0"));
        addCharacteristic(deviceInfo, "00002a28" + BASE, READ, text("1.0.0"));
        services.add(deviceInfo);
        BluetoothGattService batteryService = service("0000180f" + BASE);
        battery = addCharacteristic(batteryService, "00002a19" + BASE, READ | NOTIFY, new byte[]{100});
        services.add(batteryService);
        if (sensorService) {
            BluetoothGattService sensors = service(SensorProfile.SENSOR_SERVICE);
            readings = addCharacteristic(sensors, SensorProfile.READINGS, READ | NOTIFY, SensorProfile.encodeReadings(0, Float.NaN));
            events = addCharacteristic(sensors, SensorProfile.EVENTS, NOTIFY, new byte[]{0});
            addCharacteristic(sensors, SensorProfile.STATUS, READ, new byte[]{0, 0});
            services.add(sensors);
        }
        // Answers a connection once the client has its Gatt, as a radio link would, unless the
        // client has closed that Gatt by then.
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            for (BluetoothGattService service : services) {
                shadowOf(newGatt).addDiscoverableService(service);
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!shadowOf(newGatt).isClosed()) {
                    shadowOf(newGatt).notifyConnection(address);
                }
            });
        });
    }

    private static byte[] text(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    private static BluetoothGattService service(String uuid) {
        return new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private static BluetoothGattCharacteristic addCharacteristic(BluetoothGattService service, String uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value);
        if ((properties & NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(TaskQueue.CLIENT_CONFIG_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Makes the thermometer seen by the next LE scan.
     */
    public void advertise() {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos()));
    }

    private void notifyChange(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        byte[] config = characteristic.getDescriptor(TaskQueue.CLIENT_CONFIG_UUID).getValue();
        if (gatt != null && config != null && (config[0] & 1) != 0) {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        }
    }

    /** Measures: the sensors' readings in Celsius. */
    public void measure(float... celsius) {
        notifyChange(readings, SensorProfile.encodeReadings(0, celsius));
    }

    public void reportBattery(int percent) {
        notifyChange(battery, new byte[]{(byte) percent});
    }

    public void pressButton() {
        notifyChange(events, new byte[]{1});
    }

    public void toggleNotifications() {
        notifyChange(events, new byte[]{3});
    }
}
