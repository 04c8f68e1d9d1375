/*
 * Receives a TCP stream of fixed packets, each 28 Speex-encoded bytes followed by a sequence byte
 * and a control-length byte, with that many control bytes after it. startPlaying opens an
 * AudioTrack, consumes two packets without decoding them, and starts a player thread running
 * writeAudioDataToSpeaker. That loop decodes each frame, measures lag against the transmitter's
 * ticker, updates a smoothed VU level, scales the samples by rxDamper and writes PCM to the track
 * while reception is on. Control messages are turned into named commands for the InputHandler by
 * handleReceivedData. When the loop ends, the connection is closed, a logout command is queued and
 * the track is released.
 */
package com.peltaren.android.hs3;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.StreamCorruptedException;

import org.xiph.speex.SpeexDecoder;

public class RxSpeexCodec {

	static String modeString[];
	
	static final int SPEEX_NB_MODE = 0;
	static final int SPEEX_WB_MODE = 1;
	static final int SPEEX_UWB_MODE = 2;
	
	static final int SAMPLING_RATE  = 8000;
	static final int FRAME_SIZE     = 320;
	static final int BUFFER_LENGTH  = FRAME_SIZE * 5;
	static final int ENCODED_PACKET_SIZE = 28;
	static final int CLUSTER_BUFFER_SIZE = 10;
	static final int CONTROL_BUFFER_SIZE = 40;
	static final int AUDIOBUFFER = 320;
	static final int CODEC_MODE = SPEEX_NB_MODE;


	/**
	 * Mode values compared against mode; only DSB changes behaviour in the player loop, for
	 * silence override and frame dropping.
	 */
	int             DSB = 0;
	int             CW = 1;
	
	int mode = 0;
	int sequence = 0;
	int messageLength = 0;
	boolean         override = false; // true = output silence instead of audio in DSB mode

	byte alertNote[];
	byte note[];
	
	Context context;
	SharedPreferences settings;


	SpeexDecoder decoder;
	FIRFilter ifilter;




	// The player loop waits on this flag while reception is off, so a change must reach it.
	volatile boolean on = true;



	/**
	 * Each message buffer is read from its pointer downward by the matching getter; index 0 is
	 * never returned.
	 */
	String clusterData[] = new String[CLUSTER_BUFFER_SIZE];
	int    clusterPtr = 0;
	String privateData[] = new String[CLUSTER_BUFFER_SIZE];
	int    privatePtr = 0;
	String chatData[] = new String[CLUSTER_BUFFER_SIZE];
	int    chatPtr = 0;
	String alertData[] = new String[CLUSTER_BUFFER_SIZE];
	int    alertPtr = 0;

	Thread      myThread;
	Thread      tickerThread;
	boolean     runThread = false;


	// VU and AGC
	float       agc = 1.2f;


	Transmitter tx;


	private AudioTrack player=null;
	private int bufferSize = 0;
	private Thread playerThread = null;
	private boolean isPlaying=false;
	int defaultVolume = 0;
	boolean beepIt = false;
	boolean  beepAlert = false;
	float rxDamper = 0.6f;

	float maxGain;
	float minGain;

	/**
	 * Upper bound on the sample count of one decoded frame, keeping writes inside floatBuffer,
	 * which has 10 spare slots.
	 */
	int bufferLengthInBytes = BUFFER_LENGTH;
	
	double vu = 0;
	double oldVu = 0;
	boolean peak = false;
	int filter = 0;

	/**
	 * Holds the most recent decoded PCM frame; it is replaced on every packet, so its length is
	 * the decoder's output size.
	 */
	byte tmp[] = new byte[FRAME_SIZE];
	
	protected byte[] userCredentials;
	InputHandler handler;
	TCPConnection tc;
	int numBytesRead = 0;
	/**
	 * Cleared by stop() from another thread, by end of stream or by a short read, and checked by
	 * the player loop and its write wait.
	 */
	volatile boolean majorloop = true;
	byte fftData[] = new byte[0];

