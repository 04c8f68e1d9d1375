/*
 * Tests how the app handles each kind of line the server sends to a logged-in station. A line's
 * leading letter or word decides where its text goes: the message view, a popup, the LCD alert, or
 * a logout that closes the radio screen. The first test waits only for the last command's output,
 * Settings restored, and then checks what the earlier lines left.
 */
package com.peltaren.android.hs3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerMessagesTest {

	AppDriver d = new AppDriver();

	@After
	public void tearDown() throws Exception {
		d.stop();
	}

	@Test
	public void messagesReachTheMessageViewPopupsAndLcd() throws Exception {
		d.logIn("TEST1");
		// H, G, I, N and W lines are shown in the message view; G and N lines also appear as
		// popups.
		d.server.command("H DX de K1ABC: 14205.0 CQ");
		d.server.command("G private hello");
		d.server.command("I K2XYZ: hi all");
		d.server.command("N storm warning");
		d.server.command("W Maintenance at noon");
		d.server.command("Y reload_settings");
		assertTrue(AppDriver.waitFor(5, () -> d.lines().contains("Settings restored")));
		String lines = d.lines();
		assertTrue(lines.contains("DX de K1ABC: 14205.0 CQ\n"));
		assertTrue(lines.contains("private hello\n"));
		assertTrue(lines.contains("K2XYZ: hi all\n"));
		assertTrue(lines.contains("storm warning\n"));
		// server messages are appended without a newline of their own
		assertTrue(lines.contains("Maintenance at noonSERVER: Settings restored\n"));
		assertTrue(AppDriver.popups().contains("private hello"));
		// An N line's popup carries a test: prefix, and the LCD shows the bare text as its alert.
		assertTrue(AppDriver.popups().contains("test:storm warning"));
		assertEquals("storm warning", d.app.mainSkin.lcd.alertMessage);
		assertTrue(d.app.userData.isLoggedIn());
	}

	@Test
	public void aKickLogsOutAndShowsTheReason() throws Exception {
		d.logIn("TEST1");
		// An O line shows its reason as a line and as a popup, logs out and closes the radio
		// screen.
		d.server.command("O WRONG PIN");
		assertTrue(AppDriver.waitFor(5, () -> d.lines().contains("WRONG PIN\n")));
		assertTrue(AppDriver.popups().contains("WRONG PIN"));
		assertTrue(AppDriver.waitFor(5, () -> !d.app.userData.isLoggedIn() && !d.radioScreen()));
	}

	@Test
	public void aWebPageOpensInTheApp() throws Exception {
		d.logIn("TEST1");
		d.server.command("Z https://www.radio-portal.example/news.php");
		// The app loads the page in its login view with uid set to this device's IMEI hash, and
		// logs out.
		String page = "https://www.radio-portal.example/news.php?uid=" + d.app.userData.getIMEIMD5();
		assertTrue(AppDriver.waitFor(5, () -> page.equals(shadowOf(d.app.mainSkin.login).getLastLoadedUrl())));
		assertTrue(AppDriver.waitFor(5, () -> !d.radioScreen()));
		assertFalse(d.app.userData.isLoggedIn());
	}

	@Test
	public void aFullServerLogsOutWithTheBusyLine() throws Exception {
		d.logIn("TEST1");
		d.server.command("FULL");
		assertTrue(AppDriver.waitFor(5, () -> d.lines().contains("The server is full.")));
		assertFalse(d.app.userData.isLoggedIn());
		assertTrue(AppDriver.waitFor(5, () -> !d.radioScreen()));
	}
}
