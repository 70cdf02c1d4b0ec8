// Stand-in for the online game service: a leaderboard, keeping each board's best score in memory.
package com.openfeint.api.a;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class m {
	public static final Map<String, Long> best = new ConcurrentHashMap<String, Long>();
	public final String id;

	public m(String id) { this.id = id; }
}
