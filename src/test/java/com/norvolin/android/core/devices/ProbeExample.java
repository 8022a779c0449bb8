/*
 * Connects a TemperatureProbeStandIn through ProbeManager provider 1, with SppProbeShadow
 * installed, and prints each connection event and temperature reading that reaches the listeners.
 * It enables the shadow adapter and grants BLUETOOTH_CONNECT, then registers both listeners before
 * starting the provider so the first events are caught. It pumps the main looper for about three
 * seconds and then stops the provider. It asserts nothing; the printed lines are its output.
 */
package com.norvolin.android.core.devices;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.norvolin.delivery.TestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import probes.SppProbeShadow;
import probes.TemperatureProbeStandIn;

/**
 * The README's probe example: a ProbeManager from the factory connects a paired temperature probe
 * (the stand-in) and prints what reaches its listeners for three seconds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, shadows = SppProbeShadow.class)
public class ProbeExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The probe has an address and a name; the saved selection below combines them as "name
        // (address)".
        TemperatureProbeStandIn paired = new TemperatureProbeStandIn("00:AA:BB:CC:DD:07", "TP-7");
        paired.setTemperature(4.2f);

        ProbeManager probeManager = ProbeManagerFactory.getProbeManager(app);
        // ProbeRecorder is subclassed so that only the overridden events print.
        probeManager.addConnectionListener(new ProbeRecorder() {
            @Override
            public void onDeviceConnecting() {
                System.out.println("probe: connecting");
            }

            @Override
            public void onDeviceInitializing() {
                System.out.println("probe: initializing");
            }

            @Override
            public void onDeviceConnected() {
                System.out.println("probe: connected");
            }

            @Override
            public void onDeviceDisconnected() {
                System.out.println("probe: disconnected");
            }
        });
        probeManager.registerDataListener(new ProbeRecorder() {
            @Override
            public void onTemperatureMeasurementReceived(double probeTemp, double chamTemp) {
                // %.1f rounds to one decimal, so a reading of 4.2 prints as "4.2 °C".
                System.out.printf("probe: %.1f °C (ambient %.1f °C)%n", probeTemp, chamTemp);
            }
        });
        probeManager.setProvider(1, app);
        // The selection is saved and read back, and that value is what startProvider receives.
        probeManager.saveSelectedBTDevice("TP-7 (00:AA:BB:CC:DD:07)");
        probeManager.startProvider(1, probeManager.getSelectedBTDevice());
        // 300 rounds of idle with a 10 ms sleep give about three seconds of real time, during
        // which other threads post to the main looper and idle runs what they posted.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        probeManager.stopProvider();
        // The short sleep and a final idle let work posted after stopProvider run before the test
        // ends.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
