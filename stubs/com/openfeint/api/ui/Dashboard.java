// Stand-in for the online game service: its dashboard is not rebuilt; opening it is counted.
package com.openfeint.api.ui;

public class Dashboard {
	public static int opened;

	public static void a() { opened++; }
}
