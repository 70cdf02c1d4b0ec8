/*
 * Decides whether a notification is shown: achievement notifications pass only when the attached
 * achievement's h value is at least 100, high-score notifications never pass, and every other kind
 * passes.
 */
package com.syvebex.engine;

import com.openfeint.api.a.bc;
import com.openfeint.api.b;
import com.openfeint.api.e;
import com.openfeint.api.f;

public final class AchievementNotificationFilter extends f {
	@Override
    public final boolean a(b notification) {
		boolean show = true;
		if (notification.c() == e.Achievement) { 
			bc completed = (bc) notification.d().get("achievement");
			// For example, an achievement at h 60 is hidden and one at h 100 is shown.
			if (completed.h < 100.0f) { show = false; }
		} else if (notification.c() == e.HighScore) { show = false; }
		return show;
	}
	
}
