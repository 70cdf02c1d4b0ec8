/*
 * Tests the menus and input handling. Most tests drive the running view with real taps and keys
 * through menu(), which waits for the main menu. The credits test instead steps frames on the test
 * thread after boot, and the touch test only starts the threads and feeds hand-built multi-pointer
 * events.
 */
package com.syvebex.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.galsaria.game.ArcadeCanvas;
import com.openfeint.api.ui.Dashboard;

import org.junit.Test;

/** Main menu, help, credits, saved profile and input routing. */
public class MenuTest extends GameViewCase {
	private Device menu() {
		device = new Device();
		device.menu();
		return device;
	}

	private static int menuSelection() throws Exception { return (Integer) Device.get("menuSelection"); }

	/**
	 * Waits up to 2 s for an intent and then consumes it, so each call returns the next activity
	 * started.
	 */
	private Intent nextStarted() {
		assertTrue(device.waitFor(() -> shadowOf(device.activity).peekNextStartedActivity() != null, 2000));
		return shadowOf(device.activity).getNextStartedActivity();
	}

	@Test
	public void mainMenuTogglesAreSavedAndItsButtonsOpenLinksAndTheDashboard() throws Exception {
		menu();
		SaveData save = device.saveData();
		// Left-column buttons at y 68 and 128 toggle sound effects and music, and each toggle is
		// written to the saved profile.
		device.tap(24, 68);
		assertTrue(device.waitFor(() -> !save.sfxEnabled, 1000));
		device.tap(24, 128);
		assertTrue(device.waitFor(() -> !save.musicEnabled, 1000));
		assertFalse(device.activity.getSharedPreferences("dktouch", 0).getBoolean("usesfx", true));
		assertFalse(device.activity.getSharedPreferences("dktouch", 0).getBoolean("usemusic", true));

		device.tap(24, 188);
		assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
		int opened = Dashboard.opened;
		device.tap(300, 300);
		assertTrue(device.waitFor(() -> Dashboard.opened == opened + 1, 1000));
		// (380,300) opens the about menu, whose button at (200,300) starts a web link.
		device.tap(380, 300);
		device.tap(200, 300);
		assertTrue(nextStarted().getDataString().startsWith("http"));
		// The same (300,300) that opened the dashboard from the main menu starts a store search
		// here in the about menu.
		device.tap(300, 300);
		assertEquals("market://search?q=pub:GameStudio", nextStarted().getDataString());
	}

	@Test
	public void backLeavesASubmenuAndQuitsFromTheMainMenu() throws Exception {
		menu();
		device.tap(100, 300);
		// Play opens the submenu recorded as selection 1.
		assertEquals(1, menuSelection());
		device.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(device.waitFor(() -> device.view.backHandled, 1000));
		Device.pause(400);
		// Held, BACK acts once: the main menu does not quit.
		device.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Device.pause(200);
		// Selection 0 shows the first BACK left the submenu, and the repeated down did not go on
		// to quit.
		assertEquals(0, menuSelection());
		assertFalse(device.activity.isFinishing());
		device.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

		// After the key is released, a full press on the main menu finishes the activity.
		device.key(KeyEvent.KEYCODE_BACK);
		assertTrue(device.waitFor(() -> device.activity.isFinishing(), 1000));
	}

	@Test
	public void helpHasThreePagesWithArrowsAndBackReturnsToTheMenu() throws Exception {
		menu();
		device.tap(200, 300);
		assertEquals(54, device.view.state);
		// The help screen keeps its page number in worldId, from 1 up to 3, and a right arrow on
		// page 3 stays there.
		assertEquals(1, myCanvas.worldId);
		device.tap(450, 290);
		device.tap(450, 290);
		assertEquals(3, myCanvas.worldId);
		device.tap(450, 290);
		assertEquals(3, myCanvas.worldId);
		device.tap(60, 290);
		assertEquals(2, myCanvas.worldId);
		device.key(KeyEvent.KEYCODE_BACK);
		assertEquals(1, device.view.state);
	}

