/*
 * Captures microphone audio, shapes it, Speex-encodes it and streams it over a TCPConnection, with
 * control commands carried in the same packets. startRecording opens an AudioRecord and starts a
 * thread running writeAudioDataToNet. That thread reads 160-sample frames, applies muting, gain, a
 * compressor and level metering, and encodes only while PTT is on. It sends a packet of
 * ENCODED_PACKET_SIZE + 2 bytes per read while connected. Setters such as setPttOn, setQrg or
 * setBand push text commands into a ring queue that the audio thread drains one message per
 * packet, while sendDirect and sendPing bypass the queue. init must run before recording so the
 * encoder and filter exist.
 */
package com.peltaren.android.hs3;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import org.xiph.speex.SpeexEncoder;

@SuppressLint("NewApi")
public class TxSpeexCodec {

	InputHandler handler;
	TCPConnection tc;
	SpeexEncoder encoder;
	int band;
	short packet;
	int rotate;
	AudioFormat format;
	/** whether the recording thread is running */
	private boolean isRecording = false;
	/**
	 * Length of an encoded frame in bytes; the packet counter and the message length are written
	 * right after it, so each packet is ENCODED_PACKET_SIZE + 2 bytes.
	 */
	static final int ENCODED_PACKET_SIZE = 28;

	static final int SAMPLING_RATE = 8000;
	static final int BUFFER_LENGTH = 320;

	static final int FRAME_SIZE = 320;
	static final int SPEEX_QUALITY = 5;
	static final int SPEEX_NB_MODE = 0;
	static final int SPEEX_WB_MODE = 1;
	static final int SPEEX_UWB_MODE = 2;
	static final int CODEC_MODE = TxSpeexCodec.SPEEX_NB_MODE;
	int audioTicker, audioBytesRead;
	byte[] note;

	/** the buffer size used when reading the recorded data */
	private int bufferSize = 0;
	private Thread recordingThread = null;
	/** the instance of the audio recorder */
	private AudioRecord recorder = null;

	int numSamples, numSamplesRead, bufferLengthInBytes = 1600;

	float floatBuffer[] = new float[330];

	boolean peak = false;

	/**
	 * attack and release are per-sample steps of the compressor weight, thresh is the absolute
	 * sample level that picks between them, and micLevel and boost scale samples when the
	 * compressor is off.
	 */
	double attack = 0.001, release = 0.001, vu, oldVu, thresh = 2000, micLevel = 1.0, boost = 4.0;

	boolean boostOn = true;

	FIRFilter ofilter;

	int comp = 0;

	Receiver rx;

	int power;

	boolean myEndian = false;

	Thread myThread;

	Utility utility;

	int qrg;

	boolean filter = true;
	float filterCoeffs[], filterCoeffsAlt[];

	int simOff = 0;

	int voxDelay = 1000;
	double voxGain = 3.0;

	static final int CW = 1;

	public TxSpeexCodec(TCPConnection tcp, InputHandler ih) {
		tc = tcp;
		handler = ih;
		filterCoeffs = new float[17];

		filterCoeffsAlt = new float[17];
	}

	public void init() {
		encoder = new SpeexEncoder();
		ofilter = new FIRFilter(17);
		utility = new Utility();

		// Seventeen coefficients mirrored around index 8; the audio thread applies them to each
		// frame while PTT is on, so init must run first.
		filterCoeffs[0] = -0.03428881F;
		filterCoeffs[1] = -0.040153943F;

		filterCoeffs[2] = -0.04563674F;

		filterCoeffs[3] = -0.050580207F;

		filterCoeffs[4] = -0.054840803F;

		filterCoeffs[5] = -0.05829343F;

		filterCoeffs[6] = -0.060835864F;

		filterCoeffs[7] = -0.062392395F;

		filterCoeffs[8] = 0.82012165F;

		filterCoeffs[9] = -0.062392395F;

		filterCoeffs[10] = -0.060835864F;

		filterCoeffs[11] = -0.05829343F;

		filterCoeffs[12] = -0.054840803F;

		filterCoeffs[13] = -0.050580207F;

		filterCoeffs[14] = -0.04563674F;

		filterCoeffs[15] = -0.040153943F;

		filterCoeffs[16] = -0.03428881F;

		filterCoeffsAlt[0] = -0.042595994F;

		filterCoeffsAlt[1] = -4.7144752e-008F;

		filterCoeffsAlt[2] = -0.043853585F;

		filterCoeffsAlt[3] = -3.6369602e-008F;

		filterCoeffsAlt[4] = -0.04476528F;

		filterCoeffsAlt[5] = -2.251187e-009F;

		filterCoeffsAlt[6] = -0.04531766F;

		filterCoeffsAlt[7] = -2.5374169e-008F;

		filterCoeffsAlt[8] = 0.8691255F;

		filterCoeffsAlt[9] = -2.5374169e-008F;

		filterCoeffsAlt[10] = -0.04531766F;

		filterCoeffsAlt[11] = -2.251187e-009F;

		filterCoeffsAlt[12] = -0.04476528F;

		filterCoeffsAlt[13] = -3.6369602e-008F;

		filterCoeffsAlt[14] = -0.043853585F;

		filterCoeffsAlt[15] = -4.7144752e-008F;

		filterCoeffsAlt[16] = -0.042595994F;

		// Narrowband mode at quality 5, 8000 Hz, one channel.
		encoder.init(TxSpeexCodec.CODEC_MODE, TxSpeexCodec.SPEEX_QUALITY,
				TxSpeexCodec.SAMPLING_RATE, 1);
	}

