/*
 * Tests the chat panel and the cluster page by running the app through AppDriver against a
 * RadioServer. A test logs in with chosen grants, taps buttons or enters lines, and then waits for
 * the results to reach the server's message list, the message view, the popups and the LCD.
 * Cluster links are passed straight to the page's WebViewClient. This checks which addresses stay
 * in the page, which ones tune the radio and which ones start a browser.
 */
package com.peltaren.android.hs3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatAndClusterTest {

	/**
	 * logIn takes these grant kinds in pairs with a value: (CHAT, 1) grants chat, and (RX, 7, RX,
	 * 5) grants reception on bands 7 and 5.
	 */
	static final int CHAT = ADPeltaRen.AUTH_CHAT, RX = ADPeltaRen.AUTH_RX_BAND;
	/**
	 * Links that the cluster page issues are built on this base, with the path the app reacts to
	 * appended.
	 */
	static final String PORTAL = "http://www.radio-portal.example:8011/";

	AppDriver d = new AppDriver();

	@After
	public void tearDown() throws Exception {
		d.stop();
	}

	/**
	 * Puts a line in the chat input and presses Enter with a single key-down event; no key-up
	 * follows.
	 */
	void enter(String line) {
		ADChatInput input = d.app.mainSkin.chatInput;
		input.setText(line);
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	/**
	 * The panel counts as open while its layout is attached to a parent.
	 */
	boolean chatOpen() {
		return d.app.mainSkin.chatLayout.getParent() != null;
	}

	@Test
	public void chatOpensWithTheHistorySendsLinesAndCloses() throws Exception {
		d.logIn("TEST1", CHAT, 1);
		ADSkin skin = d.app.mainSkin;
		d.tap(skin.chatButton);
		assertTrue(AppDriver.waitFor(5, this::chatOpen));
		assertTrue(skin.chat.chatView.getText().toString().contains("TEST1 is logged in."));
		assertTrue(skin.chatInput.isFocused());

		enter("hello all");
		// A chat line reaches the server with a leading P, and it comes back into the view
		// prefixed with the callsign.
		assertTrue(d.serverGot("Phello all"));
		assertTrue(AppDriver.waitFor(5, () -> d.lines().contains("TEST1: hello all\n")));
		assertEquals("", skin.chatInput.getChatText());
		assertTrue(skin.chatInput.isFocused());

		// A line that starts with a slash is taken as a setting, not as chat: here the receiver's
		// AGC becomes 1.8, the input is cleared and nothing goes to the server.
		enter("/agc3");
		assertTrue(AppDriver.waitFor(5, () -> d.app.userData.getReceiver().getAgc() == 1.8f));
		assertEquals("", skin.chatInput.getChatText());
		assertFalse(d.station().messages.contains("P/agc3"));

		d.tap(skin.chatCloseButton);
		assertTrue(AppDriver.waitFor(5, () -> !chatOpen()));
		d.tap(skin.chatButton);
		assertTrue(AppDriver.waitFor(5, this::chatOpen));
		// on this small screen the open panel covers the chat button: the touch goes to the button
		skin.chatButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(AppDriver.waitFor(5, () -> !chatOpen()));
	}

	@Test
	public void chatWithoutTheGrantGivesTheTrialPopupAndTheNotice() throws Exception {
		d.logIn("TEST1");
		d.tap(d.app.mainSkin.chatButton);
		assertTrue(AppDriver.waitFor(5, this::chatOpen));
		enter("hello all");
		assertTrue(AppDriver.waitFor(5, () -> AppDriver.popups().contains("You can not send chat messages in trial mode")));
		assertTrue(AppDriver.waitFor(5, () -> "Chat is available to subscribers only.".equals(d.app.mainSkin.lcd.alertMessage)));
		assertFalse(d.station().messages.contains("Phello all"));
	}

	@Test
	public void aSpotLinkTunesBandAndFrequency() throws Exception {
		d.logIn("TEST1", RX, 7, RX, 5);
		ADCluster cluster = d.app.mainSkin.cluster;
		d.tap(d.app.mainSkin.clusterButton);
		assertTrue(AppDriver.waitFor(5, () -> cluster.getParent() != null));
		assertTrue(shadowOf(cluster).getLastLoadedUrl()
				.startsWith("https://www.radio-portal.example/phonecluster_hs3.php?c=TEST1&p="));

		// Registers spot 7 at 14205, the entry that qrginfo.php?id=7 looks up. The app then sends
		// A05000 and D5, moves to band 5, closes the page and shows 14.205.00.
		d.server.command("spot 7 14205");
		shadowOf(cluster).getWebViewClient().shouldOverrideUrlLoading(cluster, PORTAL + "qrginfo.php?id=7");
		assertTrue(d.serverGot("A05000"));
		assertTrue(d.serverGot("D5"));
		assertEquals(5, d.app.userData.getBand());
		assertTrue(AppDriver.waitFor(5, () -> cluster.getParent() == null));
		assertTrue(AppDriver.waitFor(5, () -> d.app.mainSkin.lcd.qrgString.equals("14.205.00")));
	}

	@Test
	public void aSpotInNoBandChangesNothing() throws Exception {
		d.logIn("TEST1", RX, 7);
		ADCluster cluster = d.app.mainSkin.cluster;
		d.tap(d.app.mainSkin.clusterButton);
		assertTrue(AppDriver.waitFor(5, () -> cluster.getParent() != null));
		// Spot 8 lies in no band this station may use, so band 7 and the frequency 55000 from
		// login both stay.
		d.server.command("spot 8 3500");
		shadowOf(cluster).getWebViewClient().shouldOverrideUrlLoading(cluster, PORTAL + "qrginfo.php?id=8");
		// the page closes once the spot's frequency has been fetched and tried
		assertTrue(AppDriver.waitFor(5, () -> cluster.getParent() == null));
		assertEquals(7, d.app.userData.getBand());
		assertEquals(55000, d.app.userData.getReceiver().getQrg());
	}

	@Test
	public void logbookLoadsInThePageQslAndExternalLinksOpenTheBrowser() throws Exception {
		d.logIn("TEST1");
		ADCluster cluster = d.app.mainSkin.cluster;
		// The internal logbook link loads the portal's logbook for this callsign inside the page.
		// browsed() then finds no VIEW intent within 5 s and returns null.
		shadowOf(cluster).getWebViewClient().shouldOverrideUrlLoading(cluster, PORTAL + "internal/logbook");
		assertTrue(shadowOf(cluster).getLastLoadedUrl()
				.startsWith("https://www.radio-portal.example/mobilelogbook.php?c=TEST1&p="));
		assertNull(d.browsed());
		// A qsledit link goes to the browser as the .php page, without its query; any outside
		// address is handed over unchanged.
		shadowOf(cluster).getWebViewClient().shouldOverrideUrlLoading(cluster, PORTAL + "qsledit?id=1");
		assertEquals("https://www.radio-portal.example/qsledit.php", d.browsed());
		shadowOf(cluster).getWebViewClient().shouldOverrideUrlLoading(cluster, "https://example.org/external");
		assertEquals("https://example.org/external", d.browsed());
	}
}
