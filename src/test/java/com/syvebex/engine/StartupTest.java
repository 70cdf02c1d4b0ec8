package com.syvebex.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.WindowManager;

import com.galsaria.game.ArcadeCanvas;
import com.openfeint.api.b;
import com.openfeint.api.e;
import com.openfeint.internal.x;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Launch, the unlicensed dialog, splash and loading. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartupTest {
	@Test
	public void launchRunsSplashAndLoadingIntoTheMainMenu() throws Exception {
		Device device = new Device();
		Startup activity = device.activity;
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals("v1.0 (c)2010", device.view.statusText);
		// Building the Device alone starts the game service session, before start() is called.
		assertTrue(x.a().started);
		b.post(new b(e.HighScore, "score", 1));
		// b.post records a notification only when no filter is set or the filter passes it, so an
		// empty list means launch installed a filter that refused this high score.
		assertTrue(b.shown.isEmpty());

		device.start();
		// Each wait is bounded, so a state that is skipped or reached late fails here.
		assertTrue(device.waitFor(() -> device.view.state == 50, 3000));
		assertTrue(device.waitFor(() -> device.view.state == 3, 6000));
		assertTrue(device.waitFor(() -> device.view.state == 1, 3000));

		// A surface destroyed mid-frame is given up only once the render thread has left it.
		Thread renderer = (Thread) Device.get(ArcadeCanvas.class, device.view, "renderThread");
		// Holding the device's monitor for 600 ms blocks the render thread on it, so stop() runs
		// while that thread is stuck inside a frame.
		new Thread(() -> { synchronized (device) { Device.pause(600); } }).start();
		assertTrue(device.waitFor(() -> renderer.getState() == Thread.State.BLOCKED, 1000));
		device.stop();
		assertFalse(renderer.isAlive());
	}

	private static AlertDialog dialog() {
		// Fails unless the latest dialog is still showing.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void theRefusedLicenceShowsTheDialogWhoseBuyOpensTheStorePage() {
		Device device = new Device();
		AlertDialog dialog = dialog();
		assertEquals(device.activity.getString(R.string.unlicensed_dialog_title), shadowOf(dialog).getTitle());
		assertEquals("Quit", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the click before the started intent is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(device.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.syvebex.engine", intent.getDataString());
		// Buying only opens the store page, and the activity stays open.
		assertFalse(device.activity.isFinishing());
	}

	@Test
	public void quitClosesTheActivity() {
		Device device = new Device();
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(device.activity.isFinishing());
	}
}
