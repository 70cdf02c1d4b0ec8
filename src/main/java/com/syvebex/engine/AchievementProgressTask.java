/*
 * A task whose a() raises the held achievement to targetPercent only while its f flag is false and
 * its h value is below the target, so a target at or below h leaves it untouched.
 */
package com.syvebex.engine;

import com.openfeint.api.a.au;
import com.openfeint.api.a.bc;

final class AchievementProgressTask extends au {
	private myCanvas canvas;
	private final bc achievement;
	private final float targetPercent;
	
	AchievementProgressTask(myCanvas canvas, bc achievement, float targetPercent) {
		this.canvas = canvas;
		this.achievement = achievement;
		this.targetPercent = targetPercent;
	}
	
	@Override
	public final void a() {
		if (!achievement.f && achievement.h < targetPercent) {
			achievement.a(targetPercent);
		}
	}
}
