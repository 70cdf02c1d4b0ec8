package com.syvebex.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BooleanSupplier;

/**
 * Plays the device's part for the game under Robolectric, no more: launches Startup, gives the
 * game view a 480x320 drawing surface so that its own render and touch threads run, and sends
 * taps and keys through the view. The last posted frame is kept in frame.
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
		controller = Robolectric.buildActivity(Startup.class).setup();
		activity = controller.get();
		view = (myCanvas) activity.findViewById(R.id.graphics);
	}

	void start() { view.surfaceCreated(this); }

	void stop() {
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

	void hold(int x, int y, long millis) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		pause(millis);
		touch(MotionEvent.ACTION_UP, x, y);
		pause(60);
	}

	void key(int code) {
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		pause(160);
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		pause(60);
	}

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
