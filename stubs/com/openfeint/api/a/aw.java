// Stand-in for the online game service: a score to submit to a leaderboard.
package com.openfeint.api.a;

import com.openfeint.api.b;
import com.openfeint.api.e;

public class aw {
	public final long score;

	public aw(long score) { this.score = score; }

	public void a(m leaderboard) {
		Long best = m.best.get(leaderboard.id);
		if (best == null || score > best) m.best.put(leaderboard.id, score);
		b.post(new b(e.HighScore, "score", this));
	}
}
