/*
 * Stand-in for a temperature probe (see SppProbeStandIn): answers each 128-byte request with a
 * 128-byte packet holding the fields that the request's mask asks for, closed by a CRC-16.
 */
package probes;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

public class TemperatureProbeStandIn extends SppProbeStandIn {
    public static final float GLITCH = 99.9f;
    private static final int PACKET = 128;
    private final String probeName;
    private volatile float temperature = 20f;

    public TemperatureProbeStandIn(String address, String name) {
        super(address, name);
        this.probeName = name;
    }

    public void setTemperature(float celsius) {
        temperature = celsius;
    }

    /**
     * CRC-16 with the reflected polynomial 0xA001 from 0, complemented, low byte sent first.
     */
    static int crc16(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        crc = ~crc & 0xFFFF;
        return ((crc & 0xFF) << 8) | (crc >>> 8);
    }

    private static void putInt(byte[] packet, int offset, long value) {
        for (int i = 0; i < 4; i++) {
            packet[offset + i] = (byte) (value >> (8 * i));
        }
    }

    private static long encodeTemperature(float celsius) {
        return Math.round((celsius + 300.0) * 100000.0);
    }

    @Override
    protected byte[] answer(InputStream requests, boolean glitch) throws IOException {
        byte[] request = readFully(requests, PACKET);
        int received = ((request[126] & 0xFF) << 8) | (request[127] & 0xFF);
        if (request[0] != 1 || received != crc16(request, 126)) {
            return null;
        }
        int mask = (request[2] & 0xFF) | ((request[3] & 0xFF) << 8);
        byte[] packet = new byte[PACKET];
        packet[0] = 1;
        packet[1] = 1;
        packet[2] = (byte) mask;
        packet[3] = (byte) (mask >> 8);
        if ((mask & 1) != 0) {
            byte[] name = probeName.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(name, 0, packet, 4, Math.min(name.length, 31));
        }
        if ((mask & 4) != 0) {
            putInt(packet, 54, encodeTemperature(glitch ? GLITCH : temperature));
        }
        if ((mask & 0x40) != 0) {
            putInt(packet, 74, 0xFFFFFFFFL);
        }
        if ((mask & 0x400) != 0) {
            packet[94] = (byte) 0x34;
            packet[95] = (byte) 0x02;
            putInt(packet, 96, encodeTemperature(25f));
        }
        if ((mask & 0x1800) != 0) {
            Calendar start = Calendar.getInstance();
            start.set(2005, 1, 1);
            putInt(packet, 112, (System.currentTimeMillis() - start.getTimeInMillis()) / 1000);
        }
        if ((mask & 0x8000) != 0) {
            packet[120] = 0x10;
            packet[121] = 0x40;
        }
        int crc = crc16(packet, 126);
        packet[126] = (byte) (crc >> 8);
        packet[127] = (byte) crc;
        return packet;
    }
}
