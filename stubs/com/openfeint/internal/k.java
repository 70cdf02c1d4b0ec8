// Stand-in for the online game service: the achievements' progress, kept in memory.
package com.openfeint.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class k {
	public static final Map<String, Float> progress = new ConcurrentHashMap<String, Float>();

	// True when the achievement is already unlocked.
	public static boolean a(String id) {
		Float percent = progress.get(id);
		return percent != null && percent >= 100.0f;
	}
}