	public boolean getPtt() {
		return ptt;
	}

	public double getVu() {
		// In CW mode while transmitting, the meter shows the set power plus jitter: power 10 gives
		// a value between 50 and 50.5. Otherwise it shows the smoothed level.
		if (getPtt() && rx.getMode() == TxSpeexCodec.CW)
			return power * 5 + Math.random() * 0.5;
		else
			return oldVu;
	}

	public double getRealVu() {
		return vu;
	}

	public void setReceiver(Receiver rx) {
		this.rx = rx;
	}

	boolean ptt = false;

	public void setPttOn() {
		// Queued rather than sent at once, so the command leaves with the next audio packet.
		sendMessage("B" + (char) 1);
		ptt = true;
	}

	public void setPttOff() {
		sendMessage("B" + (char) 0);
		sendMessage("B" + (char) 0);
		ptt = false;
	}

	public void setPower(int pwr) {
		sendMessage("F" + pwr);
		power = pwr;
	}

	public void setMicLevel(int level) {
		micLevel = level;
	}

	public void destroy() {
		myThread = null;
	}

	public int getTicker() {
		// Only the low eight bits are reported, so a ticker of 257 reads as 1.
		return audioTicker & 0xFF;
	}

	public void setTicker(int tick) {
		audioTicker = tick;
	}

