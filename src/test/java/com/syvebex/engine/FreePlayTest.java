/*
 * Drives the free-play map and its levels through a Device, either with real taps on the running
 * threads or with frames stepped on the test thread after boot. Most tests start from map(), which
 * seeds a profile with three stars in the first story region and two in the second and lands on
 * the map screen, state 51. Clicking the node at (174,101) then starts world 1 in state 2.
 */
package com.syvebex.engine;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.galsaria.game.ArcadeCanvas;
import com.openfeint.api.a.m;

import org.junit.Test;

/** The free-play map, its endless levels, the multiplier and the personal bests. */
public class FreePlayTest extends GameViewCase {
	@Test
	public void aMapNodeOpensAnEndlessLevel() throws Exception {
		// The first region needs three stars for its map node to open.
		Device.profile("savedworlds0", 3);
		device = new Device();
		device.menu();
		device.tap(100, 300);
		device.tap(200, 300);
		assertEquals(51, device.view.state);
		device.tap(174, 101);
		assertTrue(device.waitFor(() -> device.view.state == 2, 2000));
		assertEquals(2, Device.get("gameMode"));
		assertEquals(1, myCanvas.worldId);
	}

	private Device map() throws Exception {
		Device.profile("savedworlds0", 3, "savedworlds1", 2);
		device = new Device();
		device.boot();
		device.play(200);
		assertEquals(51, device.view.state);
		return device;
	}

	@Test
	public void onAWideScreenTheWholeMapIsDrawnCentred() throws Exception {
		map();
		// A map red up to x 350 and blue after it: its point (300,10) stands at (400-284+300, 240-160+10).
		Bitmap map = Bitmap.createBitmap(569, 320, Bitmap.Config.ARGB_8888);
		map.eraseColor(Color.BLUE);
		new Canvas(map).drawRect(0, 0, 350, 320, new Paint());
		Device.set("backdrop", map);
		Bitmap wide = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		ArcadeCanvas.canvas = new Canvas(wide);
		ArcadeCanvas.canvasWidth = 800;
		ArcadeCanvas.canvasHeight = 480;
		device.frames(1);
		// A default Paint fills black, so a black pixel here means map x 300 landed at 416: offset
		// 400 - 569/2 = 116 across and 240 - 160 = 80 down.
		assertEquals(Color.BLACK, wide.getPixel(416, 90));
	}

	@Test
	public void nodesOpenOnceTheirStoryRegionHasThreeStars() throws Exception {
		map();
		device.click(214, 203);
		assertEquals(51, device.view.state);
		device.click(174, 101);
		assertEquals(2, device.view.state);
		assertEquals(1, myCanvas.worldId);
	}

	/**
	 * Collecting one star raises levelCoins by one from the value set, so 24 crosses to 25 and 49
	 * to 50.
	 */
	private void collectCoinAt(int levelCoins) throws Exception {
		Device.set("levelCoins", levelCoins);
		Device.starOnPlayer();
		device.frames(20);
	}

	@Test
	public void theMultiplierRisesAt25And50CoinsAndStopsAt3() throws Exception {
		map();
		device.click(174, 101);
		device.frames(40);
		assertEquals(1, myCanvas.difficulty);
		collectCoinAt(23);
		assertEquals(1, myCanvas.difficulty);
		collectCoinAt(24);
		assertEquals(2, myCanvas.difficulty);
		collectCoinAt(49);
		assertEquals(3, myCanvas.difficulty);
		// Back at 24 and up to 25 again, the multiplier stays at 3 and does not drop to 2.
		collectCoinAt(24);
		assertEquals(3, myCanvas.difficulty);
	}

	@Test
	public void aDeathSendsThePersonalBestOfTheWorldToItsLeaderboard() throws Exception {
		map();
		device.click(174, 101);
		device.frames(40);
		myCanvas.score = 123;
		Device.player().die();
		device.frames(1);
		assertEquals(123, device.saveData().personalBests[0]);
		// The stub leaderboard records the same 123 under the world's board id.
		assertEquals(123L, (long) m.best.get("524214"));
		device.frames(60);
		assertEquals(1, device.view.state);
	}
}
