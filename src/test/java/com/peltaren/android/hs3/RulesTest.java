/*
 * Each test either builds one piece directly (the queue, UserData, Utility, Settings, a
 * TCPConnection) or runs the app only as far as a check needs. The results are read back through
 * the same objects' getters or through what they queue.
 */
package com.peltaren.android.hs3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on: the command queue, credentials, the login URL and bands. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	AppDriver d = new AppDriver();

	@After
	public void tearDown() throws Exception {
		d.stop();
	}

	@Test
	public void theCommandQueueHandsCommandsOnInOrderAndWraps() throws Exception {
		InputHandler h = new InputHandler();
		// Reading from an empty queue throws CommandException rather than returning null.
		assertThrows(CommandException.class, h::getNextCommand);
		for (int round = 0; round < 3; round++) {
			// Each round queues QUEUE_SIZE - 1 commands and drains them in order. Three rounds
			// carry the read and write positions round the queue more than once.
			for (int i = 0; i < InputHandler.QUEUE_SIZE - 1; i++) h.addCommand("C" + i, "" + round);
			for (int i = 0; i < InputHandler.QUEUE_SIZE - 1; i++) {
				Command c = h.getNextCommand();
				assertEquals("C" + i, c.getCmd());
				assertEquals("" + round, c.getValue());
			}
			assertThrows(CommandException.class, h::getNextCommand);
		}
	}

	@Test
	public void credentialsGrantOnlyAnIdWithItsValueAndRefusalsRaiseAnAlert() throws Exception {
		UserData ud = new UserData(RuntimeEnvironment.getApplication());
		InputHandler h = new InputHandler();
		ud.addInputHandler(h);
		ud.setCredentials(new byte[] {0, 'M', 0, 6, 7, 5, 1});
		// Before login, every check fails and queues an entry whose value is the name passed in.
		assertFalse(ud.checkCredentials(6, 7, "PTT_BUTTON"));
		assertEquals("PTT_BUTTON", h.getNextCommand().getValue());
		ud.setLoggedIn(true);
		assertTrue(ud.checkCredentials(6, 7, "PTT_BUTTON"));
		assertTrue(ud.getAuthorized(5, 1));
		// A grant covers only its id with its own value: (5, 1) passes, while (6, 5) and (7, 5)
		// are refused.
		assertFalse(ud.getAuthorized(6, 5));
		assertFalse(ud.getAuthorized(7, 5));
		// Passing checks queue nothing, so the queue is empty again here.
		assertThrows(CommandException.class, h::getNextCommand);
		// A refused check after login queues ALERT with the given name as its value.
		assertFalse(ud.checkCredentials(5, 2, "BAND_PICKED"));
		Command alert = h.getNextCommand();
		assertEquals("ALERT", alert.getCmd());
		assertEquals("BAND_PICKED", alert.getValue());
	}

	@Test
	public void theLoginUrlGivesCallsignAndPassword() {
		Map<String, String> q = new Utility().getQueryMap(
				"https://www.app-service.example/plogin_am2.php?callsign=TEST1&password=1234&login=+LOGIN+&empty");
		assertEquals("TEST1", q.get("callsign"));
		assertEquals("1234", q.get("password"));
		// Values are kept as they appear, plus signs included, and a key with no = maps to an
		// empty string.
		assertEquals("+LOGIN+", q.get("login"));
		assertEquals("", q.get("empty"));
	}

	@Test
	public void memoriesFillTheChannelsInTurnAndADeletedChannelMakesRoom() {
		d.start();
		ADLCDDisplay lcd = d.app.mainSkin.lcd;
		lcd.storeInMemory("0705500");
		lcd.storeInMemory("1425500");
		// The memory position points past the two stored channels.
		assertEquals(2, lcd.getMemPos());
		lcd.setMemPos(0);
		lcd.deleteActiveChannel();
		assertEquals("1425500", lcd.getMemory(0));
		// Deleting channel 0 moves the later channel down, and the freed slot reads 0000000.
		assertEquals("0000000", lcd.getMemory(1));
	}

	@Test
	public void settingsWithMarkupInTheirValuesComeBackAsTheyWere() {
		Settings settings = new Settings(new UserData(RuntimeEnvironment.getApplication()));
		settings.setSetting("NAME", "Tom & \"Jerry\" <b>");
		// The XML is written and parsed again, so the ampersand, quotes and angle brackets must
		// survive the round trip as text, not as markup.
		Map<String, String> back = settings.parse(new ByteArrayInputStream(settings.getSettingsXML().getBytes()));
		assertEquals("Tom & \"Jerry\" <b>", back.get("NAME"));
		assertEquals(1, back.size());
	}

	@Test
	public void aConnectionReadsTheServersLines() throws Exception {
		// Port 0 lets the system pick a free port. The connection is accepted afterwards, since
		// the listening socket holds it until then.
		try (ServerSocket server = new ServerSocket(0)) {
			TCPConnection tc = new TCPConnection("localhost", "" + server.getLocalPort());
			tc.setHandler(new InputHandler());
			assertTrue(tc.connect());
			try (Socket peer = server.accept()) {
				peer.getOutputStream().write("WELCOME\n".getBytes());
				assertEquals("WELCOME", tc.receiveLine());
			}
		}
	}

	@Test
	public void aFrequencyTunesTheBandThatHoldsItAndABandEdgeNone() throws Exception {
		d.logIn("TEST1");
		UserData ud = d.app.userData;
		// The frequency comes back as an eight-digit string, zero-padded as in 01825000, and picks
		// the band that holds it.
		assertEquals("14255000", d.app.validateQrgAndSetBand(ud, 14255000));
		assertEquals(5, ud.getBand());
		assertEquals("01825000", d.app.validateQrgAndSetBand(ud, 1825000));
		assertEquals(10, ud.getBand());
		// the bounds are strict: a band's edge lies in no band and changes nothing
		assertEquals("01825000", d.app.validateQrgAndSetBand(ud, 1801000));
		assertEquals(10, ud.getBand());
		// The refused edge leaves both the band and the receiver's 25000 from the previous call.
		assertEquals(25000, ud.getReceiver().getQrg());
	}
}
