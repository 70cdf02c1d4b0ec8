// Stand-in for the online game service: a notification of an achievement or a high score. A
// posted notification is shown (logged, and kept in shown) only when the registered filter lets
// it through.
package com.openfeint.api;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class b {
	public static final List<b> shown = new ArrayList<b>();
	private static f filter;

	private final e category;
	private final Map<String, Object> data = new HashMap<String, Object>();

	public b(e category, String key, Object value) {
		this.category = category;
		data.put(key, value);
	}

	public e c() { return category; }

	public Map<String, Object> d() { return data; }

	public static void a(f notificationFilter) { filter = notificationFilter; }

	public static void post(b notification) {
		if (filter == null || filter.a(notification)) {
			Log.i("gameservice", notification.category + " " + notification.data);
			synchronized (shown) { shown.add(notification); }
		}
	}
}
