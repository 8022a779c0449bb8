/*
 * Robolectric tests of the BLE thermometer path through ProbeManager. Advertising
 * ThermometerStandIn devices are found by scans and reported to a ProbeRecorder, and a saved
 * selection is connected when seen. Measurements, battery levels and button presses from the
 * connected device reach the listeners, and the thermometer's toggle controls whether they are
 * delivered. setUp enables the shadow adapter, the BLE feature and the scan and connect
 * permissions, resets the selection and registers the recorder. tearDown stops the provider and
 * scan and unregisters, so nothing carries into the next test.
 */
package com.norvolin.android.core.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.norvolin.delivery.TestApplication;

import app.ble.gatt.DeviceRegistry;
import app.ble.gatt.ThermalDevice;
import app.ble.gatt.ThermometerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class BleThermometerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ProbeRecorder recorder = new ProbeRecorder();
    private ProbeManager probeManager;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        probeManager = ProbeManagerFactory.getProbeManager(app);
        // "None" is the value the selection holds when no device is chosen; the last test expects
        // it again.
        probeManager.saveSelectedBTDevice("None");
        probeManager.addConnectionListener(recorder);
        probeManager.registerDataListener(recorder);
        // Cleared after registering, so the assertions see only connection events caused by the
        // test.
        recorder.connection.clear();
    }

    @After
    public void tearDown() {
        probeManager.stopProvider();
        probeManager.stopBtLEScan();
        probeManager.removeConnectionListener(recorder);
        probeManager.unRegisterDataListener();
    }

    /**
     * Runs only tasks already due; unlike idleFor, it does not advance the fake clock.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aScannedThermometerIsConnectedAndItsReadingsReachTheListeners() {
        ThermometerStandIn thermometer = new ThermometerStandIn("00:11:22:33:44:55", "Lämpömittari", "1.0", true);
        thermometer.advertise();
        probeManager.scanBtLEProbes(recorder, app);
        idle();
        // One advertising thermometer gives exactly one found entry, carrying its address as the
        // identifier.
        assertEquals(1, recorder.found.size());
        assertEquals("00:11:22:33:44:55", recorder.found.get(0).getIdentifier());
        probeManager.stopBtLEScan();
        idle();
        // No scan result is recorded after the scan is stopped without a selection.
        assertTrue(recorder.scans.isEmpty());

        // Saved as the selection, the next scan stops on seeing it and connects it.
        probeManager.saveSelectedBTDevice(recorder.found.get(0).getFullName());
        probeManager.scanBtLEProbes(recorder, app);
        idle();
        // With the selection saved, the scan ends with a single result and the connection goes
        // from connecting to connected.
        assertEquals(List.of("1 connecting"), recorder.scans);
        assertEquals(List.of("connecting", "connected"), recorder.connection);
        assertTrue(probeManager.isConnected(2));

        thermometer.measure(21.5f);
        thermometer.reportBattery(80);
        thermometer.pressButton();
        idle();
        // Only the latest temperature is compared, within 0.001.
        assertEquals(21.5, recorder.temperatures.get(recorder.temperatures.size() - 1), 0.001);
        assertEquals(List.of(80), recorder.batteryLevels);
        // The button press is recorded with the current temperature, 21.5.
        assertEquals(List.of(21.5), recorder.buttonPresses);

        // The thermometer's toggle turns its notifications off, and the next one on again.
        thermometer.toggleNotifications();
        idle();
        thermometer.pressButton();
        idle();
        // Still one press: the press made while notifications were off was not delivered.
        assertEquals(List.of(21.5), recorder.buttonPresses);
        thermometer.toggleNotifications();
        idle();
        thermometer.pressButton();
        idle();
        // After the second toggle, the press arrives, making two.
        assertEquals(List.of(21.5, 21.5), recorder.buttonPresses);

        probeManager.stopProvider();
        idle();
        // The last connection event after stopProvider is disconnected.
        assertEquals("disconnected", recorder.connection.get(recorder.connection.size() - 1));
    }

    @Test
    public void aNamelessThermometerIsFoundAndADisconnectWhileConnectingHolds() throws Exception {
        ThermometerStandIn thermometer = new ThermometerStandIn("00:11:22:33:44:77", null, "1.0", true);
        thermometer.advertise();
        probeManager.scanBtLEProbes(recorder, app);
        idle();
        probeManager.stopBtLEScan();
        // A HashSet built from the list contains its first element only if equals and hashCode
        // agree, here for a device with a null name.
        assertTrue(new HashSet<>(recorder.found).contains(recorder.found.get(0)));

        // The scanned device is also reachable through DeviceRegistry by its address.
        ThermalDevice device = DeviceRegistry.getInstance(app).findDevice("00:11:22:33:44:77", 1);
        device.connect();
        // connect returns with the state already CONNECTING, before the looper has run.
        assertEquals(ThermalDevice.ConnectionState.CONNECTING, device.getState());
        device.disconnect();
        idle();
        // A disconnect issued while connecting leaves the device DISCONNECTED after the queued
        // tasks run.
        assertEquals(ThermalDevice.ConnectionState.DISCONNECTED, device.getState());
    }

    @Test
    public void aThermometerOfAnotherKindIsUnsupported() {
        ThermometerStandIn other = new ThermometerStandIn("00:11:22:33:44:66", "Muu laite", "9.0", false);
        other.advertise();
        probeManager.scanBtLEProbes(recorder, app);
        // Ten seconds of fake time let delayed tasks run, which idle alone would not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(List.of("1 connecting"), recorder.scans);
        // The device reaches connected and then failed.
        assertEquals(List.of("connecting", "connected", "failed"), recorder.connection);
        // The selection is "None" after the failure.
        assertEquals("None", probeManager.getSelectedBTDevice());
    }
}
