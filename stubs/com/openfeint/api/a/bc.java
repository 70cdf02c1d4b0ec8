// Stand-in for the online game service: an achievement, kept in memory. f is set once it is
// unlocked, h holds its percent complete.
package com.openfeint.api.a;

import com.openfeint.api.b;
import com.openfeint.api.e;
import com.openfeint.internal.k;

public class bc {
	public final String id;
	public boolean f;
	public float h;

	public bc(String id) { this.id = id; }

	// Loads the achievement's state, then runs the task.
	public void a(au task) {
		Float percent = k.progress.get(id);
		h = percent == null ? 0.0f : percent;
		f = h >= 100.0f;
		task.a();
	}

	// Sets the progress; 100 unlocks the achievement.
	public void a(float percent) {
		h = Math.min(percent, 100.0f);
		f = h >= 100.0f;
		k.progress.put(id, h);
		b.post(new b(e.Achievement, "achievement", this));
	}
}
