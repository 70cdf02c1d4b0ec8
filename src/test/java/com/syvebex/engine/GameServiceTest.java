/*
 * Checks achievements against stub game-service classes that record unlocks and shown
 * notifications, and checks the filter that decides which notifications appear. The play test
 * boots the rules on the test thread, plays star 1 of the first region and shoots walkers by
 * pressing on them frame by frame.
 */
package com.syvebex.engine;

import static org.junit.Assert.*;

import com.openfeint.api.a.bc;
import com.openfeint.api.b;
import com.openfeint.api.e;
import com.openfeint.internal.k;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Achievements and the notification filter (scores: FreePlayTest, MiniGameTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameServiceTest {
	/**
	 * Counts shown achievement notifications for one id, so a second unlock that shows nothing
	 * leaves the count at 1.
	 */
	private static int shown(String id) {
		int count = 0;
		for (b notification : b.shown) {
			if (notification.c() == e.Achievement && ((bc) notification.d().get("achievement")).id.equals(id)) count++;
		}
		return count;
	}

	/**
	 * Spawns a walker 300 px right of the camera and presses on its screen position (world x minus
	 * cameraX, plus 16) each frame until its counter reaches 3, giving up after 150 frames.
	 */
	private static void juggle(Device device) throws Exception {
		myCanvas.spawnObject(3, myCanvas.cameraX + 300, 220, 10, 0);
		Sprite walker = null;
		for (Sprite sprite : (Sprite[]) Device.get("objects")) if (!sprite.free && sprite.kind == 3 && sprite.state == 1) walker = sprite;
		for (int i = 0; i < 150 && walker.counter < 3; i++) {
			Device.press(walker.x - myCanvas.cameraX + 16, walker.y + 16);
			device.frames(1);
		}
		Device.lift();
		device.frames(1);
	}

	@Test
	public void aTripleKillAndAHeadJumpUnlockTheirAchievementsOnce() throws Exception {
		Device device = new Device();
		device.boot();
		device.storyLevel(1);
		device.frames(20);
		juggle(device);
		assertTrue(k.a("648332"));
		assertTrue(device.saveData().miniGameUnlocked);
		device.frames(60);
		juggle(device);
		assertEquals(2, device.saveData().tripleTapCount);
		assertEquals(1, shown("648332"));

		JumpPhysics player = Device.player();
		Device.press(20, 300);
		device.frames(1);
		Device.lift();
		// Waits for the descent (downward velocity, y at 195 or below), so the walker spawned 10
		// px ahead is landed on from above.
		for (int i = 0; i < 40 && !(player.velocityY > 0 && player.y >= 195); i++) device.frames(1);
		myCanvas.spawnObject(3, player.x + 10, 220, 10, 0);
		int score = myCanvas.score;
		for (int i = 0; i < 6 && device.saveData().headJumpCount == 0; i++) device.frames(1);
		assertEquals(1, device.saveData().headJumpCount);
		assertEquals(score + 25, myCanvas.score);
		assertEquals(1, shown("648322"));
	}

	@Test
	public void theFilterShowsOnlyCompletedAchievements() {
		AchievementNotificationFilter filter = new AchievementNotificationFilter();
		bc achievement = new bc("1");
		achievement.h = 100.0f;
		assertTrue(filter.a(new b(e.Achievement, "achievement", achievement)));
		achievement.h = 40.0f;
		assertFalse(filter.a(new b(e.Achievement, "achievement", achievement)));
		assertFalse(filter.a(new b(e.HighScore, "score", 10)));
	}
}
