/*
 * Plays story levels in two ways: through the running view threads with real taps and waits, or
 * after boot with frames stepped on the test thread and pool objects spawned or fields set by
 * reflection. level(star) boots, walks from the main menu to the given star of the first open
 * region, and requires state 2, a running level. Star buttons sit at x 45 + 80 * (star - 1), so at
 * 45, 125 and 205.
 */
package com.syvebex.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;

import com.galsaria.audio.MusicPlayer;
import com.galsaria.text.TextRenderer;
import com.openfeint.internal.k;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Story mode, the bonus room, pause and the rules a running level rests on. */
public class LevelTest extends GameViewCase {
	private Device level(int star) throws Exception {
		device = new Device();
		device.boot();
		device.storyLevel(star);
		assertEquals(2, device.view.state);
		return device;
	}

	@Test
	public void storyModeOpensARegionAndItsLevelWhereATouchJumps() throws Exception {
		device = new Device();
		device.menu();
		device.tap(100, 300);
		device.tap(100, 300);
		assertEquals(52, device.view.state);
		assertEquals(1, myCanvas.worldId);
		device.tap(45, 48);
		assertTrue(device.waitFor(() -> device.view.state == 2, 3000));
		JumpPhysics player = Device.player();
		assertTrue(device.waitFor(() -> player.onGround && player.x > 0, 3000));
		device.hold(20, 300, 200);
		// A jump lifts the player above the ground line at y 244.
		assertTrue(player.y < 244);
	}

	@Test
	public void regionArrowsAndStarButtonsAreGatedByEarnedStars() throws Exception {
		Device.profile("savedworlds0", 3, "savedworlds1", 1);
		device = new Device();
		device.boot();
		device.regions();
		assertEquals(2, myCanvas.worldId);
		device.click(360, 150);
		String text = device.activity.getString(R.string.regiontext2);
		assertEquals(text.indexOf('%') + 1, Device.get(TextRenderer.class, null, "textPosition"));
		// Star 3 of region 2 stays shut with one star earned there, so no next state is queued.
		device.click(205, 48);
		assertEquals(-1, Device.get("nextState"));
		// The right arrow is shut too, since region 2 is not complete.
		device.click(450, 290);
		assertEquals(-1, Device.get("nextState"));
		device.click(60, 290);
		device.frames(20);
		assertEquals(1, myCanvas.worldId);
		// Region 1 has three stars, so from it the right arrow leads back to region 2.
		device.click(450, 290);
		device.frames(20);
		assertEquals(2, myCanvas.worldId);
		device.click(125, 48);
		device.frames(12);
		assertEquals(2, device.view.state);
		// Star 2 opens its level at difficulty 2.
		assertEquals(2, myCanvas.difficulty);
	}

	@Test
	public void withEveryRegionCompleteTheStoryOpensTheClosingPage() throws Exception {
		Device.profile("savedworlds0", 3, "savedworlds1", 3, "savedworlds2", 3, "savedworlds3", 3, "savedworlds4", 3, "savedworlds5", 3);
		device = new Device();
		device.boot();
		device.regions();
		// With all six regions at three stars, the region screen moves on to world 7.
		assertEquals(7, myCanvas.worldId);
		assertEquals(52, device.view.state);
		assertTrue(k.a("653762"));
	}