	@SuppressLint("NewApi")
	public void startRecording() {
		rotate = 0;
		packet = 0;
		audioTicker = 0;

		// 800 Hz for 0.02 s at amplitude 2000 gives 160 samples, or 321 bytes.
		note = note(800, 0.02, 2000);
		try {
			bufferSize = AudioRecord.getMinBufferSize(SAMPLING_RATE,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);

			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
					SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);

			recorder.startRecording();

			// let this be divisible by 160 !
			bufferSize = FRAME_SIZE;

			recordingThread = new Thread(new Runnable() {
				@Override
				public void run() {
					writeAudioDataToNet();
				}
			}, "AudioRecorder Thread");
			recordingThread.setPriority(Thread.MAX_PRIORITY);
			// Set before start so the loop condition in writeAudioDataToNet holds on its first
			// check.
			isRecording = true;
			recordingThread.start();
		} catch (Exception e) {
		}
	}

	public void stop() {
		try {
			// A read on the nulled recorder throws, and the catch in writeAudioDataToNet then ends
			// that loop and runs its cleanup.
			if (null != recorder) {
				recorder.stop();
				recorder.release();
				recorder = null;
			}
			recordingThread = null;
		} catch (Exception e) {
		}
	}

	public void start() {
		startRecording();
	}

	boolean majorloop = true;

	public void writeAudioDataToNet() {

		int count = 0;
		// Compressor weight, kept across reads; each sample moves it by attack or release, staying
		// between 0.1 and 1.
		double fweight = 1;

		// Starts as 300 zero bytes and is only re-encoded while PTT is on, so with PTT off each
		// packet resends whatever tmp last held.
		byte tmp[] = new byte[300];

		byte[] snd = new byte[bufferSize];

		majorloop = true;

		comp = 0;

		handler.addCommand("INFO_MESSAGE", "PeltaRen Android " + handler.getVersion());
		// Runs once per read of bufferSize bytes (160 samples, 20 ms at 8000 Hz) until the
		// connection drops, a read fails, an exception is thrown or recording is cleared.
		while (tc.isConnected() && majorloop && isRecording) {

			try {
				audioBytesRead = recorder.read(readbuffer, 0, bufferSize);
				if (audioBytesRead < 0) {
					majorloop = false;
				}

				if (!tc.isConnected())
					audioTicker = 0;
				audioTicker++;
				numSamplesRead = 0;
				numSamples = 0;

				double levelSum = 0;
				for (int i = 0; i < audioBytesRead; i += 2) {
					// little-endian 16-bit sample
					short s = (short) (readbuffer[i] & 0xff);
					if (i + 1 < audioBytesRead)
						s = (short) (((readbuffer[i + 1] & 0xff) << 8) + s);

					// mute the first samples after PTT goes on
					if (ptt)
						count++;
					else
						count = 0;

					// count advances per sample, so 1200 muted samples last 150 ms at 8000 Hz,
					// about 7.5 reads.
					if (count < 1200)
						s = 0;

					double boostGain = boostOn ? boost : 1.0;

					// Without the compressor, a sample of 1000 with micLevel 1 and boost 4 becomes
					// 1000 / 12 * 4, about 333.
					double d = comp == 1 ? s * fweight * micLevel : (s * (micLevel / 12)) * boostGain;
					// Level of the scaled sample; above 32700 it sets the peak flag, which only
					// setPeak clears.
					int peak = Math.abs((int) d);
					if (peak > 32700)
						setPeak(true);

					floatBuffer[numSamples] = (float) d;

					numSamples++;

					if (numSamples > bufferLengthInBytes)
						numSamples = bufferLengthInBytes;

					// compressor gain: recover below threshold, reduce above it
					if (peak < thresh) {
						fweight += release;
						if (fweight > 1.0)
							fweight = 1;
					} else {
						// With attack 0.001, a run of loud samples takes 900 samples to pull the
						// weight from 1 down to the 0.1 floor.
						fweight -= attack;
						if (fweight < 0.1)
							fweight = (float) 0.1;
					}

					levelSum += peak;

				}
				// Mean absolute level over the frame divided by 70, so 160 samples at 700 give 10.
				vu = levelSum / numSamples / 70.0;
				// The displayed level chases vu in fixed steps of 0.4 up and 0.35 down per read,
				// clamped to 0 through 70.
				if (vu >= oldVu) {
					oldVu += 0.4;
					if (oldVu > 70)
						oldVu = 70;
				} else {
					oldVu -= 0.35;
					if (oldVu < 0)
						oldVu = 0;
				}
				
				if (ptt) {
					ofilter.do_filter(floatBuffer, numSamples, filterCoeffs);

					// am mono audio
					encoder.processData(floatBuffer, 160);
					// The packet layout writes at indices 28 and 29, so this relies on the encoder
					// producing ENCODED_PACKET_SIZE bytes.
					tmp = new byte[encoder.getProcessedDataByteSize() + 2];
					encoder.getProcessedData(tmp, 0);

				}

				if (tc != null) {
					if (tc.isConnected()) {

						// byte 28: packet counter, byte 29: length of the attached message
						boolean messageFollows = false;
						// The counter wraps at 256 so that it fits in one byte.
						tmp[ENCODED_PACKET_SIZE] = (byte) (rotate & 0xFF);
						rotate++;
						rotate = rotate & 0xFF;
						// Each packet carries at most one queued message, with its length in byte
						// 29; zero means no message follows.
						if (messagePtrIn != messagePtrOut) {
							tmp[ENCODED_PACKET_SIZE + 1] = (byte) (messageQueue[messagePtrOut].length);
							messageFollows = true;
						} else {
							tmp[ENCODED_PACKET_SIZE + 1] = 0;
						}

						tc.sendBuf(tmp, ENCODED_PACKET_SIZE + 2);

						if (messageFollows) {
							tc.sendChars(messageQueue[messagePtrOut],
									tmp[ENCODED_PACKET_SIZE + 1]);
							messagePtrOut++;
							// Wraps after slot MAX_MESSAGES, matching the 21-slot ring filled by
							// sendMessage.
							if (messagePtrOut > MAX_MESSAGES) messagePtrOut = 0;

						}
					} else {
						majorloop = false;
					}
				} else {
					majorloop = false;
				}
			} catch (Exception e1) {
				majorloop = false;
			}
		}

		tc.getLastErrorText().length();
		// Reached however the loop ended: the connection is closed, the recorder released and a
		// logout command posted to the handler.
		tc.disconnect("RX Error");
		isRecording = false;
		majorloop = false;
		if (null != recorder) {

			recorder.stop();
			recorder.release();
			recorder = null;
			recordingThread = null;

		}
		handler.addCommand("REAL_LOGOUT", "OFF");
	}

	int messagePtrIn = 0;
	int messagePtrOut = 0;

	static final int MAX_MESSAGES = 20;
	char[] nullBuffer = new char[1601];

	/**
	 * Ring of MAX_MESSAGES + 1 slots; one slot always stays free, so equal pointers mean the queue
	 * is empty.
	 */
	char[][] messageQueue = new char[MAX_MESSAGES + 1][255];

	public void sendMessage(String msg) {
		// A full queue keeps what it holds and drops the new message.
		if ((messagePtrIn + 1) % (MAX_MESSAGES + 1) == messagePtrOut)
			return;
		messageQueue[messagePtrIn] = msg.toCharArray();
		messagePtrIn++;
		if (messagePtrIn > MAX_MESSAGES)
			messagePtrIn = 0;

	}

	public void setPeak(boolean what) {
		peak = what;
	}

	public int getQrg() {
		return qrg;
	}

	public void setQrg(int qrg) {
		String q = "" + qrg;
		// Pads four-digit values to five digits, so 7050 is sent as A07050.
		if (q.length() == 4)
			q = "0" + q;
		sendMessage("A" + q);
		this.qrg = qrg;
	}

	public void setBand(int band)

	{
		this.band = band;
		sendMessage("D" + band);
	}

	public int getBand() {
		return band;
	}

	public double getThresh() {
		return thresh;
	}

	public double getAttack() {
		return attack * 1000;
	}

	public double getRelease() {
		return release * 1000;
	}

	public void setThresh(double t) {
		thresh = t;
	}

	public void setBoost(double v) {

		boost = v;
	}

	public double getBoost() {
		return boost;
	}

	public boolean getBoostStatus() {
		return boostOn;
	}

	public void setBoostOn() {
		boostOn = true;
	}

	public void setBoostOff() {
		boostOn = false;
	}

	public void setAttack(double a) {
		// Stored as a per-sample step in thousandths: setAttack(1) gives 0.001, and getAttack
		// multiplies it back.
		attack = a / 1000;
	}

	public void setRelease(double a) {

		release = a / 1000;
	}

	public int getVoxDelay() {
		return voxDelay;
	}

	public int getComp() {
		return comp;
	}

	public void setComp(int comp) {
		this.comp = comp;
	}

	public void setVoxGain(double vg) {
		voxGain = vg;
	}

	public double getVoxGain() {
		return voxGain;
	}

	public void setVoxDelay(int vd) {
		voxDelay = vd;
	}

	public void setMode(int mod) {
		sendMessage("J" + mod);
	}

	public void setSimOff(int simOff) {
		sendMessage("E" + simOff);
		this.simOff = simOff;
	}

	public int getSimOff() {
		return simOff;
	}

	public void setInputHandler(InputHandler ih) {
		handler = ih;
	}

	public void login(UserData ud)
 {
		// Sent through sendDirect rather than the queue, so it goes out without the audio thread
		// running.
		String logincommand = "L:" + ud.getCallsign() + ":" + ud.getPin() + ":" + ud.getOldVersion() + ":";
		sendDirect(logincommand);
	}

	public void sendPing() {
		// Raw text with no packet header.
		tc.sendChars("PING\n".toCharArray(), 5);
	}

	public void sendChatMessage(String msg) {
		// Longer text is cut to its first 200 characters, so with the P prefix a chat message is
		// at most 201 characters.
		if (msg.length() > 200)
			msg = msg.substring(0, 200);
		sendMessage("P" + msg);
	}

	public void sendDirect(String command) {
		char[] mdata = command.toCharArray();
		// empty audio header carrying only the message length
		byte[] header = new byte[ENCODED_PACKET_SIZE + 2];
		// Follows the audio packet framing with a zeroed payload and counter, so byte 29 gives the
		// length of the text that follows.
		header[0] = 0;
		header[1] = 0;
		header[2] = 0;
		header[3] = 0;
		header[ENCODED_PACKET_SIZE + 1] = (byte) mdata.length;
		tc.sendBuf(header, ENCODED_PACKET_SIZE + 2);
		tc.sendChars(mdata, mdata.length);
	}

	byte[] readbuffer = new byte[1320];

	public byte[] note(double freq, double duration, double amplitude) {
		int i, j;
		// 8000 samples / second
		int length = (int) (TxSpeexCodec.SAMPLING_RATE * duration);
		// 2 bytes per sample
		byte tone[] = new byte[length * 2 + 1];

		j = 0;
		// Writes each sample low byte first, the little-endian order the read loop decodes; the
		// final byte of tone stays zero.
		for (i = 0; i < length; i++) {
			double x = amplitude * Math.sin(2 * Math.PI * i * freq / TxSpeexCodec.SAMPLING_RATE);

			short y = (short) x;
			tone[j] = (byte) y;
			tone[j + 1] = (byte) (y >> 8);
			j += 2;
		}
		return (tone);
	}

	public boolean isRecording() {
		return isRecording;
	}

}
