/*
 * Stand-in for a serial (SPP) probe, a device that can't be had here. It is paired with
 * Robolectric's Bluetooth adapter and answers over the RFCOMM socket that the app opens to it
 * (SppProbeShadow hands the socket over), on a thread of its own, as the probe's firmware would.
 * A probe can drop its link and stay out of range, and send one corrupted answer.
 */
package probes;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class SppProbeStandIn {
    private static final Map<String, SppProbeStandIn> PROBES = new ConcurrentHashMap<>();

    private final BluetoothDevice device;
    private volatile boolean inRange = true;
    private volatile boolean corruptNext;
    private volatile InputStream requests;
    private volatile OutputStream answers;

    protected SppProbeStandIn(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        PROBES.put(address, this);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * The app opened a socket to the probe at this address.
     */
    static void attach(String address, BluetoothSocket socket) {
        SppProbeStandIn probe = PROBES.get(address);
        if (probe != null) {
            probe.serve(shadowOf(socket));
        }
    }

    private void serve(ShadowBluetoothSocket socket) {
        if (!inRange) {
            socket.setConnectException(new IOException("probe out of range"));
            return;
        }
        requests = socket.getOutputStreamSink();
        answers = socket.getInputStreamFeeder();
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    boolean corrupt = corruptNext;
                    corruptNext = false;
                    byte[] answer = answer(requests, corrupt);
                    if (answer != null) {
                        if (corrupt) {
                            answer[answer.length - 1] ^= 0x5A;
                        }
                        answers.write(answer);
                        answers.flush();
                    }
                }
            } catch (IOException e) {
                // the link is gone
            }
        }, "probe " + device.getAddress());
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Reads one request and gives the answer to it, or null for none.
     *
     * @param glitch the answer goes out corrupted: it carries a reading that the probe did not take
     */
    protected abstract byte[] answer(InputStream requests, boolean glitch) throws IOException;

    /**
     * The probe sends its next answer corrupted, with a wrong checksum.
     */
    public void corruptNextAnswer() {
        corruptNext = true;
    }

    /**
     * The probe goes out of range: the link breaks and no new one is answered.
     */
    public void dropLink() throws IOException {
        inRange = false;
        if (requests != null) {
            requests.close();
        }
    }

    /**
     * Reads the given number of bytes as they come. The app's writes are not flushed, so the
     * stand-in looks for them rather than waiting in the pipe.
     */
    protected static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        int read = 0;
        while (read < length) {
            if (in.available() == 0) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                continue;
            }
            int n = in.read(data, read, Math.min(length - read, in.available()));
            if (n < 0) {
                throw new IOException("link closed");
            }
            read += n;
        }
        return data;
    }
}
