// Stand-in for the store's licence library and its licence server, which cannot be had here.
// The server is never reached, so every check is refused: checkAccess always answers dontAllow().
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	public LicenseChecker(Context context, ServerManagedPolicy policy, String publicKey) {
	}

	public synchronized void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow();
	}

	public synchronized void onDestroy() {
	}
}
