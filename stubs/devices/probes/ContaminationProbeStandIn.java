/*
 * Stand-in for a contamination probe (see SppProbeStandIn): answers 0xAA frames (length in bytes
 * 1-2, command at 8, a closing byte that makes the frame sum to zero) for coefficients, date,
 * number, channel selection and measurements.
 */
package probes;

import java.io.IOException;
import java.io.InputStream;

/**
 * answer drops a request that doesn't open with 0xAA or doesn't sum to zero, and chooses the reply
 * by its command byte. frame fills the header with the current probe id, and close writes the byte
 * that zeroes the sum. Floats go out big-endian, a glitched measurement carries 9999 for both
 * samples, and command 2 takes request byte 13 as the new probe id.
 */
public class ContaminationProbeStandIn extends SppProbeStandIn {
    private static final byte SOF = (byte) 0xAA;
    private static final int GLITCH = 9999;
    private volatile int probeId;
    private final float scaleE;
    private final float scaleD;
    private final float divisor;
    private volatile int gSample;
    private volatile int fSample;

    /**
     * @param channels the channel mask (1, 2 or 3) the probe measures
     */
    public ContaminationProbeStandIn(String address, String name, int channels, float scaleE, float scaleD, float divisor) {
        super(address, name);
        this.probeId = 0xC0 | channels;
        this.scaleE = scaleE;
        this.scaleD = scaleD;
        this.divisor = divisor;
    }

    public void setSamples(int g, int f) {
        gSample = g;
        fSample = f;
    }

    private static void putFloat(byte[] frame, int offset, float value) {
        int bits = Float.floatToIntBits(value);
        for (int i = 0; i < 4; i++) {
            frame[offset + i] = (byte) (bits >> (24 - 8 * i));
        }
    }

    private byte[] frame(int length, int command) {
        byte[] frame = new byte[length];
        frame[0] = SOF;
        frame[1] = (byte) (length >> 8);
        frame[2] = (byte) length;
        frame[4] = (byte) probeId;
        frame[8] = (byte) command;
        return frame;
    }

    private static byte[] close(byte[] frame) {
        byte sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        frame[frame.length - 1] = (byte) -sum;
        return frame;
    }

    @Override
    protected byte[] answer(InputStream requests, boolean glitch) throws IOException {
        byte[] header = readFully(requests, 3);
        int length = ((header[1] & 0xFF) << 8) | (header[2] & 0xFF);
        byte[] request = new byte[length];
        System.arraycopy(header, 0, request, 0, 3);
        System.arraycopy(readFully(requests, length - 3), 0, request, 3, length - 3);
        byte sum = 0;
        for (byte b : request) {
            sum += b;
        }
        if (header[0] != SOF || sum != 0) {
            return null;
        }
        byte[] frame;
        switch (request[8]) {
            case 4:
                frame = frame(34, 4);
                putFloat(frame, 12, scaleE);
                putFloat(frame, 25, divisor);
                putFloat(frame, 29, scaleD);
                break;
            case 0:
                frame = frame(17, 0);
                frame[13] = 17;
                frame[14] = 12;
                frame[15] = 26;
                break;
            case 1:
                frame = frame(16, 1);
                frame[13] = 0x01;
                frame[14] = 0x2C;
                break;
            case 8:
                frame = frame(14, 8);
                int g = glitch ? GLITCH : gSample;
                int f = glitch ? GLITCH : fSample;
                frame[9] = (byte) (g >> 8);
                frame[10] = (byte) g;
                frame[11] = (byte) (f >> 8);
                frame[12] = (byte) f;
                break;
            case 2:
                probeId = request[13] & 0xFF;
                frame = frame(10, 2);
                break;
            default:
                return null;
        }
        return close(frame);
    }
}
