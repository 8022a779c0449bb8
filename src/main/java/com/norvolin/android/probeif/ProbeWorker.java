/*
 * Runs a background loop that talks to a probe over a Bluetooth RFCOMM serial link, or simulates
 * one in demo mode, and publishes readings to the listener. Each pass of run connects when needed,
 * then calls sendRequest, which builds a framed command chosen by state, and readResponse, which
 * collects one frame byte by byte and hands it to parseMessage; the reply's command then sets
 * state for the next request. waitMillis is a countdown shared by these methods: requests are
 * skipped while it is positive, and run subtracts the real elapsed time on each pass. Public
 * methods only set fields that the loop reads on its next pass.
 */
package com.norvolin.android.probeif;

import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.UUID;

public class ProbeWorker implements Runnable {

	/**
	 * Standard Serial Port Profile service UUID used to open the RFCOMM socket.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	NorvolinProbeIF listener;

	private NorvolinCSPProbe probeData;

	private BluetoothSocket socket = null;
	private OutputStream outputStream = null;
    private InputStream inputStream = null;

	/**
	 * Becomes true only after the socket and both streams were obtained; run calls connect on
	 * every pass while it is false.
	 */
	private boolean connected;
	private volatile boolean closeRequested = false;
	private volatile boolean stopped = false;

	private volatile boolean demoMode = false;

	private byte[] txBuffer;
	private byte[] rxBuffer;

	private static final byte SOF = ((byte)0xAA);
	
	private final Random random = new Random();
	
	/**
	 * Countdown in milliseconds; sendRequest and stepMeasurement return at once while it is
	 * positive.
	 */
	private long waitMillis;
	
	/**
	 * Ring positions into gSamples and fSamples; each measurement overwrites one of the four
	 * slots.
	 */
	private int gIndex;
	private int fIndex;
	
	/**
	 * Set by resetProbeData and cleared once fIndex wraps to 0, so four fresh samples are in the
	 * sums before the first report.
	 */
	private boolean warmingUp;
	
	private int[] gSamples = new int[4];
	private int[] fSamples = new int[4];
	
	/**
	 * Coefficients from the probe; each value is scale * raw / scaleDivisor.
	 */
	private float scaleE;
	private float scaleD;
	private float scaleDivisor;

	/**
	 * 0 means no channel change is pending; otherwise a full probe id, 0xC0 plus channel bits, so
	 * 195 is 0xC3.
	 */
	private int requestedChannel = 195;
	private int probeId;
	/**
	 * Set to 3 by every accepted reply and lowered by each sendRequest call past the wait; wait
	 * states resend while it is positive.
	 */
	private int stepRetries = 0;

	/**
	 * Even states send a request and move to the following odd state, which runs only if no reply
	 * changed state before waitMillis ran out.
	 */
	private int state = 0;

	private void logMessage(String msg) {
		listener.log(msg);
	}
	
	public ProbeWorker(NorvolinProbeIF callback) {
		listener = callback;
		probeData = new NorvolinCSPProbe();
		state = 0;
		resetProbeData();
		probeId = 0;
		requestedChannel = 195;
		connected = false;
		txBuffer = new byte[128];
		rxBuffer = new byte[128];
	}

	/**
	 * Joins four big-endian bytes into IEEE float bits, so 3F 80 00 00 gives 1.0f.
	 */
	private float readFloat(byte[] buffer, int offset) {
		int mantissa;
		mantissa = (buffer[offset + 0] & 0xFF);
		mantissa = mantissa << 8;
		mantissa = mantissa | (buffer[offset + 1] & 0xFF);
		mantissa = mantissa << 8;
		mantissa = mantissa | (buffer[offset + 2] & 0xFF);
		mantissa = mantissa << 8;
		mantissa = mantissa | (buffer[offset + 3] & 0xFF);
		return Float.intBitsToFloat(mantissa);
	}
	
	/**
	 * Returns false on any write exception; sendRequest then disconnects.
	 */
	private boolean writeBytes(byte[] buffer, int len) {
		try {
			this.outputStream.write(buffer, 0, len);
		} catch (Exception e) {
			logMessage("cpse50: " + e.toString());
			return false;
		}
		return true;
	}

