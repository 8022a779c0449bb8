/*
 * Runs a polling loop, on whatever thread executes run(), that talks to a temperature probe over a
 * Bluetooth serial link or simulates one in demo mode. When a device is set, run() connects and
 * then, on each pass, sends a 128-byte request once the wait timer has expired and reads a
 * 128-byte reply. The reply's CRC is checked, and the fields selected by its bit mask are parsed
 * into the shared probe object. Every parsed packet and demo step is pushed to the listener as a
 * message, and a refused message stops the loop.
 */
package com.norvolin.android.probeif;

import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Message;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.UUID;

public class BluetoothProbeConnection implements Runnable
{
	// serial port profile service
	private static final UUID	SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	NorvolinProbeIF 	listener;
	private BluetoothSocket	socket = null;
	private OutputStream	outputStream = null;
	private InputStream 	inputStream = null;
	/**
	 * Read by run() on every pass; it is set by stop() or by a refused sendProbeUpdate.
	 */
	private volatile boolean	stopped = false;
	private volatile boolean	demoMode = false;
	private Random			random = new Random();
	/**
	 * Handshake progress: 0 before the first valid packet, 1 while waiting for the name and date,
	 * 2 when ready. Demo mode uses 10 for its ramp.
	 */
	private int 			state = 0;
	private byte[]			recvBuffer;
	private byte[]			sendBuffer;
	private NorvolinTemperProbe 	probe;
	private boolean			connected;
	/**
	 * Milliseconds until the next request or demo step. run() subtracts the elapsed time from it
	 * on each pass.
	 */
	private long			waitMillis;


	public BluetoothProbeConnection(NorvolinProbeIF listener) {
		this.listener = listener;
		probe = new NorvolinTemperProbe();
		state = 0;
		resetProbe();
		connected = false;
		sendBuffer = new byte[144];
		recvBuffer = new byte[144];
	}

	private void log(String msg) {
		listener.log(msg);
	}
		

	/**
	 * Byte 0 is the command and bytes 2–3 are a little-endian field mask. The CRC is read
	 * big-endian from bytes 126–127. For example, mask bytes 0x04,0x04 give ps 0x0404, so
	 * temperature 1 and the aux fields are parsed.
	 */
	private void handlePacket(byte[] buffer, int cnt) {
		int 	received, calculated;
		int 	cmd = ((int)buffer[0]) & 0xff;

		int 	ps = (((int)buffer[3]) & 0xff) << 8;
		ps |= ((int)buffer[2]) & 0xff;

		received = (((int)buffer[126]) & 0xff) << 8;
		received |= ((int)buffer[127]) & 0xff;
		calculated = crc16(buffer, 126);

		// A bad CRC drops the packet before the state or the probe is touched, and nothing is sent
		// to the listener.
		if (received != calculated)
		{
				log("etimsg, cs err len=" + cnt + " cs=" + Integer.toHexString(received) + " calc=" + Integer.toHexString(calculated));
				return;
		}

		switch (state) {
			case 0:
				listener.setState(3);
				state++;
				break;
			case 1:
				if (probe.date != null && probe.name != null) {
					state = 2;
					listener.setState(0);
				}
				break;
			}
	
		switch (cmd) {
		case 1:
			if ((ps & 1) != 0) {
				parseName(buffer, 4);
			}
			if ((ps & 0x0400) != 0) {
				// 12-bit aux value, little-endian, taken from bytes 94–95.
				probe.auxValue = ((buffer[95] & 0xff) << 8) | (buffer[94] & 0xff);
				probe.auxValue &= 0xfff;		
				probe.auxTemperature = parseTemperature(buffer, 96);
			}
			// Seconds counter, read as a 32-bit little-endian value from bytes 112–115.
			if ((ps & 0x1800) != 0)
				setDate((((long)(buffer[115]&255) << 8 | (long)(buffer[114]&255)) << 8 | (long)(buffer[113]&255)) << 8 | (long)(buffer[112]&255));

			if ((ps & 0x8000) != 0) {
				setSensorType(1, buffer[120]);
				setSensorType(2, buffer[121]);
			}
			if ((ps & 0x0004) != 0) {
				probe.temperature1 = parseTemperature(buffer, 54);
				// parseTemperature returns -400 for an invalid reading, so any value below -300
				// marks the sensor with state 4.
				if (probe.temperature1 < -300) probe.sensorState1 = 4;
			}
			if ((ps & 0x0040) != 0) {
				probe.temperature2 = parseTemperature(buffer, 74);
				if (probe.temperature2 < -300) probe.sensorState2 = 4;
			}
			// Command 1 clears bit 0 of flags, and command 3 sets it.
			probe.flags &= ~1;
			break;
		case 3:
			probe.flags |= 1;
			break;
		case 5: 
			log ("POWERDOWN from probe");
			break;
		}
		sendProbeUpdate();
	}

