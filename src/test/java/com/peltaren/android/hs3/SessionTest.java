/*
 * Drives the app's login session end to end with Robolectric, through an AppDriver built fresh for
 * each test and stopped in tearDown. Each test checks what the user is shown, the login and TCP
 * connection state, whether the radio screen is up, and what the RadioServer recorded from the
 * client's messages. Most tests begin with logIn and then end the session another way: the server
 * closing, the logout, help or subscribe buttons, or the activity being destroyed.
 */
package com.peltaren.android.hs3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	AppDriver d = new AppDriver();

	@After
	public void tearDown() throws Exception {
		d.stop();
	}

	@Test
	public void logsInThroughTheLoginPage() throws Exception {
		d.logIn("TEST1");
		assertTrue(d.lines().contains("Logging in as TEST1..."));
		assertTrue(d.lines().contains("PIN accepted: TEST1 is logged in."));
		assertTrue(d.serverGot("D7"));
		List<String> got = d.station().messages;
		// The login message carries the callsign, the PIN and a version between colons.
		assertEquals("L:TEST1:1234:2.0.19:", got.get(0));
		// The three messages after the login follow it in this order: frequency (A), power (F) and
		// band (D), as the server's handle() reads them.
		assertEquals(List.of("A55000", "F6", "D7"), got.subList(1, 4));
		// A login layout with no parent means it has been taken off the screen.
		assertTrue(d.app.mainSkin.loginLayout.getParent() == null);
	}

	@Test
	public void aServerThatDoesNotAnswerTheLoginIsLeftAsOffline() throws Exception {
		d.server = new RadioServer();
		// The server still marks the station logged in but queues no credentials packet for it.
		d.server.setAnswerLogins(false);
		d.start();
		d.allowMicrophone();
		d.signIn("TEST1", "1234");
		assertTrue(AppDriver.waitFor(20, () -> d.lines().contains("The server does not answer")));
		assertFalse(d.app.userData.isLoggedIn());
		assertFalse(d.app.userData.getTCPConnection().isConnected());
		assertFalse(d.radioScreen());
	}

	@Test
	public void aRefusedConnectionStaysOnTheLoginScreen() {
		// No RadioServer is set up in this test, so the sign-in's connection is refused.
		d.start();
		d.allowMicrophone();
		d.signIn("TEST1", "1234");
		// A condition that is never true turns waitFor into a plain wait, giving the failed
		// connection time to show.
		AppDriver.waitFor(2, () -> false);
		assertFalse(d.app.userData.isLoggedIn());
		assertFalse(d.radioScreen());
		assertFalse(d.lines().contains("Logging in"));
	}

	@Test
	public void aLostServerEndsTheSession() throws Exception {
		d.logIn("TEST1");
		// Closing the server closes every station socket, so the client's connection drops.
		d.server.close();
		assertTrue(AppDriver.waitFor(20, () -> !d.app.userData.isLoggedIn() && !d.radioScreen()));
		assertFalse(d.app.userData.getTCPConnection().isConnected());
	}

	@Test
	public void theLogoutButtonLogsOut() throws Exception {
		d.logIn("TEST1");
		d.tap(d.app.mainSkin.logoutButton);
		assertTrue(AppDriver.waitFor(5, () -> !d.app.userData.isLoggedIn() && !d.radioScreen()));
		// The server drops a station from its list only when that station's read loop ends, so
		// null means the client closed its socket.
		assertTrue(AppDriver.waitFor(5, () -> d.server.station("TEST1") == null));
		// the microphone is given back
		assertEquals(AudioRecord.STATE_UNINITIALIZED, AppDriver.recorder.getState());
	}

	@Test
	public void helpOpensTheHelpPageInTheBrowserAndLogsOut() throws Exception {
		d.logIn("TEST1");
		d.tap(d.app.mainSkin.helpButton);
		assertEquals("https://www.radio-portal.example/radiohelp.php", d.browsed());
		assertFalse(d.app.userData.isLoggedIn());
	}

	@Test
	public void subscribeOpensTheSubscribePageForTheCallsign() throws Exception {
		d.logIn("TEST1");
		d.tap(d.app.mainSkin.subscribeButton);
		assertEquals("https://www.radio-portal.example/subscribe.php?callsign=TEST1", d.browsed());
	}

	@Test
	public void leavingTheAppLogsOut() throws Exception {
		d.logIn("TEST1");
		// Robolectric's controller takes the activity through pause, stop and destroy, as leaving
		// the app does.
		d.controller.pause().stop().destroy();
		d.controller = null;
		assertFalse(d.app.userData.isLoggedIn());
		assertTrue(AppDriver.waitFor(5, () -> d.server.station("TEST1") == null));
	}
}