	/**
	 * Reports state 2 while trying and 4 on any failure; the disconnect call on a failure first
	 * reports 1, which the following setState(4) overwrites.
	 */
	private void connect() {
		listener.setState(2);
		connected = false;
		try {
			socket = listener.device.createRfcommSocketToServiceRecord(SPP_UUID);
		} catch (IOException e) {
			logMessage("cpse10: " + e.getMessage());
			listener.setState(4);
			return;
		}
		logMessage("Connecting to " + listener.device.getName());
		try {
			socket.connect();
			logMessage("connect ok");
		} catch (Exception e) {
			logMessage("cpse20: " + e.getMessage());
			disconnect();
			listener.setState(4);
			return;
		}
    		
		try {
			outputStream = socket.getOutputStream();
		} catch (Exception e) {
			logMessage("cpse30: " + e.getMessage());
			disconnect();
			listener.setState(4);
			return;
		}

		try {
			inputStream = socket.getInputStream();
		} catch (Exception e) {
			logMessage("cspe40: " + e.getMessage());
			disconnect();
			listener.setState(4);
			return;
		}
		connected = true;
		logMessage("btspp connected");
	}
	
	/**
	 * Closes each stream and the socket in its own try block so one failing close still lets the
	 * others run; connected false makes run reconnect.
	 */
	private void disconnect() {
		connected = false;
		listener.setState(1);
		try {
			if (inputStream != null) {
				inputStream.close();
			}
			inputStream = null;
        } catch (Exception e) {
        	logMessage("is_c: " + e.toString());
        }

		try {
			if (outputStream != null) {
				outputStream.close();
			}
			outputStream = null;
        } catch (Exception e) {
        	logMessage("os_c: " + e.toString());
        }

		try {
			if (socket != null) {
				socket.close();
			}
			socket = null;
        } catch (Exception e) {
        	logMessage("so_c" + e.toString());
        }
    }

	/**
	 * Accepts scaleE and scaleD in (0, 1000] and the divisor in (1, 1000].
	 */
	private boolean coefficientsValid() {
		if ((scaleDivisor <= 1) || (scaleDivisor > 1000)) {
			return false;
		}
		if ((scaleD <= 0) || (scaleD > 1000)) {
			return false;
		}
		if ((scaleE <= 0) || (scaleE > 1000)) {
			return false;
		}
		return true;
	}
	
