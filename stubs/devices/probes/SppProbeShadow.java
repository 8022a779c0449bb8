/*
 * Part of the SPP probe stand-in: Robolectric's BluetoothDevice shadow, handing each RFCOMM socket
 * that the app opens to the SppProbeStandIn at that address.
 */
package probes;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class SppProbeShadow extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice probeDevice;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
        SppProbeStandIn.attach(probeDevice.getAddress(), socket);
        return socket;
    }
}
