/*
 * Tests what reception does to the speaker, the S-meter and the bandscope. A second Station
 * transmits a 1000 Hz tone on this station's frequency from a background thread. The tests then
 * measure the loudness of the speaker's writes, the VU value and the peaks that the bandscope's
 * drawing thread finds. That drawing thread is built and started here on a bitmap-backed holder,
 * and it is stopped in a finally block.
 */
package com.peltaren.android.hs3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {

	AppDriver d = new AppDriver();

	@After
	public void tearDown() throws Exception {
		d.stop();
	}

	/** Transmits from the other station in the background. */
	static Thread transmit(Station other, int frames) {
		Thread t = new Thread(() -> {
			// Wraps a failed transmission in an unchecked exception, which ends the background
			// thread.
			try { other.transmit(1000, frames); } catch (Exception e) { throw new RuntimeException(e); }
		});
		t.start();
		return t;
	}

	/** The loudest of the speaker's writes, as the RMS of its 16-bit samples. */
	double loudest() {
		List<byte[]> writes;
		// Copies the list under its own lock, because iterating a synchronized list needs the lock
		// while the app's audio thread keeps adding writes.
		synchronized (d.speaker) { writes = new ArrayList<>(d.speaker); }
		double max = 0;
		for (byte[] b : writes) {
			double sum = 0;
			for (int i = 0; i + 1 < b.length; i += 2) {
				// The samples are 16-bit little-endian. The low byte is masked so its sign does
				// not spread; the high byte keeps the sign. For example, 0x00 followed by 0x80
				// gives -32768.
				short s = (short) ((b[i] & 0xff) | (b[i + 1] << 8));
				sum += s * s;
			}
			// Root mean square over the write's sample count. A sine of amplitude A gives about A
			// / sqrt(2).
			max = Math.max(max, Math.sqrt(sum / (b.length / 2)));
		}
		return max;
	}

	@Test
	public void anotherStationsToneComesOutOfTheSpeakerAndMovesTheSMeter() throws Exception {
		d.logIn("TEST1", ADPeltaRen.AUTH_TX_BAND, 7);
		Receiver rx = d.app.userData.getReceiver();
		try (Station other = new Station("TEST2", 7, 55000)) {
			d.speaker.clear();
			Thread t = transmit(other, 100);
			// A VU reading above 5 shows that the S-meter has moved with the incoming tone.
			assertTrue(AppDriver.waitFor(3, () -> rx.getVU() > 5));
			t.join();
			// the tone's RMS is about 4600 at the gain of 1 that login sets; at 0.6 it would be 2750
			assertTrue(loudest() > 3700);

			// while this station transmits, the speaker gets silence
			d.touch(d.app.mainSkin.pttButton, MotionEvent.ACTION_DOWN, 10, 10);
			assertTrue(d.serverGot("B" + (char) 1));
			d.speaker.clear();
			transmit(other, 50).join();
			assertFalse(d.speaker.isEmpty());
			// The speaker still receives writes while transmitting, but every sample in them is
			// zero.
			assertEquals(0, loudest(), 0);
		}
	}

	@Test
	public void theSMeterNeedleTurnsAboutAPivotSetByTheMetersShape() throws Exception {
		d.logIn("TEST1");
		ADSMeter meter = d.app.mainSkin.smeter;
		Canvas c = new Canvas(Bitmap.createBitmap(meter.getWidth(), meter.getHeight(), Bitmap.Config.ARGB_8888));
		meter.onDraw(c);
		// The first line drawn on the canvas is the needle.
		ShadowCanvas.LinePaintHistoryEvent needle = ((ShadowLegacyCanvas) Shadow.extract(c)).getDrawnLine(0);
		// below the bottom edge by 0.4 h / (w / h): about 11 px on this 192x73 meter
		double h = meter.getHeight(), w = meter.getWidth();
		// For 192x73: w / h is about 2.63, and 0.4 * 73 / 2.63 is about 11.1, so startY is about
		// 84.1.
		assertEquals(h + 0.4 * h / (w / h), needle.startY, 1.5);
	}

	@Test
	public void theBandscopeDrawsTransmittingStationsAndALineAtTheFrequency() throws Exception {
		d.logIn("TEST1", ADPeltaRen.AUTH_FFT_QRG_CHANGE, 1);
		ADFFTMonitor fft = d.app.mainSkin.fft;
		// The platform's part: a surface for the monitor's drawing thread.
		Bitmap screen = Bitmap.createBitmap(fft.getWidth(), fft.getHeight(), Bitmap.Config.ARGB_8888);
		Surface surface = new Surface(new SurfaceTexture(0));
		// The holder draws every frame into the screen bitmap, so the thread runs without a real
		// surface view.
		ADFFTMonitor.FFTThread drawing = fft.new FFTThread(new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				return surface;
			}

			@Override
			public Canvas lockCanvas() {
				return new Canvas(screen);
			}
		}, fft);
		drawing.setRunning(true);
		drawing.start();
		try (Station other = new Station("TEST2", 7, 55000)) {
			// The other station first sends a 28-byte empty frame with the message F6, which sets
			// its power to 6.
			other.send(new byte[28], "F6");
			Thread t = transmit(other, 150);
			assertTrue(AppDriver.waitFor(3, () -> fft.peakCount == 1));
			t.join();
			// one peak: 55000 Hz as the byte 140 of 0-255 over 300-100200 Hz, level 12 from power 6
			assertEquals(55147, Integer.parseInt(fft.peakFreq[0]));
			assertEquals("12", fft.peakLevel[0]);
			// The red line marks the receiver's frequency, 55000 after login.
			assertEquals(55000, fft.getRedLine());

			d.touch(fft, MotionEvent.ACTION_DOWN, 2 + fft.getWidth() * 0.235f, 5);
			assertTrue(d.serverGot("A23000"));
			// A bandscope tap both tells the server and moves the red line to the new frequency.
			assertTrue(AppDriver.waitFor(5, () -> fft.getRedLine() == 23000));
		} finally {
			drawing.setRunning(false);
		}
	}

	@Test
	public void aBandscopeTapWithoutTheGrantGivesTheNotice() throws Exception {
		d.logIn("TEST1");
		ADFFTMonitor fft = d.app.mainSkin.fft;
		d.touch(fft, MotionEvent.ACTION_DOWN, 2 + fft.getWidth() * 0.235f, 5);
		assertTrue(AppDriver.waitFor(5, () -> "Tuning from the bandscope is available to subscribers only.".equals(d.app.mainSkin.lcd.alertMessage)));
		// Without the grant the tap leaves the frequency at 55000.
		assertEquals(55000, d.app.userData.getReceiver().getQrg());
	}
}
