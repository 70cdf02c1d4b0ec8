// Stand-in for the store's licence library: the callback that LicenseChecker answers.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
	void allow();
	void dontAllow();
	void applicationError(v errorCode);
}