	/**
	 * outputnull is the silence frame written instead of audio when override is set in DSB mode.
	 */
	public RxSpeexCodec(TCPConnection tc, InputHandler handler) {
		this.tc = tc;
		this.handler = handler;
		for (int i=0;i<FRAME_SIZE;i++) outputnull[i] = 0;		
	}

	public void init(Context context) {
		this.context = context;
		ifilter = new FIRFilter(17);
		note = note(1000, 0.05, 2000);
		alertNote = note(800, 0.1, 2000);

		decoder = new SpeexDecoder();

		// Filters		
		firCoeffsA[0] = -0.0502361f;
		firCoeffsA[1] = -0.0664177f;
		firCoeffsA[2] = -0.0874184f;
		firCoeffsA[3] = -0.0756774f;
		firCoeffsA[4] =  -0.030611f;
		firCoeffsA[5] =  0.0461457f;
		firCoeffsA[6] =  0.131311f;
		firCoeffsA[7] =  0.199269f;
		firCoeffsA[8] =  0.224424f;
		firCoeffsA[9] =  0.199269f;
		firCoeffsA[10] =  0.131311f;
		firCoeffsA[11] =  0.0461457f;
		firCoeffsA[12] =  -0.030611f;
		firCoeffsA[13] =  -0.0756774f;
		firCoeffsA[14] =  -0.0874184f;
		firCoeffsA[15] =  -0.0664177f;
		firCoeffsA[16] =  -0.0502361f;

		firCoeffsB[0] = -0.044657823f;
		firCoeffsB[1] =  -0.0001558928f;
		firCoeffsB[2] =  -0.07136269f;
		firCoeffsB[3] =  -0.08389223f;
		firCoeffsB[4] =  0.012664462f;
		firCoeffsB[5] =  -0.087031715f;
		firCoeffsB[6] =  -0.17215599f;
		firCoeffsB[7] =  0.19129384f;
		firCoeffsB[8] =  0.5010304f;
		firCoeffsB[9] =  0.19129384f;
		firCoeffsB[10] =  -0.17215599f;
		firCoeffsB[11] =  -0.087031715f;
		firCoeffsB[12] =  0.012664462f;
		firCoeffsB[13] =  -0.08389223f;
		firCoeffsB[14] =  -0.07136269f;
		firCoeffsB[15] =  -0.0001558928f;
		firCoeffsB[16] =  -0.044657823f;

		firCoeffsC[0] = 0.0010167887f;
		firCoeffsC[1] = -0.06677994f;
		firCoeffsC[2] = -0.03731688f;
		firCoeffsC[3] = -0.032379076f;
		firCoeffsC[4] = -0.112988755f;
		firCoeffsC[5] = 0.030975519f;
		firCoeffsC[6] = -0.19009738f;
		firCoeffsC[7] = 0.08056337f;
		firCoeffsC[8] = 0.65503186f;
		firCoeffsC[9] = 0.08056337f;
		firCoeffsC[10] = -0.19009738f;
		firCoeffsC[11] = 0.030975519f;
		firCoeffsC[12] = -0.112988755f;
		firCoeffsC[13] = -0.032379076f;
		firCoeffsC[14] = -0.03731688f;
		firCoeffsC[15] = -0.06677994f;
		firCoeffsC[16] = 0.0010167887f;

		firCoeffsD[0] = -0.042595994f;
		firCoeffsD[1] = -4.7144752e-08f;
		firCoeffsD[2] = -0.043853585f;
		firCoeffsD[3] = -3.6369602e-08f;
		firCoeffsD[4] =  -0.04476528f;
		firCoeffsD[5] =  -2.251187e-09f;
		firCoeffsD[6] =  -0.04531766f;
		firCoeffsD[7] =  -2.5374169e-08f;
		firCoeffsD[8] =  0.8691255f;
		firCoeffsD[9] =  -2.5374169e-08f;
		firCoeffsD[10] =  -0.04531766f;
		firCoeffsD[11] =  -2.251187e-09f;
		firCoeffsD[12] =  -0.04476528f;
		firCoeffsD[13] =  -3.6369602e-08f;
		firCoeffsD[14] =  -0.043853585f;
		firCoeffsD[15] =  -4.7144752e-08f;
		firCoeffsD[16] =  -0.042595994f;

		// Narrowband mode, 8000 Hz, one channel.
		decoder.init(CODEC_MODE, SAMPLING_RATE, 1, true);

	}