	@Test
	public void thePausedLevelResumesWithPlayAndQuitsWithProgressSent() throws Exception {
		Device.profile("starCount", 500, "playTime", 1800);
		device = new Device();
		device.menu();
		device.tap(100, 300);
		device.tap(100, 300);
		device.tap(45, 48);
		assertTrue(device.waitFor(() -> device.view.state == 2, 3000));
		// The music fails a call in the wrong state, as on a device; a saved state stops it.
		MediaPlayer music = (MediaPlayer) Device.get(MusicPlayer.class, Device.get("music"), "player");
		shadowOf(music).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		device.controller.saveInstanceState(new Bundle());
		device.key(KeyEvent.KEYCODE_MENU);
		assertEquals(55, device.view.state);
		int x = Device.player().x;
		Device.pause(300);
		// The player does not move while the level is paused.
		assertEquals(x, Device.player().x);
		device.tap(24, 144);
		assertFalse(device.saveData().sfxEnabled);
		device.tap(100, 300);
		assertEquals(2, device.view.state);
		assertTrue(music.isPlaying());
		JumpPhysics player = Device.player();
		assertTrue(device.waitFor(() -> player.x > x, 1000));

		// Losing focus pauses a running level by itself.
		device.controller.pause();
		assertTrue(device.waitFor(() -> device.view.state == 55, 1000));
		device.tap(170, 300);
		assertEquals(1, device.view.state);
		// The 500 stars and 1800 play time seeded in the profile are sent as progress on quit, and
		// each comes out as 50 percent.
		assertEquals(50.0f, k.progress.get("655332"), 0.01f);
		assertEquals(50.0f, k.progress.get("655232"), 0.01f);
	}

	@Test
	public void thePlayerRunsLandsAndJumpsOnlyFromTheGround() throws Exception {
		level(1);
		device.frames(60);
		JumpPhysics player = Device.player();
		// The camera trails the running player by 128 px.
		assertEquals(player.x - 128, myCanvas.cameraX);
		assertTrue(player.onGround);
		assertEquals(244, player.y);

		Device.press(20, 300);
		device.frames(1);
		assertEquals(-120, player.velocityY);
		device.frames(2);
		// Gravity adds 8 per frame while rising: -120 on the jump frame, -104 two frames later.
		assertEquals(-104, player.velocityY);
		Device.lift();
		device.frames(40);
		assertTrue(player.onGround);
		assertEquals(244, player.y);
	}

	@Test
	public void fallingIntoAGapKillsAndReturnsToTheRegionScreen() throws Exception {
		level(1);
		JumpPhysics player = Device.player();
		// Without input the player runs into a gap within 400 frames and falls below the screen.
		for (int i = 0; i < 400 && !player.dead; i++) device.frames(1);
		assertTrue(player.dead);
		assertTrue(player.y > 300);
		device.frames(60);
		assertEquals(52, device.view.state);
	}

	@Test
	public void threeStarsGiveAnExtraLifeWithInvincibleBlinking() throws Exception {
		level(1);
		device.frames(40);
		JumpPhysics player = Device.player();
		player.stepCounter = 3;
		// With stepCounter at 3, die() spends it as an extra life instead of killing the player.
		player.die();
		device.frames(1);
		assertFalse(player.dead);
		assertEquals(0, player.stepCounter);
		device.frames(8);
		assertTrue(player.invincible);
		boolean hidden = false;
		for (int i = 0; i < 20; i++) {
			device.frames(1);
			hidden |= !player.blinkVisible;
		}
		assertTrue(hidden);
		// A death while invincible is ignored.
		player.die();
		assertFalse(player.dead);
		device.frames(60);
		assertFalse(player.invincible);
	}

	@Test
	public void aShotKnocksAWalkerAwayAndScoresCounterTimesDifficulty() throws Exception {
		Device.profile("savedworlds0", 1);
		level(2);
		device.frames(20);
		myCanvas.spawnObject(3, myCanvas.cameraX + 300, 220, 10, 0);
		Sprite walker = Device.find(3);
		int score = myCanvas.score;
		// The press hits the walker 20 px right and 16 px below its top-left on screen, where
		// world x cameraX + 300 is drawn at screen x 300.
		Device.press(300 + 20, 236);
		device.frames(1);
		Device.lift();
		assertEquals(3, walker.state);
		assertTrue(walker.velocityX > 0);
		// One shot at difficulty 2 scores 2.
		assertEquals(score + 2, myCanvas.score);
	}

