// Stand-in for the online game service, which cannot be reached here: a plain in-memory session.
package com.openfeint.internal;

import android.content.Context;

import com.openfeint.api.c;
import com.openfeint.api.d;

public class x {
	private static x instance;
	public final Context context;
	public final d settings;
	public final c delegate;
	public boolean started;

	private x(Context context, d settings, c delegate) {
		this.context = context;
		this.settings = settings;
		this.delegate = delegate;
	}

	// Sets the service up.
	public static void a(Context context, d settings, c delegate) { instance = new x(context, settings, delegate); }

	// The service once set up, else null.
	public static x a() { return instance; }

	// Starts the session.
	public void o() { started = true; }
}