	/**
	 * Synchronized with handleReceivedData, so a reader sees the latest array stored by a 'C'
	 * message.
	 */
	public synchronized byte[] getFFTData() {
		return fftData;
	}
	public void setInputHandler(InputHandler handler) {
		this.handler = handler;
	}
	public void setTransmitter(Transmitter tx) {
		this.tx = tx;
	}
	public void setReceiveOn() {
		on = true;
		killVolume(false);
	}
	public void setReceiveOff() {
		on =false;
		killVolume(true);
		
	}

	public void destroy() {
		myThread = null;
	}








	/**
	 * Returns the smoothed level, which moves 0.3 up or 0.15 times agc down per frame, not the
	 * per-frame vu.
	 */
	public double getVU() {
		return oldVu;
	}

	/**
	 * Unmutes the microphone and records the current music stream volume in defaultVolume.
	 */
	private void setAudioSettings() {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		am.setMicrophoneMute(false);
		defaultVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public void startPlaying() {
		int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

		// Uses the smallest buffer the platform allows for 8000 Hz mono 16-bit streaming.
		int minBufferSize=AudioTrack.getMinBufferSize(SAMPLING_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AUDIO_FORMAT);
		player = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLING_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AUDIO_FORMAT, minBufferSize, AudioTrack.MODE_STREAM);
		isPlaying=true;
		player.play();
		// Two packets are read and their control data handled before the player thread starts;
		// their audio is not decoded.
		receiveDirect();
		receiveDirect();
		setAudioSettings();
			playerThread = new Thread(new Runnable() {
					@Override
					public void run() {
					writeAudioDataToSpeaker();
				}
			}, "AudioPlayer Thread");
			// Reception starts switched off, so the new thread decodes but holds output in its
			// write wait until setReceiveOn is called.
			setReceiveOff();
			playerThread.setPriority(Thread.MAX_PRIORITY);
			playerThread.start();
	}



	public void stop() {
		try {
			// The player loop and its wait for reception end; the thread then releases the track.
			majorloop = false;
			playerThread = null;
		} catch (Exception e) {};
	}

	public void start() {
		startPlaying();
	}

