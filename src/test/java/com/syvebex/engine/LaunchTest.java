package com.syvebex.engine;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
	@Test
	public void launchRunsSplashAndLoadingIntoTheMainMenu() {
		Device device = new Device();
		Startup activity = device.activity;
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals("v1.0 (c)2010", device.view.statusText);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());

		device.start();
		assertTrue(device.waitFor(() -> device.view.state == 50, 3000));
		assertTrue(device.waitFor(() -> device.view.state == 3, 6000));
		assertTrue(device.waitFor(() -> device.view.state == 1, 3000));
		device.stop();
	}
}
