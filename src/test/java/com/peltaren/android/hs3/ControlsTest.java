/*
 * Tests the radio's controls by touching the app's own views in its window: the dial, the
 * bandscope, the band buttons, PTT, the power slider and the mic and SIM switches. Each test logs
 * in with the grants it needs. It then checks the messages the server received, the state held in
 * UserData, the LCD text and the alerts, and, for a refused control, that nothing was sent. PTT
 * audio is checked at a second station on the same frequency, and the band beep at the speaker's
 * writes.
 */
package com.peltaren.android.hs3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

	/**
	 * Grant kinds for logIn's (kind, value) pairs: reception on a band, transmitting on a band,
	 * the SIM switch, and tuning from the bandscope.
	 */
	static final int RX = ADPeltaRen.AUTH_RX_BAND, TX = ADPeltaRen.AUTH_TX_BAND, SIM = ADPeltaRen.AUTH_SIM;
	static final int FFT = ADPeltaRen.AUTH_FFT_QRG_CHANGE;

	AppDriver d = new AppDriver();

	@After
	public void tearDown() throws Exception {
		d.stop();
	}

	/** A finger turning the dial by steps of 0.3 rad, clockwise for a positive count. */
	void turn(int steps) {
		ADDial dial = d.app.mainSkin.dial;
		// The dial's knob sits in a square as wide as the view is high, centred across the width;
		// xStart is that square's left edge.
		int xStart = (dial.getWidth() - dial.getHeight()) / 2;
		// m is the knob's centre in knob coordinates, and the finger moves on a circle of radius
		// 0.6 m around it.
		double m = dial.knob.getWidth() / 2.0, r = m * 0.6;
		for (int k = 1; k <= Math.abs(steps); k++) {
			// Angles start at pi/2 and move 0.3 rad each step, with the sign of steps setting the
			// direction. Example: turn(2) touches at pi/2 + 0.3 and pi/2 + 0.6.
			double theta = Math.signum(steps) * 0.3 * k + Math.PI / 2;
			// The knob point is halved into view pixels and shifted by xStart. At theta = pi/2 +
			// 0.3, sin is 0.955 and cos is -0.296, so the touch lands right of and below the
			// knob's top.
			float x = (float) ((m + r * Math.sin(theta)) / 2 + xStart), y = (float) ((m - r * Math.cos(theta)) / 2);
			// The first point is a press, later points are moves, and the last point is also
			// released, so one call makes one gesture.
			d.touch(dial, k == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
			if (k == Math.abs(steps)) d.touch(dial, MotionEvent.ACTION_UP, x, y);
			// Keeps the main looper running for 50 ms between touches, so the app handles each
			// position before the next one arrives.
			AppDriver.waitFor(0.05, () -> false);
		}
	}

	@Test
	public void theDialStepsTheFrequencyAndTellsTheServer() throws Exception {
		d.logIn("TEST1");
		turn(2);
		// From the login frequency of 55000, the two steps send A55100 and then A55200, and the
		// LCD shows 07.055.20.
		assertTrue(d.serverGot("A55200"));
		assertTrue(d.station().messages.contains("A55100"));
		assertTrue(AppDriver.waitFor(5, () -> d.app.mainSkin.lcd.qrgString.equals("07.055.20")));
		turn(-1);
		assertTrue(d.serverGot("A55100"));
	}

	@Test
	public void theDialStepsBy10Above23300AndHoldsAtTheBandEdge() throws Exception {
		d.logIn("TEST1", FFT, 1);
		ADFFTMonitor fft = d.app.mainSkin.fft;
		// Copies the laid-out width into the monitor's field, so the touch position below and the
		// monitor's mapping use the same width.
		fft.width = fft.getWidth();
		// A touch 23.5% across the bandscope, plus 2 px, tunes to 23000.
		d.touch(fft, MotionEvent.ACTION_DOWN, 2 + fft.width * 0.235f, 5);
		assertTrue(d.serverGot("A23000"));
		turn(6);
		assertTrue(d.serverGot("A23420"));
		assertTrue(d.station().messages.contains("A23410"));
		// The last pixel column tunes to 99000, the top of the range.
		d.touch(fft, MotionEvent.ACTION_DOWN, fft.width - 1, 5);
		assertTrue(d.serverGot("A99000"));
		turn(-1);
		turn(2);
		// One step down sends A98900; the two steps up then end at 99000 again and go no further,
		// so the newest A99000 follows that A98900.
		assertTrue(AppDriver.waitFor(5, () -> d.station().messages.lastIndexOf("A99000") > d.station().messages.indexOf("A98900")));
		assertEquals(99000, d.app.userData.getReceiver().getQrg());
	}

	@Test
	public void aGrantedBandBeepsTellsTheServerForcesSimOnAndShowsItsFrequency() throws Exception {
		d.logIn("TEST1", RX, 5);
		d.speaker.clear();
		// Band buttons are indexed by band number; band 5 is granted, so the tap changes band.
		d.tap(d.app.mainSkin.bandSelector.bandButtons[5]);
		assertTrue(d.serverGot("D5"));
		// E0 is the SIM-on message that a band change sends.
		assertTrue(d.serverGot("E0"));
		assertEquals(5, d.app.userData.getBand());
		assertTrue(AppDriver.waitFor(5, () -> d.app.mainSkin.lcd.qrgString.equals("14.255.00")));
		// the beep: the whole note but its padding byte, in one write
		assertTrue(AppDriver.waitFor(5, () -> {
			synchronized (d.speaker) { return d.speaker.stream().anyMatch(b -> b.length == 800); }
		}));
	}

	@Test
	public void aRefusedBandGivesTheNoticeAndKeepsTheBand() throws Exception {
		d.logIn("TEST1", RX, 5, RX, 7);
		d.tap(d.app.mainSkin.bandSelector.bandButtons[3]);
		// Band 3 is not granted: the LCD shows the notice, a popup explains it, and both the
		// selector and UserData stay on band 7.
		assertTrue(AppDriver.waitFor(5, () -> "This band is for subscribers only.".equals(d.app.mainSkin.lcd.alertMessage)));
		assertTrue(AppDriver.waitFor(5, () -> AppDriver.popups().contains("The band selector needs a subscription.")));
		assertEquals(7, d.app.mainSkin.bandSelector.activeBand);
		assertEquals(7, d.app.userData.getBand());
		assertFalse(d.station().messages.contains("D3"));
	}

	@Test
	public void pttTransmitsTheCodedMicrophoneToAStationOnTheSameFrequency() throws Exception {
		d.logIn("TEST1", TX, 7);
		// The second station listens on band 7 at 55000, where this one is after login.
		try (Station other = new Station("TEST2", 7, 55000)) {
			ADPTTButton ptt = d.app.mainSkin.pttButton;
			d.touch(ptt, MotionEvent.ACTION_DOWN, 10, 10);
			// B followed by the character 1 reports PTT pressed; the character 0 reports it
			// released.
			assertTrue(d.serverGot("B" + (char) 1));
			assertFalse(d.app.userData.getReceiver().rxCodec.on);
			assertFalse(d.app.mainSkin.lcd.receive);
			assertTrue(AppDriver.waitFor(5, () -> other.heard.size() > 40));
			// More than 40 received frames must carry the microphone's 1000 Hz tone, within 100
			// Hz.
			assertEquals(AppDriver.MIC_HZ, other.heardHz(), 100);
			d.touch(ptt, MotionEvent.ACTION_UP, 10, 10);
			assertTrue(d.serverGot("B" + (char) 0));
			assertTrue(d.app.mainSkin.lcd.receive);
		}
	}

	@Test
	public void theServersPttOffAndACancelledPressReleaseTheTransmitter() throws Exception {
		d.logIn("TEST1", TX, 7);
		ADPTTButton ptt = d.app.mainSkin.pttButton;
		d.touch(ptt, MotionEvent.ACTION_DOWN, 10, 10);
		assertTrue(d.serverGot("B" + (char) 1));
		// The server's PTT_OFF releases the transmitter, resets the button and puts the LCD back
		// in receive, with no touch needed.
		d.server.command("X PTT_OFF");
		assertTrue(d.serverGot("B" + (char) 0));
		assertFalse(d.app.userData.getTransmitter().getPtt());
		assertFalse(ptt.state);
		assertTrue(d.app.mainSkin.lcd.receive);
		// a press that the system cancels, as when a parent takes the gesture
		d.touch(ptt, MotionEvent.ACTION_DOWN, 10, 10);
		assertTrue(AppDriver.waitFor(5, () -> d.app.userData.getTransmitter().getPtt()));
		d.touch(ptt, MotionEvent.ACTION_CANCEL, 10, 10);
		assertTrue(AppDriver.waitFor(5, () -> !d.app.userData.getTransmitter().getPtt()));
		assertFalse(ptt.state);
	}

	@Test
	public void pttWithoutTheBandGrantedGivesTheNotice() throws Exception {
		d.logIn("TEST1");
		d.touch(d.app.mainSkin.pttButton, MotionEvent.ACTION_DOWN, 10, 10);
		assertTrue(AppDriver.waitFor(5, () -> "Transmitting on 40 meters is available to subscribers only.".equals(d.app.mainSkin.lcd.alertMessage)));
		assertFalse(d.app.userData.getTransmitter().getPtt());
		assertFalse(d.station().messages.contains("B" + (char) 1));
	}

	@Test
	public void thePowerSliderSetsThePower() throws Exception {
		d.logIn("TEST1");
		VerticalSeekBar slider = d.app.mainSkin.powerSlider;
		d.touch(slider, MotionEvent.ACTION_DOWN, 5, 1);
		d.touch(slider, MotionEvent.ACTION_UP, 5, 1);
		// A touch one pixel below the top gives the highest power, F12; the bottom row gives F2.
		assertTrue(d.serverGot("F12"));
		d.touch(slider, MotionEvent.ACTION_DOWN, 5, slider.getHeight() - 1);
		d.touch(slider, MotionEvent.ACTION_UP, 5, slider.getHeight() - 1);
		assertTrue(d.serverGot("F2"));
	}

	@Test
	public void eachTapOnTheMicSwitchStepsTheMicLevel() throws Exception {
		d.logIn("TEST1");
		d.tap(d.app.mainSkin.boostButton);
		// Each tap on the mic switch raises the transmit codec's mic level: first 15, then 25.
		assertTrue(AppDriver.waitFor(5, () -> d.app.userData.getTransmitter().txCodec.micLevel == 15));
		d.tap(d.app.mainSkin.boostButton);
		assertTrue(AppDriver.waitFor(5, () -> d.app.userData.getTransmitter().txCodec.micLevel == 25));
	}

	@Test
	public void theSimSwitchTurnsSimOffAndOnOnBand1() throws Exception {
		d.logIn("TEST1", RX, 1, SIM, 1);
		d.tap(d.app.mainSkin.bandSelector.bandButtons[1]);
		assertTrue(d.serverGot("D1"));
		d.tap(d.app.mainSkin.simOffButton);
		// On band 1 with the SIM grant, switching SIM off sends E1 and the LCD shows SIM OFF; a
		// second tap brings back SIM ON and simOff 0.
		assertTrue(d.serverGot("E1"));
		assertTrue(AppDriver.waitFor(5, () -> "SIM OFF".equals(d.app.mainSkin.lcd.infoMessage)));
		d.tap(d.app.mainSkin.simOffButton);
		assertTrue(AppDriver.waitFor(5, () -> "SIM ON".equals(d.app.mainSkin.lcd.infoMessage)));
		assertEquals(0, d.app.userData.getTransmitter().getSimOff());
	}

	@Test
	public void theSimSwitchAboveBand1GivesAnAlertAndGoesBackOff() throws Exception {
		d.logIn("TEST1", SIM, 1);
		RadioSwitch sim = d.app.mainSkin.simOffButton;
		d.tap(sim);
		// Login leaves the station on a band above 1, so the granted switch is refused anyway: an
		// alert appears, the switch unchecks and E1 is never sent.
		assertTrue(AppDriver.waitFor(5, () -> "SIM off only on 6 and 10 m".equals(d.app.mainSkin.lcd.alertMessage) && !sim.isChecked()));
		assertFalse(d.station().messages.contains("E1"));
	}

	@Test
	public void theSimSwitchWithoutTheGrantGoesBackOffWithTheNotice() throws Exception {
		d.logIn("TEST1");
		RadioSwitch sim = d.app.mainSkin.simOffButton;
		d.tap(sim);
		assertTrue(AppDriver.waitFor(5, () -> d.app.mainSkin.lcd.alertMessage.startsWith("Real propagation (SIM off) is available") && !sim.isChecked()));
		assertFalse(d.station().messages.contains("E1"));
	}
}