	/**
	 * Bitwise CRC over the first len bytes, using the reflected polynomial 0xA001 and a start
	 * value of 0. The result is complemented and its two bytes are swapped, so the big-endian
	 * store in bytes 126–127 puts the low byte first on the wire.
	 */
	private int crc16(byte[] buffer, int len) {
		int i, j, crc;
		byte b;
		crc = 0;
		for (i=0;i<len;i++, i=(byte)i) {
			b = (byte) ((int)buffer[i] & 0xff);
			for (j=0;j<8;j++, j=(byte)j) {
				if (((crc & 1) ^ (b & 1)) != 0) {
					crc >>= 1;
					crc ^= 0xa001;
				}
				else
					crc >>= 1;
				b >>= 1;
			}
		}
		crc = ~crc;
		crc = (crc >> 8) & 0xff | (crc << 8);
		return crc & 0xffff;
	}

	/**
	 * Reports state 2 before the attempt. Any failing step closes whatever was opened and reports
	 * state 4. connected becomes true only after both streams are obtained, and until then run()
	 * keeps retrying.
	 */
	private void connect() {
 		listener.setState(2);
		connected = false;
		try {
			socket = listener.device.createRfcommSocketToServiceRecord(SPP_UUID);
		}
		catch (Exception e) {
			log("etie10: " + e.getMessage());
			listener.setState(4);
			return;
		}
		log("Connecting to "+ listener.device.getName());

		try {
			socket.connect();
			log("connect ok");
		}
		catch (Exception e) {
			log("etie20: " + e.getMessage());
			disconnect();
			listener.setState(4);
			return;
		}

		try {
			outputStream = socket.getOutputStream();
		}
		catch (Exception e)
		{
			log("etie30: " + e.getMessage());
			disconnect();
			listener.setState(4);
			return;
		}

		try {
			inputStream = socket.getInputStream();
		}
		catch (Exception e)
		{
			log("cspe40: " + e.getMessage());
			disconnect();
			listener.setState(4);
			return;
		}

		connected = true;
		log ("btspp connected");
	}

	/**
	 * Each close has its own try, so a failure on one stream still lets the others close. Clearing
	 * connected makes run() reconnect on its next pass.
	 */
	private void disconnect() {
		connected = false;
		listener.setState(1);
		try { if (inputStream != null) 
			inputStream.close(); inputStream = null; } 
		catch (Exception e) { log("is_c: " + e.toString());}
		try { if (outputStream != null) 
			outputStream.close(); 
			outputStream = null; } 
		catch (Exception e) { log("os_c: " + e.toString());}
		try { if (socket != null) 
			socket.close(); 
			socket = null; }
		catch (Exception e) { log("so_c" + e.toString());}
	}


	/**
	 * State 0 moves to 1 after a 250 ms wait, and state 1 moves to 10 with the sensor active at 0.
	 * In state 10, temperature 1 rises by 0.8 every 250 ms. Once it passes 20.7 (after about 26
	 * steps), it jumps to a random value in the range from -20 to 20.
	 */
	private void updateDemo() {
		// simulate a temperature run
		if (waitMillis > 0)
			return;
		
		switch (state) {
			case 0:
				state++;
				listener.setState(3);
				waitMillis = 250;
				break;
			case 1:
				state = 10;
				listener.setState(0);
				probe.sensorState1 = 1;
				probe.temperature1 = 0;
				break;
			case 10:
				probe.temperature1 += 0.8;
				if (probe.temperature1 > 20.7) {
					probe.temperature1 = random.nextDouble()*20.0;
					if (random.nextDouble() < 0.5)
						probe.temperature1 *= -1.0;
				}
				waitMillis = 250;
				break;
		}
		sendProbeUpdate();
	}