	private void sendRequest() {
		int pblen = 0;
		int tlen = 0;
		byte crc;

		if (waitMillis > 0) {
			return;
		}

		// frame header; command at offset 8, optional payload after it, checksum last
		txBuffer[0] =  SOF;
		txBuffer[1] = 0;
		txBuffer[2] = 0x0A; // msg length
		txBuffer[3] = 0;
		txBuffer[4] = 0;
		txBuffer[5] = (byte)0xC1;
		txBuffer[6] = 0;
		txBuffer[7] = 0;
		// Every call that gets past the wait uses up one retry, including calls that land on a
		// wait state.
		if (stepRetries > 0) {
			stepRetries--;
		}
		switch (state) {
			case 0: { // request coefficients
				txBuffer[8] = 4;
				state = 1;
				waitMillis = 1000;
				break;
			}
			// The coefficient request got no reply in time: mark status 0xFFFF, clear the data,
			// publish it and ask again.
			case 1: { // no reply, reset
				probeData.status = 0xFFFF;
				resetProbeData();
				sendMessage();
				listener.setState(3);
				state = 0;
				return;
			}
			case 2: { // measure
				txBuffer[8] = 8;
				state = 3;
				waitMillis = 250;
				break;
			}
			// A measurement got no reply: resend while retries remain, else start over with the
			// coefficients.
			case 3: { // monitor measurement
				if (stepRetries > 0) {
					state--;
				} else {
					state = 0;
					listener.setState(3);
				}
				return;
			}
			case 4: { // select the requested channel
				txBuffer[2] += 5;
				txBuffer[8] = 2;
				txBuffer[9] = 2;
				txBuffer[10] = 1;
				txBuffer[11] = 0x5D;
				txBuffer[12] = (byte)0xFF;
				txBuffer[13] = (byte)requestedChannel;
				state = 5;
				waitMillis = 1000;
				pblen = 5;
				break;
			}
			case 5: { // wait for reply
				if (stepRetries > 0) {
					state--;
				} else {
					state = 0;
				}
				return;
			}
			case 6: { // request date
				txBuffer[2] += 4;
				txBuffer[8] = 0;
				txBuffer[9] = 2;
				txBuffer[10] = 3;
				txBuffer[11] = 0x5D;
				txBuffer[12] = 0x71;
				state = 7;
				waitMillis = 1000;
				pblen = 4;
				break;
			}
			case 7: { // wait for reply
				if (stepRetries > 0) {
					state--;
				} else {
					state = 0;
				}
				return;
			}
			case 8: { // request number
				txBuffer[2] += 4;
				txBuffer[8] = 1;
				txBuffer[9] = 2;
				txBuffer[10] = 1;
				txBuffer[11] = 0x5D;
				txBuffer[12] = (byte)0x89;
				state = 9;
				waitMillis = 1000;
				pblen = 4;
				break;
			}
			case 9: // wait for reply
				if (stepRetries > 0) {
					state--;
				} else {
					state = 0;
				}
				return;
			default: {
				state = 0;
				return;
			}
		}
		

		// One command byte plus payload; with pblen 5 the frame is 5 + 9 = 14 bytes, and byte 2 is
		// 10 + 5 = 15.
		tlen = 1 + pblen;
		
		// Two's-complement negation of the byte sum, so the whole frame sums to 0 mod 256, the
		// test parseMessage applies; a sum of 0x34 gives 0xCB + 1 = 0xCC.
		crc = 0;
		for (int i = 0; i < tlen + 8; i++) {
			crc += txBuffer[i];
		}
		crc ^= 0xFF;
		crc += 1;
		txBuffer[tlen + 8] = crc;
		if (writeBytes(txBuffer, tlen + 9) == false) {
			disconnect();
		}
	}

	/**
	 * Drives the demo: states 0 to 6 each wait 1000 ms, state 7 reports ready, and state 10 then
	 * makes random readings every 250 ms.
	 */
	private void stepMeasurement() {
		if (waitMillis > 0) {
			return;
		}
		// Channel mask comes from probeId, which starts at 0 after setDemoMode, so the first state
		// 10 pass reports zeros before probeId takes 195 and both channels, 195 & 3 = 3, turn on.
		probeData.channels = probeId & 0xFF;
		probeData.channels = probeData.channels & 0x03;
		switch (state) {
			case 0: { // get ready for data
				probeData.status = 0x80;
				listener.setState(3);
				state++;
				waitMillis = 1000;
				break;
			}
			// wait a few steps
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6: {
				waitMillis = 1000;
				state++;
				break;
			}
			case 7: {
				probeData.status = 0;
				listener.setState(0);
				state = 10;
				break;
			}
			case 10: { // fake some measurements
				// apply a pending channel request
				if (requestedChannel > 0) {
					probeId = requestedChannel;
					requestedChannel = 0;
				}
				if ((probeData.channels & 0x01) != 0) {
					// raw1 falls in [0, 5.8) and raw2 in [0, 159.2); with the demo coefficients
					// raw1 = 4 gives 7.580132 * 4 / 100, about 0.303.
					probeData.raw1 = random.nextDouble() * 4.0 + random.nextDouble() * 1.8;
				} else {
					probeData.raw1 = 0;
				}
				if ((probeData.channels & 0x02) != 0) {
					probeData.raw2 = random.nextDouble() * 140.7 + random.nextDouble() * 18.5;
				} else {
					probeData.raw2 = 0;
				}
				double d;
				d = (1.0 * scaleD * probeData.raw1) / scaleDivisor;
				probeData.value1 = d;
				d = (1.0 * scaleE * probeData.raw2) / scaleDivisor;
				probeData.value2 = d;
				waitMillis = 250;
			}
			
		}
		// Publishes after every step that passed the wait, the warm-up steps included.
		sendMessage();
	}
	
	private void resetInput() {
        // Drops what has arrived, so reading starts again at the next frame.
        try {
            inputStream.skip(inputStream.available());
        } catch (Exception e) {
        	logMessage("cpse f: " + e.toString());
        }		
	}
	