	public void writeAudioDataToSpeaker() {
		int counter = 0;
		int pLoss = 0;
		int average = 0;
		int skipCounter = 0;
		sequence = 0;
		int lastAverage = 0;
		majorloop = true;
				
			// Runs until the connection drops, stop() clears majorloop, or playback ends.
			while (tc.isConnected() && majorloop && isPlaying) {
				// Read and decode audio from TCP in bytes: encoded frame, sequence byte, control length byte
				int bytesRead = tc.receiveBytes(audioData, ENCODED_PACKET_SIZE + 2);
				// The current pass still completes with whatever is in the buffer; the loop test
				// then ends it.
				if (bytesRead == -1) majorloop = false;
				
				
				// Read control bytes
				sequence = audioData[ENCODED_PACKET_SIZE] & 0xff;
				messageLength = audioData[ENCODED_PACKET_SIZE + 1] & 0xff;
				if (messageLength > 0) {
				
					byte[] controlData = new byte[messageLength];
					bytesRead = tc.receiveBytes(controlData, messageLength);
					if (bytesRead == -1) majorloop = false;
					if (bytesRead != messageLength) majorloop = false;
				
					handleReceivedData(controlData, messageLength);
				}

				try {
					// Process bytes
					decoder.processData(audioData, 0, ENCODED_PACKET_SIZE);
					int size = decoder.getProcessedDataByteSize();
					tmp = new byte[size];
					decoder.getProcessedData(tmp, 0);
				} catch (StreamCorruptedException e) {
					continue;
				}
				int skip;
				// Packet lag modulo 256. Example: ticker 5 and sequence 250 give 256 - 250 + 5 =
				// 11; ticker 20 and sequence 12 give 8.
				if (tx.getTicker() >= sequence) skip = (tx.getTicker()-sequence); else skip = (256-sequence+tx.getTicker()); 
				pLoss += skip;
				counter++;

				// Every 20 frames the summed lag becomes the average, e.g. a total of 60 gives 3,
				// and the sum restarts.
				if (!(counter < 20)) {
					average = (pLoss) / 20;
					pLoss = 0;
					counter = 0;
				}
				// Silence is written after the lag accounting, so the averages keep counting while
				// audio is suppressed.
				if (override && mode == DSB) {
					player.write(outputnull,0,FRAME_SIZE); continue;
				}
				// While the average rises in DSB mode, the 1st, 17th, 33rd and so on of those
				// frames are dropped unplayed; skipCounter starts at 0, so the first rise drops
				// one.
				if (average > lastAverage) {
					lastAverage = average;
					if (skipCounter % 16 == 0 && mode == DSB) {
						skipCounter++;
						continue;
					}
					skipCounter++;
				} else {
					lastAverage = average;
				}

				numBytesRead = tmp.length;

				int numSamples = 0;
				// Read from the byte array, until there are no more bytes to read
				int rms = 0;

				setPeak(false);
				short x;
				// Builds signed 16-bit samples from little-endian pairs, e.g. bytes 0x34, 0x12
				// give 0x1234 = 4660 and 0xFF, 0xFF give -1; an odd trailing byte is used alone.
				for (int i=0; i < numBytesRead; i=i+2) {     // little endian samples

					x = (short) (tmp[i] & 0xFF);
					if (i+1 < numBytesRead) {
						x = (short) (((tmp[i+1] & 0xFF) << 8) + x);
					}
					floatBuffer[numSamples] = x * rxDamper;
					numSamples++;

					if (numSamples>bufferLengthInBytes) {
						numSamples=bufferLengthInBytes;
					}

					int peak = Math.abs(x);
					// Any sample near full scale marks the frame as peaking; peak was reset before
					// the loop.
					if (peak > 32700) setPeak(true);
					rms+=peak;


				}
				// Mean absolute amplitude over 220 in integer steps, e.g. a mean of 11000 gives
				// 50; oldVu then climbs toward it at 0.3 per frame, capped at 72.
				vu = rms/numSamples/220;
				if (vu >= oldVu) {
					oldVu += 0.3;
					if (oldVu > 72) {
						oldVu = 72;
					}
				} else {
					oldVu-=(0.15*agc);
					if (oldVu < 0) {
						oldVu=0;
					}
				}


				if (filter == 1) {
					tx.getBand();
				}



				int numSamplesRead = 0;
				// Converts the damped floats back to little-endian 16-bit bytes for the track.
				for (int ii=0;ii<numSamples;ii++) {
					x = (short)floatBuffer[ii];
					output[numSamplesRead++] = (byte) (x & 0xff);
					output[numSamplesRead++] = (byte)((x >> 8) & 0xff);
				}
				
				try {
					int numBytesRemaining = numSamplesRead;
					if (numSamplesRead==0) majorloop = false;
					// Keeps writing until the returned byte counts cover the frame; while
					// reception is off it sleeps 10 ms at a time, which is how setReceiveOff
					// pauses output without stopping the thread.
					while (numBytesRemaining > 0 && tc.isConnected() && majorloop) {
						if (tc.isConnected() && majorloop && on) {
							numBytesRemaining -= player.write(output, 0, numBytesRemaining);
						} else Thread.sleep(10);
					}
				} catch (Exception e) {
					// A write failure is reported to the handler and the loop goes on with the
					// next packet.
					handler.addCommand("RX_EXCEPTION", e.getMessage());
				}
				// The tone goes out between frames. Then three packets are read and decoded
				// without being played, and the flag is cleared.
				if (beepIt) {
					play(note);
					skipFeed(tc, 3);
					beepIt = false;
				}
				if (beepAlert) {
					play(alertNote);
					skipFeed(tc, 3);
					beepAlert = false;
				}
			}

		// The connection is closed and a logout command queued however the loop ended, before the
		// track is stopped and released.
		tc.getLastErrorText().length();
		tc.disconnect("RX Error");
		handler.addCommand("REAL_LOGOUT", "OFF");
		majorloop = false;
		
		isPlaying = false;
		
		if (player!=null){
			player.stop();
			player.release();
			player = null;
		}
		playerThread=null;
	}

