package com.peltaren.android.hs3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, with Robolectric as its host, and prints what it shows the
 * user: each line added to its message view and each popup. Not a test: the README runs it with
 * mvn test -Dtest=StartApp [-Dseconds=N] [-Dcallsign=CALL -Dpin=PIN].
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		AppDriver d = new AppDriver();
		d.start();
		System.out.println("PeltaRen started: " + (d.radioScreen() ? "radio" : "login") + " screen, page "
				+ org.robolectric.Shadows.shadowOf(d.app.mainSkin.login).getLastLoadedUrl());
		d.allowMicrophone();
		String callsign = System.getProperty("callsign", "");
		if (!callsign.isEmpty()) d.signIn(callsign, System.getProperty("pin", ""));
		long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("seconds", "20"));
		int shownLines = 0, shownPopups = 0;
		boolean radio = false;
		while (!d.app.isFinishing() && System.currentTimeMillis() < end) {
			AppDriver.waitFor(0.1, () -> false);
			String lines = d.lines();
			if (lines.length() > shownLines) System.out.print(lines.substring(shownLines));
			shownLines = lines.length();
			java.util.List<String> popups = AppDriver.popupList();
			for (String popup : popups.subList(shownPopups, popups.size())) System.out.println("[popup] " + popup.trim());
			shownPopups = popups.size();
			if (d.radioScreen() != radio) System.out.println("[" + ((radio = d.radioScreen()) ? "radio" : "login") + " screen]");
		}
		d.stop();
	}
}
