/*
 * Receives the license check result for Startup: a denial calls showDialog(0), an application
 * error is logged, and an allowed result changes nothing. Each case does nothing once the activity
 * is finishing.
 */
package com.syvebex.engine;

import android.util.Log;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.v;

final class LicenseResultHandler implements LicenseCheckerCallback {
	private Startup activity;

	LicenseResultHandler(Startup startup) { this.activity = startup; }
	
	@Override
	public final void allow() {
		if (activity.isFinishing()) {
            // Don't update UI if Activity is finishing.
            return;
        }
	}
	
	@Override
	public final void applicationError(v errorCode) { if (!activity.isFinishing()) { Log.d("debug", "LVL error:" + errorCode); } }
	@Override
	public final void dontAllow() { if (!activity.isFinishing()) { activity.showDialog(0); } }
	
}