	@Test
	public void creditsLinesRiseAndBurstAndBackReturnsToTheAboutMenu() throws Exception {
		// This device is never started, so no threads run and GameViewCase has nothing to stop.
		Device rules = new Device();
		rules.boot();
		// (380,310) opens the about menu and (100,310) the credits, state 56.
		rules.click(380, 310);
		rules.click(100, 310);
		assertEquals(56, rules.view.state);
		int lines = 0, burst = 0, startY = Device.find(12).y;
		rules.frames(40);
		// Credit lines are kind 12 sprites and climb over 50 px in 40 frames.
		assertTrue(Device.find(12).y < startY - 50);
		rules.frames(270);
		for (Sprite line : (Sprite[]) Device.get("objects")) {
			if (!line.free && line.kind == 12) lines++;
			if (!line.free && line.kind == 12 && line.state == 1) burst++;
		}
		// After 310 frames six lines are live and at least one has burst into state 1.
		assertEquals(6, lines);
		assertTrue(burst > 0);
		// Raising the back flag and stepping one frame returns to the main menu with selection 2,
		// the about entry.
		rules.view.backPressed = true;
		rules.frames(1);
		assertEquals(1, rules.view.state);
		assertEquals(2, menuSelection());
	}

	@Test
	public void theProfileIsSavedOnTogglesAndStateSaveAndSurvivesARelaunch() throws Exception {
		menu();
		device.tap(24, 68);
		Bundle state = new Bundle();
		device.controller.saveInstanceState(state);
		// The saved state records GameState 1, the main menu.
		assertEquals(1, state.getInt("GameState"));
		device.stop();

		// A new Device relaunches Startup, which reads the profile back with sound effects off and
		// music left on.
		device = new Device();
		assertFalse(device.saveData().sfxEnabled);
		assertTrue(device.saveData().musicEnabled);
	}

	/**
	 * Builds a MotionEvent with one pointer per x,y pair and ids from 0 upward; pointer actions
	 * carry the acting index shifted left by 8.
	 */
	private static MotionEvent event(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesFillPointerSlotsAndKeysRaiseTheirFlags() {
		device = new Device();
		device.start();
		device.view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 20));
		assertTrue(ArcadeCanvas.touching);
		assertEquals(10, ArcadeCanvas.pointerX[0]);
		// Pointer index 1 goes down and fills slot 1 without changing slot 0.
		device.view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 10, 20, 300, 40));
		assertEquals(300, ArcadeCanvas.pointerX[1]);
		assertEquals(40, ArcadeCanvas.pointerY[1]);
		device.view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << 8), 10, 20, 300, 40));
		assertEquals(-1, ArcadeCanvas.pointerX[1]);
		assertEquals(10, ArcadeCanvas.pointerX[0]);
		device.view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 10, 20));
		// Lifting the last finger clears slot 0 to -1 and raises released.
		assertEquals(-1, ArcadeCanvas.pointerX[0]);
		assertTrue(ArcadeCanvas.released);

		// A drag reaches the gesture detector; a fifth finger has no slot and is not stored.
		device.view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 20));
		device.view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 110, 20));
		assertTrue(ArcadeCanvas.scrolling);
		assertEquals(100, ArcadeCanvas.deltaX, 0);
		// Pointer index 4 has no slot: slot 0 keeps 110, and slot 3, never pressed, stays -1.
		device.view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (4 << 8), 110, 20, 1, 1, 2, 2, 3, 3, 300, 40));
		device.view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (4 << 8), 110, 20, 1, 1, 2, 2, 3, 3, 300, 40));
		assertEquals(110, ArcadeCanvas.pointerX[0]);
		assertEquals(-1, ArcadeCanvas.pointerX[3]);
		device.view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 110, 20));

		// BACK sets backPressed on down and clears it on up; MENU down sets menuPressed.
		device.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(device.view.backPressed);
		device.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(device.view.backPressed);
		device.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(device.view.menuPressed);
	}
}
