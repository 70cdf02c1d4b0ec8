/*
 * A task whose a() raises the held achievement to 100 percent through its a(float) call, but only
 * while the achievement's f flag is false.
 */
package com.syvebex.engine;

import com.openfeint.api.a.au;
import com.openfeint.api.a.bc;

final class AchievementCompletionTask extends au {
	AchievementCompletionTask(myCanvas canvas, bc achievement) {
		this.canvas = canvas;
		this.achievement = achievement;
	}
	private myCanvas canvas;
	private final bc achievement;
	
	@Override
	public final void a() {
		if (!achievement.f) {
			achievement.a(100.0f);
		}
	}

}
