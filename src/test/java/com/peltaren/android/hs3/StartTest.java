/*
 * Checks the first start: a callsign stored in the default preferences goes into the login page's
 * address, the microphone permission is asked for, and the device hash is only set once that
 * permission is granted. The register link from the sign-in page then loads the register page with
 * that hash as uid.
 */
package com.peltaren.android.hs3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	AppDriver d = new AppDriver();

	@After
	public void tearDown() throws Exception {
		d.stop();
	}

	@Test
	public void opensOnTheLoginScreenAndStoresTheDeviceHashWhenTheMicrophoneIsAllowed() {
		// The preference has to be written before start() so the first login page already carries
		// the callsign.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("storedcallsign", "TEST1").commit();
		d.start();
		assertTrue(d.app.mainSkin.loginLayout.getParent() != null);
		assertTrue(shadowOf(d.app.mainSkin.login).getLastLoadedUrl()
				.startsWith("https://www.app-service.example/plogin_am2.php?callsign=TEST1&uid="));
		assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
				shadowOf(d.app).getLastRequestedPermission().requestedPermissions);
		// There is no hash before the microphone permission is granted.
		assertNull(d.app.userData.getIMEIMD5());

		d.allowMicrophone();
		String hash = d.app.userData.getIMEIMD5();
		// Thirty-two characters is the length of an MD5 digest written in hex.
		assertEquals(32, hash.length());

		// the sign-in page's register link: the register page carries the hash as uid
		ADLogin login = d.app.mainSkin.login;
		// Calling the WebView client directly does what following the register link on the page
		// would do.
		shadowOf(login).getWebViewClient().shouldOverrideUrlLoading(login,
				"https://www.app-service.example/plogin_am2.php?register=1");
		assertTrue(shadowOf(login).getLastLoadedUrl()
				.startsWith("https://www.app-service.example/pregister_am2.php?uid=" + hash + "&rnd="));
	}
}