	@Test
	public void starsRaiseLevelCoinsAndTheQuotaMessageShowsOnce() throws Exception {
		level(1);
		device.frames(40);
		Device.set("levelCoins", 39);
		int messages = 0;
		for (int coin = 0; coin < 2; coin++) {
			Device.starOnPlayer();
			device.frames(2);
		}
		// From 39, the two stars pass 40 and end at 41, yet only one quota message pickup is live
		// afterwards.
		assertEquals(41, Device.get("levelCoins"));
		for (Pickup pickup : (Pickup[]) Device.get("pickups")) {
			if (!pickup.inactive && pickup.kind == 3 && pickup.value == R.string.starquota) messages++;
		}
		assertEquals(1, messages);
	}

	@Test
	public void aShotRockBreaksIntoFourFragments() throws Exception {
		level(1);
		device.frames(20);
		myCanvas.spawnObject(2, myCanvas.cameraX + 300, 100, 9, 0);
		// The press lands 24 px into the rock's sprite; the four live kind 2 sprites at level 1
		// are its fragments.
		Device.press(324, 124);
		device.frames(1);
		Device.lift();
		int fragments = 0;
		for (Sprite sprite : (Sprite[]) Device.get("objects")) {
			if (!sprite.free && sprite.kind == 2 && sprite.level == 1) fragments++;
		}
		assertEquals(4, fragments);
	}

	@Test
	public void theLevelEndAfterAPauseSavesEarnedStarsAndUnlocksFreePlayAndTheMiniGame() throws Exception {
		Device.profile("savedworlds0", 3, "savedworlds1", 3, "savedworlds2", 2);
		// With regions 1 and 2 complete, the first open region is 3.
		level(3);
		assertEquals(3, myCanvas.worldId);
		device.frames(20);
		device.controller.pause();
		device.frames(10);
		assertEquals(55, device.view.state);
		device.controller.resume();
		device.click(100, 300);
		assertEquals(2, device.view.state);
		Device.set("levelCoins", 80);
		Device.set("spawnedCoins", 200);
		Device.player().reset((Integer) Device.get("levelEndX") + 700, 244);
		device.frames(30);
		assertEquals(52, device.view.state);
		android.content.SharedPreferences saved = device.activity.getSharedPreferences("dktouch", 0);
		assertEquals(3, saved.getInt("savedworlds2", 0));
		assertTrue(saved.getBoolean("newMiniGameUnlocked", false));
		assertTrue(saved.getBoolean("newFreePlayUnlocked", false));
	}

	@Test
	public void theBonusDoorTakesThePlayerIntoTheRoomAndItsRightEdgeBack() throws Exception {
		Device.profile("savedworlds0", 1);
		level(2);
		JumpPhysics player = Device.player();
		// Zero makes the next level event due at once, which here brings the bonus door, kind 15.
		Device.set("nextEventX", 0);
		for (int i = 0; i < 100 && Device.find(15) == null; i++) device.frames(1);
		Sprite door = Device.find(15);
		assertNotNull(door);
		// The door takes repeated presses, up to 200 frames of them, before its state reaches 2
		// and the player enters.
		for (int i = 0; i < 200 && door.state < 2; i++) {
			Device.press(door.x - myCanvas.cameraX + 24, door.y + 32);
			device.frames(1);
		}
		Device.lift();
		for (int i = 0; i < 100 && !player.inBonusRoom; i++) device.frames(1);
		int door_x = player.x;
		device.frames(20);
		// hardMode is on inside the room. Leaving by the right edge turns it off, puts the player
		// back within 16 px of where the room was entered, and leaves the door at level 1.
		assertTrue((Boolean) Device.get("hardMode"));
		for (int i = 0; i < 1000 && (Boolean) Device.get("hardMode"); i++) device.frames(1);
		device.frames(2);
		assertEquals(2, device.view.state);
		assertTrue(((boolean[]) Device.get("bonusFound"))[0]);
		assertEquals(door_x, player.x, 16);
		assertEquals(1, Device.find(15).level);
	}
}