    /**
     * Returns at once when nothing is pending and disconnects when available fails.
     */
    private void readResponse() {    
	    byte [] rcv_buff = rxBuffer;
	    int	bytesReceived;
	    int bytesExpected;
	    int	timeout;
	    int bytesRead;

	    int available = bytesAvailable();
	    if (available == 0) {
	    	return;
	    }
	    if (available < 0) {
	    	disconnect();
	    	return;
	    }

		bytesReceived = 0;
	    // Starts by expecting 10 bytes; after 3 bytes the length field replaces this, so a length
	    // of 15 leaves 12 more and the frame ends at 15 bytes.
	    bytesExpected = 10;
	    timeout = 200;
	    bytesRead = 0;

	    // 200 straight empty 1 ms polls drop the frame, and each received byte restarts that
	    // count; a read exception sets bytesRead to -1, which ends the loop.
	    while ((bytesExpected > 0) && (timeout > 0) && (bytesRead >= 0)) {
			if (bytesAvailable() <= 0) {
				timeout--;
				sleep(1L);
				continue;
			}
	    	try {
				bytesRead = inputStream.read(rcv_buff, bytesReceived, 1);
			} catch (Exception e1) {
				logMessage(e1.toString());
				bytesRead = -1;
			}
	    	if (bytesRead <= 0) {
	    		continue;
	    	}
	    	bytesExpected -= bytesRead;
	    	bytesReceived += bytesRead;
	    	if ((bytesReceived == 1) && (rcv_buff[0] != SOF)) {
	    		resetInput();
				bytesExpected = 0;
	    	} else if (bytesReceived == 3) {
	    		int payload_len;
	    		payload_len = ((int)rcv_buff[1] & 0xFF) * 256 + ((int)rcv_buff[2] & 0xFF);
	    		// Lengths outside 9 to 127 mean the stream is out of step, so pending input is
	    		// flushed.
	    		if ((payload_len <= 8) || (payload_len >= 128)) {
		    		resetInput();
					bytesExpected = 0;
	    		} else {
		    		bytesExpected = payload_len - 3;
	    		}
	    	} else {
		    	if (bytesExpected <= 0) {
		    		parseMessage(rcv_buff, bytesReceived);
		    	}
	    	}
	    	timeout = 200;
	    }
	}	

    /**
     * Clears identity, readings and sample positions but leaves status and coefficients; old slot
     * contents stay until warmingUp has seen four new samples.
     */
    private void resetProbeData() {
		probeData.number = null;
		probeData.date = null;
    	probeData.raw1 = 0;
    	probeData.raw2 = 0;
    	probeData.value1 = 0;
    	probeData.value2 = 0;
		gIndex = 0;
		fIndex = 0;
		warmingUp = true;    	
    }
    
	/**
	 * Wraps probeData in a Bundle under a null key with what 8 and arg1 2; if the listener refuses
	 * the message, the worker stops.
	 */
	private boolean sendMessage() {  
		Bundle bundle = new Bundle();
		bundle.putParcelable(null, probeData);
		Message message = Message.obtain(null, 8, 2, 0);
		message.setData(bundle);
		if (!listener.postMessage(message)) {
			stopped = true;
			return false;
		}
		return true;
	}
	
    /**
     * Demo mode skips all Bluetooth work; with no device the loop polls every 100 ms, and while
     * disconnected it clears state and identity before each connect attempt.
     */
    @Override
    public void run() {
    	long now;
    	long elapsed;
    	long latch;
    	
		latch = System.currentTimeMillis();

		while (!stopped) {
			if (Thread.currentThread().isInterrupted()) {
				stopped = true;
				break;
			}
			if (demoMode) {
				stepMeasurement();
				sleep(1L);
				now =  System.currentTimeMillis();
				elapsed = now - latch;
				latch = now;
				// Elapsed time is at least 1 ms so the countdown still moves when the clock has
				// not advanced or went back.
				if (elapsed <= 0) {
					elapsed = 1;
				}
				if (waitMillis > 0) {
					waitMillis -= elapsed;
				}
				continue;
			}
	    	if (closeRequested) {
	    		closeRequested = false;
	    		disconnect();
	    	}
	    	if (listener.device == null) {
	    		sleep(100L);
	    		continue;
	    	}
	    	if (!connected) {
	    		sleep(5L);
	    		state = 0;
	    		probeData.number = null;
	    		probeData.date = null;
	    		probeData.status = 0xFFFF;
	    		connect();
	    		continue;
	    	}
	    	sendRequest();
			readResponse();
			sleep(1L);
			now =  System.currentTimeMillis();
			elapsed = now - latch;
			latch = now;
			if (elapsed <= 0) {
				elapsed = 1;
			}
			if (waitMillis > 0) {
				waitMillis -= elapsed;
			}
		}
    	disconnect();
		txBuffer = null;
    	rxBuffer = null;
    }
    
