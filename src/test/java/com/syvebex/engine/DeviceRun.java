package com.syvebex.engine;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command: launches Startup under Robolectric on a 480x320 surface and plays the input
 * given in -Dinput, words split by spaces: tap:X,Y, hold:X,Y,MS, wait:MS, back, menu, and
 * shot:NAME, which writes the last posted frame to target/NAME.png. The last frame always goes to
 * target/frame.png. Run: mvn test -Dtest=DeviceRun -Dinput="wait:6000 tap:100,300 wait:500"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceRun {
	@Test
	public void run() throws Exception {
		Device device = new Device();
		device.start();
		for (String word : System.getProperty("input", "wait:6000").trim().split("\\s+")) {
			String[] part = word.split(":", 2);
			String[] n = part.length > 1 ? part[1].split(",") : new String[0];
			switch (part[0]) {
				case "tap": device.tap(Integer.parseInt(n[0]), Integer.parseInt(n[1])); break;
				case "hold": device.hold(Integer.parseInt(n[0]), Integer.parseInt(n[1]), Long.parseLong(n[2])); break;
				case "wait": Device.pause(Long.parseLong(n[0])); break;
				case "back": device.key(KeyEvent.KEYCODE_BACK); break;
				case "menu": device.key(KeyEvent.KEYCODE_MENU); break;
				case "shot": save(device, n[0]); break;
				default: throw new IllegalArgumentException(word);
			}
			System.out.println(word + " -> state " + device.view.state);
		}
		save(device, "frame");
		device.stop();
	}

	private static void save(Device device, String name) throws Exception {
		try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
			synchronized (device.frame) { device.frame.compress(Bitmap.CompressFormat.PNG, 100, out); }
		}
	}
}
