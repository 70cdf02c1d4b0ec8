/*
 * Holds the Startup activity and is passed to OpenFeint initialization in Startup.onCreate.
 */
package com.syvebex.engine;

import com.openfeint.api.c;

final class OpenFeintCallback extends c {
	private Startup activity;
	
	OpenFeintCallback(Startup startup) { this.activity = startup; }
}