	/**
	 * Reads nr packets in full, dispatching their control data and running the decoder, but
	 * discards the decoded audio; corrupt frames are ignored.
	 */
	private void skipFeed(TCPConnection tc, int nr) {
		for (int i=0;i<nr;i++) {
			tc.receiveBytes(audioData, ENCODED_PACKET_SIZE + 2);
			sequence = audioData[ENCODED_PACKET_SIZE] & 0xff;
			messageLength = audioData[ENCODED_PACKET_SIZE + 1] & 0xff;
			if (messageLength > 0) {
			
				byte[] controlData = new byte[messageLength];
				tc.receiveBytes(controlData, messageLength);
				handleReceivedData(controlData, messageLength);
			}

			try {
				// Process bytes
				decoder.processData(audioData, 0, ENCODED_PACKET_SIZE);
				int size = decoder.getProcessedDataByteSize();
				tmp = new byte[size];
				decoder.getProcessedData(tmp, 0);
			} catch (StreamCorruptedException e) {
			}
			
		}		
	}
	
	
	byte[] outputnull = new byte[FRAME_SIZE+1];
	byte[] empty = new byte[FRAME_SIZE+1];

	public void setFilter(int value) {
		filter = value;
	}
	public int getFilter() {
		return filter;
	}

	public void setPeak(boolean value) {
		peak = value;
	}

	public void setVolume(int vol) {
		setMasterVolume(vol);
	}
	private void addCredentials(byte[] data) {
		userCredentials = data;
		handler.addCommand("CREDENTIALS", "RECEIVED");
		
	}

	/**
	 * Returns the entry at the pointer and steps it back by one; at pointer 0 it returns an empty
	 * string and leaves the pointer as it is. The private, chat and alert getters below work the
	 * same way.
	 */
	public String getClusterData() {
		String s = "";
		if (clusterPtr > 0) {
			s = clusterData[clusterPtr];
			clusterPtr--;
			if (clusterPtr < 0) {
				clusterPtr = 0;
			}
		} 
		return s;
	}
	public String getPrivateData() {
		String s = "";
		if (privatePtr > 0) {
			s = privateData[privatePtr];
			privatePtr--;
			if (privatePtr < 0) {
				privatePtr = 0;
			}
		}
		return s;
	}
	public String getChatData() {
		String s = "";
		if (chatPtr > 0) {
			s = chatData[chatPtr];
			chatPtr--;
			if (chatPtr < 0) {
				chatPtr = 0;
			}
		} 
		return s;

	}
	public String getAlertData() {
		String s = "";
		if (alertPtr > 0) {
			s = alertData[alertPtr];
			alertPtr--;
			if (alertPtr < 0) {
				alertPtr = 0;
			}
		} 
		return s;

	}

	public boolean getPeak() {
		return peak;
	}


