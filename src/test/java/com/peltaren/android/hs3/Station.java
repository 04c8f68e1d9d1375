/*
 * Connects to the server on localhost port 8010 as a second client and speaks its packet protocol
 * directly. The constructor sends the login, band and frequency, each in a silent packet, then
 * starts a daemon thread that decodes every non-silent incoming frame into heard. transmit keys
 * PTT, sends a Speex-encoded sine tone frame by frame and releases PTT. heardHz then estimates the
 * received tone from heard. send is synchronized so the constructor and transmit never interleave
 * the bytes of two packets.
 */
package com.peltaren.android.hs3;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

/**
 * A second station on the stand-in, speaking the protocol itself: it logs in, tunes, decodes
 * the frames it is sent and can transmit a tone.
 */
class Station implements Closeable {

	final Socket socket;
	final OutputStream out;
	/**
	 * Synchronized because the reader thread adds to it while the test thread reads it.
	 */
	final List<short[]> heard = Collections.synchronizedList(new ArrayList<>());
	final SpeexDecoder decoder = new SpeexDecoder();
	/**
	 * Volatile because close() clears it on the test thread while the reader thread checks it.
	 */
	volatile boolean open = true;

	Station(String callsign, int band, int qrg) throws IOException {
		socket = new Socket("localhost", 8010);
		out = socket.getOutputStream();
		decoder.init(0, 8000, 1, true);
		send(new byte[28], "L:" + callsign + ":0:2.0.19:");
		send(new byte[28], "D" + band);
		send(new byte[28], "A" + qrg);
		Thread reader = new Thread(this::read);
		reader.setDaemon(true);
		reader.start();
	}

	synchronized void send(byte[] frame, String message) throws IOException {
		byte[] m = message.getBytes(StandardCharsets.ISO_8859_1);
		byte[] packet = new byte[30 + m.length];
		System.arraycopy(frame, 0, packet, 0, 28);
		// A packet is 28 frame bytes, a counter byte left at zero, a length byte, then the
		// message. Because the length is a single byte, a message can be at most 255 bytes.
		packet[29] = (byte) m.length;
		System.arraycopy(m, 0, packet, 30, m.length);
		out.write(packet);
		out.flush();
	}

	void read() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] packet = new byte[30];
			while (open) {
				in.readFully(packet);
				// Message bodies are skipped, and the mask reads the length as 0 to 255; a stored
				// -56 means 200.
				in.skipBytes(packet[29] & 0xff);
				boolean silent = true;
				// The server sends an all-zero frame whenever nothing is queued for the station,
				// so only real audio is decoded.
				for (int i = 0; i < 28; i++) silent &= packet[i] == 0;
				if (silent) continue;
				decoder.processData(packet, 0, 28);
				// Converts the decoded byte count to 16-bit samples.
				short[] pcm = new short[decoder.getProcessedDataByteSize() / 2];
				decoder.getProcessedData(pcm, 0);
				heard.add(pcm);
			}
		} catch (IOException e) {
			// closed
		}
	}

	/** Transmits a tone for the given frames of 20 ms, PTT on before and off after. */
	void transmit(double hz, int frames) throws IOException, InterruptedException {
		SpeexEncoder encoder = new SpeexEncoder();
		encoder.init(0, 5, 8000, 1);
		// Character 1 after B turns PTT on; the server forwards frames only while PTT is set.
		send(new byte[28], "B" + (char) 1);
		for (int f = 0; f < frames; f++) {
			short[] pcm = new short[160];
			// Counting samples across frames as f*160+i keeps the sine's phase continuous. At 8000
			// Hz, 160 samples make 20 ms, and a 1000 Hz tone has 8 samples per cycle.
			for (int i = 0; i < 160; i++) pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * (f * 160 + i) / 8000));
			encoder.processData(pcm, 0, 160);
			byte[] frame = new byte[28];
			encoder.getProcessedData(frame, 0);
			send(frame, "");
			// Sends frames at real-time pace, one every 20 ms.
			Thread.sleep(20);
		}
		send(new byte[28], "B" + (char) 0);
	}

	/** The frequency of what was heard, from its zero crossings. */
	double heardHz() {
		int crossings = 0, samples = 0;
		short last = 0;
		synchronized (heard) {
			// Only the second half of the received frames is counted. Iterating a synchronized
			// list needs its lock held.
			for (short[] pcm : heard.subList(heard.size() / 2, heard.size())) {
				for (short s : pcm) {
					if ((s >= 0) != (last >= 0)) crossings++;
					last = s;
					samples++;
				}
			}
		}
		// Each cycle has two zero crossings. For example, 400 crossings over 1600 samples give
		// 400*8000/2/1600 = 1000 Hz. If nothing was heard, samples is zero and the result is NaN.
		return crossings * 8000.0 / 2 / samples;
	}

	@Override
	public void close() throws IOException {
		// Closing the socket makes the blocked readFully throw, which ends the reader thread.
		open = false;
		socket.close();
	}
}
