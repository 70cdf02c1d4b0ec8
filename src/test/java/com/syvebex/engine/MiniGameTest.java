/*
 * Drives the mini game picker through Device taps and clicks and checks view states, sprite states
 * and the saved results. picker() boots a fresh Device and plays until the view reaches state 59.
 * Each test then unlocks a game by editing saveData() before clicking that game's button.
 */
package com.syvebex.engine;

import static org.junit.Assert.*;

import com.openfeint.api.a.m;

import org.junit.Test;

/** The mini game picker and its two games. */
public class MiniGameTest extends GameViewCase {
	@Test
	public void mountainIsPlayedFromThePickerAndItsBestIsSaved() throws Exception {
		// The profile value is set before the Device is built, so the first game is unlocked
		// without editing saveData().
		Device.profile("trippleTapCount", 1);
		device = new Device();
		device.menu();
		device.tap(100, 300);
		device.tap(300, 300);
		assertEquals(59, device.view.state);
		device.tap(240, 97);
		assertEquals(60, device.view.state);
		Device.pause(1000);
		device.tap(240, 236);
		assertEquals(1, myCanvas.score);
		assertTrue(device.waitFor(() -> device.view.state == 59, 10000));
		assertEquals(1, device.saveData().miniBests[0]);
		assertEquals(1L, (long) m.best.get("528184"));
	}

	private Device picker() throws Exception {
		device = new Device();
		device.boot();
		device.play(300);
		assertEquals(59, device.view.state);
		return device;
	}

	@Test
	public void theGamesAreLockedUntilTheFirstTripleKillAndRegion3WithThreeStars() throws Exception {
		picker();
		// With neither unlock set, clicks on both buttons leave the view at 59.
		device.click(240, 97);
		device.click(240, 197);
		assertEquals(59, device.view.state);
		device.saveData().tripleTapCount = 1;
		device.click(240, 97);
		assertEquals(60, device.view.state);

		picker();
		device.saveData().savedWorlds[2] = 3;
		device.click(240, 197);
		assertEquals(61, device.view.state);
	}

	@Test
	public void theMountainKidLandingEndsTheGame() throws Exception {
		picker();
		device.saveData().tripleTapCount = 1;
		device.click(240, 97);
		device.frames(20);
		Sprite kid = Device.find(3);
		device.click(kid.x + 16, kid.y + 16);
		assertEquals(11, kid.state);
		assertFalse(myCanvas.gameOver);
		// Bounded to 100 frames, so a missing game over fails the assert instead of hanging.
		for (int i = 0; i < 100 && !myCanvas.gameOver; i++) device.frames(1);
		assertTrue(myCanvas.gameOver);
		device.frames(60);
		assertEquals(59, device.view.state);
	}

	@Test
	public void aMiniGameOpenedBeforeAnyMusicPausesAndResumes() throws Exception {
		Device.set("music", null);
		picker();
		device.saveData().tripleTapCount = 1;
		device.click(240, 97);
		// Pressing menu mid-game moves the view to 55, and the click resumes it at 60.
		device.view.menuPressed = true;
		device.frames(2);
		assertEquals(55, device.view.state);
		device.click(100, 310);
		assertEquals(60, device.view.state);
	}

	private void airship() throws Exception {
		picker();
		device.saveData().savedWorlds[2] = 3;
		device.click(240, 197);
	}

	@Test
	public void anAirshipBombTappedOrThreeMissedStarsEndTheGame() throws Exception {
		airship();
		// Waits at most 200 frames for Device.find(11) to return a sprite.
		for (int i = 0; i < 200 && Device.find(11) == null; i++) device.frames(1);
		Sprite bomb = Device.find(11);
		device.frames(2);
		device.click(bomb.x + 12, bomb.y + 18);
		assertTrue(myCanvas.gameOver);

		airship();
		for (int i = 0; i < 600 && !myCanvas.gameOver; i++) {
			Sprite bomb2 = Device.find(11);
			// Freeing each bomb as it appears leaves misses as the only way for the game to end.
			if (bomb2 != null) bomb2.free = true;
			device.frames(1);
		}
		assertTrue(myCanvas.gameOver);
		assertEquals(3, Device.player().stepCounter);
	}
}