	/**
	 * Synchronized with getFFTData. If the decoded text is shorter than two characters, substring
	 * throws and the message is dropped.
	 */
	private synchronized void handleReceivedData(byte data[], int len) {
		try {
			if (new String(data).substring(2) == null) {
				return;
			}
		} catch (Exception e) {
			return;
		}

		// A message starting with FULL is matched before the type byte is looked at.
		if (data.length >= 4 && data[0] == 'F' && data[1] == 'U' && data[2] == 'L' && data[3] == 'L') {
			handler.addCommand("SERVER_FULL", "");
		} else {
			// Second byte selects the control message type
			switch(data[1] & 0xff) {

			case 'H' : handler.addCommand("CLUSTER_MESSAGE", new String(data).substring(2)); break;
			case 'G' : handler.addCommand("PRIVATE_MESSAGE", new String(data).substring(2)); break;
			case 'I' : handler.addCommand("CHAT_MESSAGE", new String(data).substring(2)); break;
			case 'N' : handler.addCommand("ALERT_MESSAGE", new String(data).substring(2)); break;

			case 'O' : handler.addCommand("KICKED", new String(data).substring(2)); break;
			case 'W' : handler.addCommand("SERVER_MESSAGE", new String(data).substring(2)); break;

			case 'X' : handler.addCommand("CONTROL_MESSAGE", new String(data).substring(2)); break;
			case 'Y' : handler.addCommand("COMMAND_MESSAGE", new String(data).substring(2)); break;
			case 'Z' : 
				{
					String web = new String(data).substring(2);
					handler.addCommand("OPEN_IN_PAGE", web); 
					break;
				}
			case 'C' : 
				{
					// Keeps the whole raw array, header bytes included, for getFFTData.
					fftData = data;
					break;
				}
			// The whole array, header included, becomes the stored credentials.
			case 'M' : addCredentials(data); break;
			}
		}
	}


	public int getQrg() {
		return qrg;
	}

	public void setQrg(int qrg) {
		this.qrg = qrg;
	}



	public void setOverride(boolean status) {
		override = status;	
	}

	public byte[] getCredentials() {
		return userCredentials;
	}
	public void setAgc(float agc) {
		this.agc = agc;
	}

	public float getAgc() {
		return agc;
	}


	float[] firCoeffsA = new float[17];	
	float[] firCoeffsB = new float[17];
	float[] firCoeffsC = new float[17];
	float[] firCoeffsD = new float[17];

	int qrg;


	byte[] audioData = new byte[FRAME_SIZE];
	byte slaskData[] = new byte[FRAME_SIZE];
	byte[] output = new byte[FRAME_SIZE+1];                        
	float[] floatBuffer = new float[BUFFER_LENGTH + 10];

	public void beep() {
		beepIt = true;
	}
	public void beepAlert() {
		beepAlert = true;
	}

	/**
	 * Builds a sine tone as little-endian 16-bit PCM with one spare byte. Example: 1000 Hz for
	 * 0.05 s gives N = 400 samples in 801 bytes at amplitude 2000 out of 32767.
	 */
	public byte[] note(double hz, double duration, double amplitude) {
		int N = (int) (SAMPLING_RATE*duration);
		byte a[] = new byte[N*2+1];

		int ptr = 0;

		for (int i=0; i<N; i++) {
			double sample = amplitude * Math.sin(2 * Math.PI * i * hz / SAMPLING_RATE);
			short s = (short) sample;
			a[ptr] = (byte)(s & 0xff);
			a[ptr+1] = (byte)((s >> 8) & 0xff);

			ptr += 2;
		}
		return a;
	}
	public void play(byte[] input){
		// The last byte of a note is padding; the samples before it are written.
		player.write(input, 0, input.length - 1);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}


	public int getMode() {
		return mode;
	}


	/**
	 * Reads one packet and its control data into a local buffer; the encoded audio is not decoded,
	 * so the decoder's state is untouched.
	 */
	public void receiveDirect() {
		byte[] tmp = new byte[ENCODED_PACKET_SIZE+2];
		tc.receiveBytes(tmp, ENCODED_PACKET_SIZE + 2);
		sequence = tmp[ENCODED_PACKET_SIZE] & 0xff;
		messageLength = tmp[ENCODED_PACKET_SIZE + 1] & 0xff;
		if (messageLength > 0) {
		
			byte[] controlData = new byte[messageLength];
			tc.receiveBytes(controlData, messageLength);
			handleReceivedData(controlData, messageLength);
		}
		
	}
	
	public void startPlayback() {

	}
	public void stopPlayback() {

	}



	public String listMixers() {


		return "";
	}

	public boolean setLine(int driverIndex) {

		return true;

	}

	public void setMasterVolume(float vol) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}
	public void killVolume(boolean what) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}
	public void setDamper(float damper) {
		rxDamper = damper;
	}


}