	private void sendRequest() {
		int i,ps;

		if (waitMillis > 0)
			return;

		// Temperatures (4, 64), aux (1024) and sensor types (0x8000) are always requested. Name
		// (1) and date (0x1800) are requested only until they are known. A fresh probe gives
		// 0x9C45; once both are known, the mask is 0x8444.
		ps = 0;
		ps |= 4;
		ps |= 64;
		ps |= 1024;
		if (probe.name == null)	
			ps |= 1;
		if (probe.date == null) {
			ps |= 0x0800;
			ps |= 0x1000;
		}
		ps |= 0x8000;

		sendBuffer[0] = 1;
		sendBuffer[1] = 1;
		sendBuffer[2] = (byte)(ps & 255);
		sendBuffer[3] = (byte)((ps >> 8) & 255);

		// The payload is zeroed, and i ends at 128 after the two CRC bytes, so write sends exactly
		// 128 bytes.
		for (i=4;i<126;i++)
			sendBuffer[i] = 0;
		int crc = crc16(sendBuffer, 126);
		sendBuffer[i++] = (byte)((crc >> 8) & 0xff);
		sendBuffer[i++] = (byte)(crc & 0xff);

		// poll slower once the probe is ready
		if (state < 2)
			waitMillis = 500;
		else
			waitMillis = 250;
		
		if (!write(sendBuffer, i))
			disconnect();
	}

	/**
	 * Collects exactly 128 bytes into recvBuffer. It gives up after 200 consecutive 1 ms polls
	 * with no data, and any received byte resets that count. A read error also ends the loop. A
	 * partial packet is discarded, because the next call starts again at index 0.
	 */
	private void receiveResponse() {
		int 	retries, i, n, maxSize;
		
		n = available();
		if (n == 0)
			return;
		if (n < 0) {
			disconnect();
			return;
		}
		
		retries = 200;
		maxSize = 128;
		n = 0;
		i = 0;
		
		while (maxSize > 0 && retries > 0 && n >= 0) {
			int avail = available();
			if (avail <= 0) {
				retries--;
				sleep(1L);
				continue;
			}
			// Caps the read so it never goes past the 128 bytes of the current packet.
			avail = (avail < maxSize) ? avail : maxSize; 
					
			try {
				n = inputStream.read(recvBuffer, i, avail);
			}
			catch (Exception e) {
				log(e.toString());
				n = -1;
			}
			if (n <= 0)
				continue;
			maxSize -= n;
			i += n;
			if (maxSize > 0) {
				retries = 200; // resetting on any response byte...
				continue;
			}
			// maxSize is now 0, so the loop ends after handling this one packet.
			handlePacket(recvBuffer, i);
		}		
	}

	/**
	 * -300 marks a temperature that has not been read yet. It sits just above the -400 that
	 * parseTemperature returns for an invalid reading.
	 */
	private void resetProbe() {
		probe.name = null;
		probe.date = null;
		probe.temperature1 = -300;
		probe.temperature2 = -300;
		probe.flags = 0;
		probe.auxValue = 0;
		probe.auxTemperature = 25;
		probe.sensorState1 = 0;
		probe.sensorState2 = 0;		
	}

	/**
	 * Sends the probe as a message with what 8 and arg1 3. If the listener refuses it, the loop is
	 * stopped.
	 */
	private boolean sendProbeUpdate() {
		Bundle b = new Bundle();
		b.putParcelable(null, probe);
		Message msg = Message.obtain(null, 8, 3, 0);
		msg.setData(b);
		if (!listener.sendMessage(msg)) {
			stopped = true;
			return false;
		}
		return true;
	}

	@Override
	public void run() {
		long prev, timeDelta, now;
		prev = System.currentTimeMillis();

		while (!stopped) {
			if (Thread.currentThread().isInterrupted()) {
				stopped = true;
				break;
			}
			if (demoMode) {
				updateDemo();
				sleep(1L);
			} else {
				if (listener.device == null) {
					sleep(100L);
					continue;
				}
				// Resets the handshake and the probe data before each attempt. A failed connect
				// leaves connected false, so the attempt repeats on the next pass.
				if (!connected) {
					state = 0;
					sleep(5L);
					resetProbe();
					connect();
					continue;
				}
				sendRequest();
				receiveResponse();
				sleep(1L);
			}
			now = System.currentTimeMillis();
			timeDelta = now - prev;
			// Forces at least 1 ms per pass, so waitMillis always counts down.
			if (timeDelta <= 0)
				timeDelta = 1;
			if (waitMillis > 0) {
				waitMillis -= timeDelta;
				prev = now;
			}
			else
				prev = now;
		}
		// Closes the link once the loop ends, whether through stop(), an interrupt or a refused
		// message.
		disconnect();
		sendBuffer = null;
		recvBuffer = null;
	}