	/**
	 * Puts the interrupt flag back so the next run pass sees it.
	 */
	private void sleep(Long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// kept, so that run sees it and stops
			Thread.currentThread().interrupt();
		}		
	}

	/**
	 * Formats each part with two digits, so 16, 3, 2 gives "16-03-02".
	 */
	private void setDate(int year, int month, int day) {
		probeData.date = String.format("%02d-%02d-%02d", year, month, day);
	}
    	
	/**
	 * Returns -1 when available throws, which readResponse treats as a broken link.
	 */
	private int bytesAvailable() {  
	    int numBytes;	 	
	    
	    try {
	    	numBytes = inputStream.available();
	    } catch (Exception e) {
	    	logMessage("cpse70: " + e.toString());
	    	numBytes = -1;
	    } 
	    return numBytes;
	}
	

	/**
	 * Accepts a frame only when its length is 9 to 127, it starts with SOF, all its bytes sum to 0
	 * and the probe id at byte 4 has both top bits set; the status is bytes 6 and 7, big-endian.
	 */
	private void parseMessage(byte[] buffer, int len) {  
		int	i;
		int mantissa;
		byte crc;

	    if ((len <= 8) || (len >= 128)) {
			logMessage("invalid csp msg 0=" + len);
			return;
		}
		if (buffer[0] != SOF) {
			logMessage("invalid csp msg 1");
			return;
		}
		
		crc = 0;
		for (i = 0; i < len; i++) {
			crc += buffer[i];
		}
		if (crc != 0) {
			logMessage("csp msg corrupted");
			return;
		}
	    probeId = buffer[4] & 0xFF;
	    if ((probeId & 0xC0) != 0xC0) {
				probeData.status = 0xFFFF;
				logMessage("unsupported probe " + Integer.toHexString(probeId));
				return;
	    }
		probeData.status = (int)buffer[6] & 0xFF;
		probeData.status <<= 8;
		probeData.status |= (int)buffer[7] & 0xFF;
		stepRetries = 3;
		
		// The probe already reports the requested channel, so the request is done.
		if ((requestedChannel > 0) && (requestedChannel == probeId)) {
			requestedChannel = 0;
		}
		probeData.channels = probeId & 0x03;
		switch(buffer[8]) {
			case 8: // measurement
				// A measurement while a channel change is pending switches to the channel-select
				// request instead.
				if (requestedChannel > 0) {
					state = 4;
					waitMillis = 50;
					return;
				}	
				// Each sum adds the last four 16-bit samples without dividing; samples 100, 102,
				// 98 and 100 give raw2 = 400.
				mantissa = (int)buffer[9] & 0xFF;
				mantissa = mantissa << 8;
				mantissa |= ((int)buffer[10] & 0xFF);
				gSamples[gIndex] = mantissa;
				gIndex++;
				if (gIndex > 3) {
					gIndex = 0;
				}
				probeData.raw2 = 0;
				for (byte i0 = 0; i0 < 4; i0++) {
					probeData.raw2 += gSamples[i0];
				}
				probeData.value2 = (1.0 * scaleE * probeData.raw2) / scaleDivisor;
				mantissa = (int)buffer[11] & 0xFF;
				mantissa = mantissa << 8;
				mantissa |= (int)buffer[12] & 0xFF;
				fSamples[fIndex] = mantissa;
				fIndex++;
				if (fIndex > 3) {
					fIndex = 0;
				}
				probeData.raw1 = 0;
				for (byte i0 = 0; i0 < 4; i0++) {
					probeData.raw1 += fSamples[i0];
				}
				probeData.value1 = (1.0 * scaleD * probeData.raw1) / scaleDivisor;
				// Sets up the next measurement request once the one in flight is answered.
				if (state == 3) {
					state = 2;
				}
				// report only once all four samples have been filled
				if (warmingUp) {
					if (fIndex != 0) {
						return;
					}
					warmingUp = false;
				}
				break;
			case 4: // coefficients
				// Reads the floats at offsets 12, 29 and 25; invalid values drop the frame and
				// leave state unchanged.
				scaleE = readFloat(buffer, 12);
				scaleD = readFloat(buffer, 29);
				scaleDivisor = readFloat(buffer, 25);
				if (!coefficientsValid()) {
					logMessage("unrealistic coefficients");
					return;
				}
				// Any status bit in 0x10F1 restarts from the coefficients; otherwise date and
				// number are fetched first, and only from state 1 does measuring or a channel
				// switch begin.
				if ((probeData.status & 0x10F1) != 0) {
					resetProbeData();
					state = 0;
					listener.setState(3);
				} else if (probeData.date == null) {
					listener.setState(3);
					state = 6;
					waitMillis = 50;
				} else if (probeData.number == null) {
					listener.setState(3);
					state = 8;
					waitMillis = 50;
				} else if (state == 1) {
					if (requestedChannel > 0) {
						if (requestedChannel != probeId) {
							state = 4;
						} else {
							requestedChannel = 0;
							state = 2;
						}
						waitMillis = 50;
					} else {		
						state = 2;
						waitMillis = 50;
						listener.setState(0);
					}
				}
				break;
			// A channel-select reply restarts from the coefficient request under the new probe id.
			case 2:
				state = 0;
				waitMillis = 50;
				break;
			case 1: // number
				// Bytes 13 and 14 form a big-endian number published as decimal text.
				mantissa = (int)buffer[13] & 0xFF;
				mantissa = mantissa << 8;
				mantissa |= (int)buffer[14] & 0xFF;
				mantissa &= 0xFFFF;
				probeData.number = "" + mantissa;
				state = 0;
				waitMillis = 50;
				break;
			case 0: // date
				// Byte 15 is the year, 14 the month and 13 the day.
				mantissa = (int)buffer[15] & 0xFF;
				setDate(mantissa, (int)buffer[14] & 0xFF, (int)buffer[13] & 0xFF);
				state = 0;
				waitMillis = 50;
				break;
			// Unknown commands are ignored and nothing is published.
			default:
				return;
		}
		sendMessage();
		return;
	}

	/**
	 * run disconnects on its next pass and, with the device still set, starts reconnecting right
	 * after.
	 */
	public void requestDisconnect() {
		closeRequested = true;
	}
		
	public void stop() {
		stopped = true;
	}

	/**
	 * Accepts 1 to 3 only, so 2 stores 0xC2; other values return false and leave any pending
	 * request as it was.
	 */
	public boolean setRequestedChannel(int requested) {
		if ((requested > 0) && (requested <= 3)) {
			requestedChannel = 0xC0 | (requested & 0x03);
			return true;
		}
		return false;
	}
	
	/**
	 * Resets state, data and coefficients; enabling demo supplies fixed coefficients, date, number
	 * and status, and the 50 ms wait delays the first step.
	 */
	public boolean setDemoMode(boolean enable) {
        demoMode = enable;
		state = 0;
		probeData.number = null;
		probeData.date = null;
		probeData.status = 0xFFFF;
    	probeData.raw1 = 0;
    	probeData.raw2 = 0;
    	probeData.value1 = 0;
    	probeData.value2 = 0;
    	scaleD = 0;
    	scaleE = 0;
    	scaleDivisor = 100;
		probeId = 0;
		requestedChannel = 195;
		if (demoMode) {
			scaleD = 7.580132F;
			scaleE = 2.678547F;
			scaleDivisor = 100;
	    	probeData.date = "16-03-02";
			probeData.number = "0";
			probeData.status = 0x80;
			listener.setState(2);
		}
        logMessage("demo: "	 +	demoMode);
		waitMillis = 50;
		return true;
	}
	
}
