package com.syvebex.engine;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The game under Robolectric with native graphics; the device a test launched is stopped after it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class GameViewCase {
	Device device;

	@After
	public void stop() {
		if (device != null) device.stop();
	}
}