	private void sleep(Long sleepTime) {
		try {
			Thread.sleep(sleepTime);
		} catch (InterruptedException e) {
			// kept, so that run sees it and stops
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Returns -1 on error, which receiveResponse treats as a lost link and answers by
	 * disconnecting.
	 */
	private int available() {
		int cnt;
		try { cnt = inputStream.available(); } 
		catch (Exception e) {
			log("etie70: " + e.toString());
			return -1;
		}
		return cnt;
	}


	/**
	 * x is a count of seconds added to Calendar.set(2005, 1, 1), keeping the current time of day.
	 * Calendar counts months from 0, so one is added for the printed month.
	 */
	private void setDate(long x) {
		Calendar cal = Calendar.getInstance();
		cal.set(2005, 1, 1);
		cal.setTimeInMillis(cal.getTimeInMillis() + (x*1000));
		// Formats the date as two-digit year, month and day, each zero-padded and separated by
		// hyphens.
		probe.date = String.format("%02d-%02d-%02d", (cal.get(cal.YEAR)%100), (cal.get(cal.MONTH) + 1) , (cal.get(cal.DAY_OF_MONTH)));
	}

	/**
	 * Reads a 32-bit little-endian value in units of 0.00001 degrees with an offset of 300. For
	 * example, 32,500,000 gives 325 - 300 = 25.0.
	 */
	float parseTemperature(byte[] b, int i) {
		long l = (long)(b[(i+0)]&255);
		l |= (((long)(b[(i+1)]&255) << 8L) | ((long)(b[(i+2)]&255) << 16L) | ((long)(b[(i+3)]&255) << 24L));

		// upper 24 bits all set: no valid reading
		if ((l & 0xffffff00L) == 0xffffff00L)
			return -400;
		return (float)(((double)l)/100000.0-300.0);
	}

	private boolean write(byte[] buf, int bufLen) {
		try { outputStream.write(buf, 0, bufLen);
		} catch (Exception e) {
			log("etie50: " + e.toString());
			return false;
		}
		return true;
	}

	/**
	 * Maps the high nibble of the type byte: 1–3 and 5 give 1, 4 gives 2, 14 gives 3, and anything
	 * else gives 0. Any idx other than 1 writes to sensor 2.
	 */
	private void setSensorType(int idx, byte b) {
		byte val = 3;
		int sensorType = 0xff&b;
		sensorType >>= 4;
		switch (sensorType) {
		case 1:
		case 2:
		case 3:
			val = 1;
			break;
		case 4:
			val = 2;
			break;
		case 5:
			val = 1;
			break;
		case 14:
			val = 3;
			break;
		default:
			val = 0;
			break;
		}
		if (idx == 1) 
			probe.sensorState1 = val;
		else 
			probe.sensorState2 = val;
	}

	public void stop() {
		stopped = true;
	}

	/**
	 * Resets the handshake and the probe. In demo mode it fills in the name and date directly. The
	 * 50 ms wait delays the first step.
	 */
	public boolean setDemoMode(boolean demo) {
		demoMode = demo;
		state = 0;
		resetProbe();
		if (demoMode) {
			probe.date = "16-03-08";
			probe.name = "0";
			probe.flags = 0;
			listener.setState(2);
		}
		log("demo: " + demoMode);
		waitMillis = 50L;
		return true;
	}

	/**
	 * Reads at most 32 bytes starting at offset o, stopping early at a zero byte.
	 */
	private void parseName(byte[] b, int o) {
			StringBuilder sb = new StringBuilder();
			char c;
			for (int idx = 0; idx < 32; ++idx) {
					c = (char) b[(o+idx)];
					if (c == '\0')
							break;
					sb.append(c);
			}
			probe.name = sb.toString();
	}

	public void close() {
		disconnect();
	}

}
