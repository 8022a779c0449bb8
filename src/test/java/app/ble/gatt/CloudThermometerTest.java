/*
 * Robolectric tests of DeviceRegistry against a CloudStandIn server loaded from
 * stubs/cloud/cloud-data.json. They cover listing devices on a scan, polling a connected device,
 * unexpected disconnection, the network-receiver count after a rescan and failed scans. The
 * registry callbacks append to lists that each test waits on with waitFor, which runs the main
 * looper. setUp writes the server's URL into the cloud URL preference before each test. tearDown
 * deregisters and removes every device, so the registry returned by getInstance starts each test
 * empty.
 */
package app.ble.gatt;

import static com.norvolin.delivery.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.norvolin.delivery.TestApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class CloudThermometerTest {
    /**
     * Static and created on the first setUp, so one server serves every test in the class.
     */
    private static CloudStandIn cloud;

    /**
     * Each list records one callback kind in arrival order; as instance fields, they start empty
     * for each test.
     */
    private final List<String> found = new ArrayList<>();
    private final List<Integer> scans = new ArrayList<>();
    private final List<Float> readings = new ArrayList<>();
    private final List<String> disconnections = new ArrayList<>();
    private DeviceRegistry registry;
    private Object handle;

    private final DeviceRegistry.DeviceCallbacks callbacks = new DeviceRegistry.DeviceCallbacks() {
        @Override
        public void onNewDevice(ThermalDevice device, long timestamp) {
            found.add(device.getDisplayName());
        }

        @Override
        public void onScanComplete(int reason, int numDevices) {
            scans.add(reason);
        }

        @Override
        public void onDeviceUpdated(ThermalDevice device, long timestamp) {
            // Only sensor 0's raw value is recorded, so readings checks that sensor alone.
            readings.add(device.getSensor(0).getRawValue());
        }

        @Override
        public void onUnexpectedDeviceDisconnection(ThermalDevice device, String message, DisconnectCause cause, long timestamp) {
            disconnections.add(device.getName() + " " + cause + " " + message);
        }
    };

    @Before
    public void setUp() throws Exception {
        if (cloud == null) {
            cloud = new CloudStandIn("stubs/cloud/cloud-data.json", 0);
            cloud.start();
        }
        registry = DeviceRegistry.getInstance(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the URL is in place before any scan starts.
        PreferenceManager.getDefaultSharedPreferences(DeviceRegistry.getContext()).edit()
                .putString(CloudApiImpl.CLOUD_URL, cloud.getBaseUrl()).commit();
        // The returned handle is kept for deregisterCallbacks in tearDown.
        handle = registry.registerCallbacks(callbacks, "test");
    }

    @After
    public void tearDown() {
        registry.deregisterCallbacks(handle);
        for (ThermalDevice device : registry.getDevices()) {
            registry.removeDevice(device);
        }
    }

    /**
     * Counts receivers registered on the application whose filter includes CONNECTIVITY_ACTION.
     */
    private long networkReceivers() {
        return shadowOf((Application) DeviceRegistry.getContext()).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)).count();
    }

    @Test
    public void cloudDevicesAreListedPolledAndDisconnectedOnFailure() throws Exception {
        registry.startScan(2, 10);
        waitFor(() -> !scans.isEmpty());
        // The callback passes the reason as an int, so the expected value is the ordinal; exactly
        // one scan completed.
        assertEquals(List.of(DeviceRegistry.ScanResult.SUCCESS.ordinal()), scans);
        assertTrue(found.containsAll(List.of("Kylmiö 1", "Pakastin", "Huollossa")));

        ThermalDevice fridge = registry.findDevice("A1B2C3D4E5F6", 2);
        fridge.connect();
        waitFor(() -> fridge.isConnected() && !readings.isEmpty());
        float first = readings.get(readings.size() - 1);
        assertTrue(first >= 4.0f);

        // The device reports every second; the poll ten seconds on sees a newer report.
        Thread.sleep(1100);
        // The sleep gives the server real time to make a newer report, while idleFor advances the
        // looper's fake clock ten seconds so the registry's poll fires; neither is enough alone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> readings.get(readings.size() - 1) != first);
        // Assumes readings start at 4.0 and step by 0.1 per report: 4.3 gives (4.3 - 4.0) / 0.1 =
        // 3.0, a whole number within 0.01.
        float reports = (readings.get(readings.size() - 1) - 4.0f) / 0.1f;
        assertEquals(Math.round(reports), reports, 0.01f);
        fridge.disconnect();

        ThermalDevice failing = registry.findDevice("A1B2C3D4E5F8", 2);
        failing.connect();
        waitFor(() -> !disconnections.isEmpty());
        // The entry is built as name, cause and message, and it is passed as the failure text so a
        // mismatch shows it.
        assertTrue(disconnections.get(0), disconnections.get(0).startsWith("A1B2C3D4E5F8 UNEXPECTED"));
        assertTrue(disconnections.get(0).contains("503"));
        assertEquals(ThermalDevice.ConnectionState.DISCONNECTED, failing.getState());
    }

    @Test
    public void aDeviceRemovedAndFoundAgainHoldsOneNetworkReceiver() throws Exception {
        registry.startScan(2, 10);
        waitFor(() -> scans.size() == 1);
        // The baseline is taken after the first scan has registered whatever it needs.
        long receivers = networkReceivers();
        registry.removeDevice(registry.findDevice("A1B2C3D4E5F7", 2));
        registry.startScan(2, 10);
        waitFor(() -> scans.size() == 2);
        // Equal counts mean that finding the removed device again registered no extra receiver.
        assertEquals(receivers, networkReceivers());
    }

    @Test
    public void theCloudScanFailsWhenTheListIsRefusedOrWithoutANetwork() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(DeviceRegistry.getContext()).edit()
                .putString(CloudApiImpl.CLOUD_URL, cloud.getBaseUrl() + "missing/").commit();
        registry.startScan(2, 10);
        waitFor(() -> !scans.isEmpty());

        ConnectivityManager connectivity = (ConnectivityManager) DeviceRegistry.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null active network info leaves the app with no connection to report.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        registry.startScan(2, 10);
        waitFor(() -> scans.size() == 2);
        // Both scans report FAILURE_UNSPECIFIED, the first for the refused list and the second
        // with no network.
        assertEquals(List.of(DeviceRegistry.ScanResult.FAILURE_UNSPECIFIED.ordinal(),
                DeviceRegistry.ScanResult.FAILURE_UNSPECIFIED.ordinal()), scans);
    }
}
