package com.syvebex.engine;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.galsaria.game.ArcadeCanvas;
import com.openfeint.api.a.m;
import com.openfeint.api.b;
import com.openfeint.internal.k;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part for the game under Robolectric, no more: launches Startup, gives the
 * game view a 480x320 drawing surface so that its own render and touch threads run, and sends
 * taps and keys through the view. The last posted frame is kept in frame. For the tests of the
 * rules, boot and frames make the render thread's calls on the test thread instead, with the touch
 * state set directly and a seeded random.
 */
final class Device implements SurfaceHolder {
	final ActivityController<Startup> controller;
	final Startup activity;
	final myCanvas view;
	final Bitmap frame = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
	private final Bitmap surface = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);

	Device() {
		// Robolectric's MediaPlayer decodes no audio: every data source gets media info, so that
		// MediaPlayer.create returns a player as on a device.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		k.progress.clear();
		m.best.clear();
		b.shown.clear();
		controller = Robolectric.buildActivity(Startup.class).setup();
		activity = controller.get();
		view = (myCanvas) activity.findViewById(R.id.graphics);
	}

	private boolean started;

	void start() {
		started = true;
		view.surfaceCreated(this);
	}

	/** Starts the threads and waits for the main menu to settle. */
	void menu() {
		start();
		if (!waitFor(() -> view.state == 1, 10000)) throw new AssertionError("no main menu");
		pause(400);
	}

	void stop() {
		if (!started) return;
		started = false;
		view.surfaceDestroyed(this);
		pause(200);
	}

	static void pause(long millis) {
		try { Thread.sleep(millis); } catch (InterruptedException e) { throw new RuntimeException(e); }
	}

	boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			pause(10);
		}
		return true;
	}

	void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	void tap(int x, int y) { hold(x, y, 160); }

	/** Waits until the render thread has drawn the given number of frames. */
	void frameWait(int count) {
		while (count-- > 0) {
			int frame = ArcadeCanvas.frameCount;
			waitFor(() -> ArcadeCanvas.frameCount != frame, 2000);
		}
	}

	void hold(int x, int y, long millis) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		pause(millis);
		frameWait(2);
		touch(MotionEvent.ACTION_UP, x, y);
		frameWait(2);
	}

	void key(int code) {
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		frameWait(3);
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		frameWait(2);
	}

	void boot() throws Exception {
		set(ArcadeCanvas.class, null, "random", new Random(7));
		ArcadeCanvas.canvas = new Canvas(surface);
		ArcadeCanvas.canvasWidth = 480;
		ArcadeCanvas.canvasHeight = 320;
		view.onFadeComplete();
		frames(100);
	}

	void frames(int count) {
		while (count-- > 0) {
			if (++ArcadeCanvas.frameCount > 1000) ArcadeCanvas.frameCount = 0;
			if (view.state == 2) view.updateLevel(); else view.drawScreen();
		}
	}

	static void press(int x, int y) {
		ArcadeCanvas.touchX = ArcadeCanvas.pointerX[0] = x;
		ArcadeCanvas.touchY = ArcadeCanvas.pointerY[0] = y;
	}

	static void lift() {
		press(-1, -1);
		ArcadeCanvas.released = true;
	}

	void click(int x, int y) {
		press(x, y);
		frames(1);
		lift();
		frames(1);
	}

	/** From the main menu: Play, then the button at x below it (100 Story, 200 Free play, 300 Mini games). */
	void play(int x) {
		click(100, 310);
		click(x, 310);
	}

	/** From the main menu: Play and Story, to the region screen of the first open region. */
	void regions() {
		play(100);
		frames(10);
	}

	/** From the main menu: the given star of the first open region. */
	void storyLevel(int star) {
		regions();
		click(45 + 80 * (star - 1), 48);
		frames(12);
	}

	/** Writes a saved profile before the launch: pairs of key and value (Integer or Boolean). */
	static void profile(Object... pairs) {
		SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("dktouch", 0).edit();
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] instanceof Boolean) editor.putBoolean((String) pairs[i], (Boolean) pairs[i + 1]);
			else editor.putInt((String) pairs[i], (Integer) pairs[i + 1]);
		}
		editor.commit();
	}

	static Sprite find(int kind) throws Exception {
		for (Sprite sprite : (Sprite[]) get("objects")) if (!sprite.free && sprite.kind == kind) return sprite;
		return null;
	}

	/** Places a star on the player, to be collected on the next frame. */
	static void starOnPlayer() throws Exception {
		myCanvas.spawnObject(1, player().x + 4, player().y - 10, 8, 0);
	}

	static JumpPhysics player() throws Exception { return (JumpPhysics) get("player"); }

	static Object get(String name) throws Exception { return get(myCanvas.class, null, name); }

	static void set(String name, Object value) throws Exception { set(myCanvas.class, null, name, value); }

	static Object get(Class<?> type, Object target, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	static void set(Class<?> type, Object target, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	SaveData saveData() throws Exception { return (SaveData) get(myCanvas.class, view, "saveData"); }

	@Override public Canvas lockCanvas() { return new Canvas(surface); }
	@Override public Canvas lockCanvas(Rect dirty) { return new Canvas(surface); }
	@Override public void unlockCanvasAndPost(Canvas canvas) {
		synchronized (frame) { new Canvas(frame).drawBitmap(surface, 0, 0, null); }
	}
	@Override public Rect getSurfaceFrame() { return new Rect(0, 0, 480, 320); }
	@Override public Surface getSurface() { return null; }
	@Override public boolean isCreating() { return false; }
	@Override public void addCallback(Callback callback) {}
	@Override public void removeCallback(Callback callback) {}
	@Override public void setType(int type) {}
	@Override public void setFixedSize(int width, int height) {}
	@Override public void setSizeFromLayout() {}
	@Override public void setFormat(int format) {}
	@Override public void setKeepScreenOn(boolean screenOn) {}
}
