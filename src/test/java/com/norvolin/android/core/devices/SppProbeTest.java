/*
 * Robolectric tests that drive ProbeManager and the probeif classes against
 * TemperatureProbeStandIn and ContaminationProbeStandIn objects, with SppProbeShadow installed as
 * a shadow. Each test starts a connection, then calls waitFor to run the main looper until
 * readings posted from worker threads reach either the shared ProbeRecorder or a Handler built in
 * the test. setUp enables the adapter, grants BLUETOOTH_CONNECT and attaches the recorder before
 * anything starts. tearDown stops the provider and detaches the recorder again.
 */
package com.norvolin.android.core.devices;

import static com.norvolin.delivery.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norvolin.android.probeif.BluetoothProbeConnection;
import com.norvolin.android.probeif.NorvolinCSPProbe;
import com.norvolin.android.probeif.NorvolinProbeIF;
import com.norvolin.android.probeif.NorvolinTemperProbe;
import com.norvolin.android.probeif.ProbeWorker;
import com.norvolin.delivery.TestApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import probes.ContaminationProbeStandIn;
import probes.SppProbeShadow;
import probes.TemperatureProbeStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, shadows = SppProbeShadow.class)
public class SppProbeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test, so every test starts with empty lists.
     */
    private final ProbeRecorder recorder = new ProbeRecorder();
    private ProbeManager probeManager;

    @Before
    public void setUp() {
        // Bluetooth must read as enabled and BLUETOOTH_CONNECT as granted before the manager is
        // obtained and the listeners are attached.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        probeManager = ProbeManagerFactory.getProbeManager(app);
        probeManager.addConnectionListener(recorder);
        probeManager.registerDataListener(recorder);
        // Drops any connection event delivered while the listeners were being added, so that index
        // 0 is the first event caused by start.
        recorder.connection.clear();
    }

    @After
    public void tearDown() {
        probeManager.stopProvider();
        probeManager.removeConnectionListener(recorder);
        probeManager.unRegisterDataListener();
    }

    /**
     * The selection is saved first and then read back through getSelectedBTDevice, so the provider
     * starts with the stored value rather than the argument. The tests pass "name (address)",
     * built from the same name and address given to the probe object.
     */
    private void start(int probeType, String selection) {
        probeManager.setProvider(1, app);
        probeManager.saveSelectedBTDevice(selection);
        probeManager.startProvider(probeType, probeManager.getSelectedBTDevice());
    }

    @Test
    public void aTemperatureProbeIsReadUntilItsLinkIsLost() throws Exception {
        TemperatureProbeStandIn probe = new TemperatureProbeStandIn("00:AA:BB:CC:DD:01", "TP-7");
        probe.setTemperature(21.5f);
        start(1, "TP-7 (00:AA:BB:CC:DD:01)");
        // The connected event and a first reading may arrive in either order, so both are awaited
        // together.
        waitFor(() -> recorder.connection.contains("connected") && !recorder.temperatures.isEmpty());
        assertEquals("connecting", recorder.connection.get(0));
        // 21.5 is exact in float, so the widened double matches within the 0.01 tolerance.
        assertEquals(21.5, recorder.temperatures.get(recorder.temperatures.size() - 1), 0.01);

        // A corrupted packet is dropped: its reading never arrives, the next ones do.
        probe.corruptNextAnswer();
        int before = recorder.temperatures.size();
        // Waiting for more than three further readings lets the turn of the corrupted answer pass
        // before the check.
        waitFor(() -> recorder.temperatures.size() > before + 3);
        // The cast makes the lookup compare Double with Double, because contains relies on equals
        // and an Integer or Float would never match.
        assertFalse(recorder.temperatures.contains((double) TemperatureProbeStandIn.GLITCH));
        assertTrue(probeManager.isConnected(1));

        probe.dropLink();
        // Only the latest event is checked, so a "disconnecting" that came earlier does not
        // matter.
        waitFor(() -> "disconnected".equals(recorder.connection.get(recorder.connection.size() - 1)));
        probeManager.stopProvider();
        assertFalse(probeManager.isProviderConnected());
    }

    @Test
    public void aContaminationProbeGivesScaledSums() throws Exception {
        ContaminationProbeStandIn probe = new ContaminationProbeStandIn("00:AA:BB:CC:DD:02", "CSP-3", 3, 2.5f, 1.5f, 100f);
        probe.setSamples(100, 200);
        start(ProbeIfProvider.PROBE_TYPE_CONTAMINATION, "CSP-3 (00:AA:BB:CC:DD:02)");
        // A reading whose first value is still 0 does not count, so the wait ends on the first
        // reading with a positive pick.
        waitFor(() -> recorder.connection.contains("connected") && !recorder.contamination.isEmpty()
                && recorder.contamination.get(recorder.contamination.size() - 1)[0] > 0);
        // The asserted values are the expected output for setSamples(100, 200) with the probe
        // built above.
        double[] values = recorder.contamination.get(recorder.contamination.size() - 1);
        assertEquals(12.0, values[0], 0.001);
        assertEquals(10.0, values[1], 0.001);
        assertEquals(800, values[2], 0.001);
        assertEquals(400, values[3], 0.001);

        probe.corruptNextAnswer();
        int before = recorder.contamination.size();
        waitFor(() -> recorder.contamination.size() > before + 5);
        // Every reading received after the corrupted answer must still carry the same pick, so no
        // damaged reading was passed on.
        for (double[] reading : recorder.contamination.subList(before, recorder.contamination.size())) {
            assertEquals(12.0, reading[0], 0.001);
        }
        probeManager.stopProvider();
        // Here the stop itself, not a lost link, has to lead to a final "disconnected".
        waitFor(() -> "disconnected".equals(recorder.connection.get(recorder.connection.size() - 1)));
    }

    @Test
    public void aTemperatureProbeGivesTodaysDate() throws Exception {
        TemperatureProbeStandIn probe = new TemperatureProbeStandIn("00:AA:BB:CC:DD:03", "TP-8");
        List<NorvolinTemperProbe> readings = new ArrayList<>();
        // The callback returns true to mark each message as handled, and it keeps only
        // MESSAGE_DATA payloads, read from the bundle under the null key.
        Handler owner = new Handler(Looper.getMainLooper(), (Message message) -> {
            if (message.what == NorvolinProbeIF.MESSAGE_DATA) {
                readings.add(message.getData().getParcelable(null));
            }
            return true;
        });
        BluetoothProbeConnection connection = new BluetoothProbeConnection(new NorvolinProbeIF(probe.getDevice(), owner));
        new NorvolinProbeIF(probe.getDevice(), owner).start(connection);
        try {
            waitFor(() -> readings.stream().anyMatch(r -> r.date != null));
        } finally {
            // Stopping the connection in finally ends its thread even when waitFor fails its
            // assertion.
            connection.stop();
        }
        String date = readings.stream().filter(r -> r.date != null).findFirst().get().date;
        // The date is compared in yy-MM-dd form with a US locale, using today's date on the
        // machine that runs the test.
        assertEquals(new SimpleDateFormat("yy-MM-dd", Locale.US).format(new Date()), date);
    }

    @Test
    public void theWorkersDemoModeMeasuresWithoutAProbe() throws Exception {
        List<Object> readings = new ArrayList<>();
        Handler owner = new Handler(Looper.getMainLooper(), (Message message) -> {
            if (message.what == NorvolinProbeIF.MESSAGE_DATA) {
                readings.add(message.getData().getParcelable(null));
            }
            return true;
        });
        // A null device is passed to both kinds of worker; demo mode has to produce readings
        // without one.
        BluetoothProbeConnection temperature = new BluetoothProbeConnection(new NorvolinProbeIF(null, owner));
        ProbeWorker contamination = new ProbeWorker(new NorvolinProbeIF(null, owner));
        temperature.setDemoMode(true);
        contamination.setDemoMode(true);
        new NorvolinProbeIF(null, owner).start(temperature);
        new NorvolinProbeIF(null, owner).start(contamination);
        try {
            // The wait ends only when both a temperature reading with temperature1 above 0 and a
            // contamination reading with value2 above 0 have arrived.
            waitFor(() -> readings.stream().anyMatch(r -> r instanceof NorvolinTemperProbe && ((NorvolinTemperProbe) r).temperature1 > 0)
                    && readings.stream().anyMatch(r -> r instanceof NorvolinCSPProbe && ((NorvolinCSPProbe) r).value2 > 0));
        } finally {
            temperature.stop();
            contamination.stop();
        }
    }
}
