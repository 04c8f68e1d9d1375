package com.peltaren.android.hs3;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import stubs.RadioServer;

/**
 * Drives ADPeltaRen under Robolectric as the system and a user would: starts it, answers the
 * permission request, feeds the microphone, signs in through the login page, touches views and
 * keeps the main looper running while the app's threads work.
 */
public class AppDriver {

	static final double MIC_HZ = 1000;

	ActivityController<ADPeltaRen> controller;
	ADPeltaRen app;
	RadioServer server;
	String callsign;
	/** What the app writes to the speaker, one entry a write. */
	final List<byte[]> speaker = Collections.synchronizedList(new ArrayList<>());
	final ShadowAudioTrack.OnAudioDataWrittenListener speakerListener = (track, data, format) -> speaker.add(data.clone());

	/** The recorder that the app last read the microphone through. */
	static volatile AudioRecord recorder;

	/** A microphone that delivers a tone at real time: 20 ms per 320 bytes. */
	static void microphone() {
		ShadowAudioRecord.AudioRecordSource tone = new ShadowAudioRecord.AudioRecordSource() {
			long sample = 0;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try { Thread.sleep(size / 16); } catch (InterruptedException e) { }
				for (int i = 0; i + 1 < size; i += 2, sample++) {
					short s = (short) (8000 * Math.sin(2 * Math.PI * MIC_HZ * sample / 8000));
					data[offset + i] = (byte) s;
					data[offset + i + 1] = (byte) (s >> 8);
				}
				return size;
			}
		};
		ShadowAudioRecord.setSourceProvider(record -> {
			recorder = record;
			return tone;
		});
	}

	ADPeltaRen start() {
		microphone();
		ShadowAudioTrack.addAudioDataListener(speakerListener);
		controller = Robolectric.buildActivity(ADPeltaRen.class).setup();
		app = controller.get();
		return app;
	}

	/** Answers the RECORD_AUDIO request as the system dialog does when the user allows it. */
	void allowMicrophone() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		app.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO},
				new int[] {PackageManager.PERMISSION_GRANTED});
	}

	/** Submits the sign-in page: it leads to the page's result URL. */
	void signIn(String callsign, String pin) {
		ADLogin login = app.mainSkin.login;
		shadowOf(login).getWebViewClient().shouldOverrideUrlLoading(login,
				"https://www.app-service.example/plogin_am2.php?callsign=" + callsign + "&password=" + pin
						+ "&login=+LOGIN+");
	}

	/** Starts the stand-in and the app and logs in with the credential pairs the stand-in grants. */
	void logIn(String callsign, int... pairs) throws IOException {
		this.callsign = callsign;
		server = new RadioServer();
		server.grant(callsign, pairs);
		start();
		allowMicrophone();
		signIn(callsign, "1234");
		if (!waitFor(10, () -> radioScreen() && app.userData.isLoggedIn()))
			throw new AssertionError("no login: " + lines());
	}

	RadioServer.Station station() {
		return server.station(callsign);
	}

	/** Waits until the stand-in has the message from this app's station. */
	boolean serverGot(String message) {
		return waitFor(5, () -> station() != null && station().messages.contains(message));
	}

	/** The page that a browser was started for. */
	String browsed() {
		Intent[] view = new Intent[1];
		waitFor(5, () -> {
			Intent i = shadowOf(app).getNextStartedActivity();
			if (i != null && Intent.ACTION_VIEW.equals(i.getAction())) view[0] = i;
			return view[0] != null;
		});
		return view[0] == null ? null : view[0].getDataString();
	}

	void stop() throws IOException {
		ShadowAudioTrack.removeAudioDataListener(speakerListener);
		if (controller != null) controller.pause().stop().destroy();
		idle();
		if (server != null) server.close();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	/** Keeps the main looper running until the condition holds or the seconds have passed. */
	static boolean waitFor(double seconds, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) return true;
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
		return condition.getAsBoolean();
	}

	/** What the message view holds. */
	String lines() {
		return app.mainSkin.chat.chatView.getText().toString();
	}

	/** The texts of the popups shown so far. */
	static List<String> popupList() {
		List<String> texts = new ArrayList<>();
		for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
			texts.add(((TextView) t.getView()).getText().toString());
		return texts;
	}

	static String popups() {
		return String.join("\n", popupList());
	}

	boolean radioScreen() {
		return app.mainSkin.radioLayout.getParent() != null;
	}

	/** A finger's touch at (x, y) of the view, dispatched through the window. */
	void touch(View view, int action, float x, float y) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, at[0] + x, at[1] + y, 0);
		app.getWindow().getDecorView().dispatchTouchEvent(e);
		e.recycle();
	}

	void tap(View view) {
		touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
		touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
		idle();
	}
}
