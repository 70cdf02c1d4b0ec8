// Stand-in for the store's licence library: the policy handed to LicenseChecker. The stand-in
// server refuses every check, so the policy has nothing to decide.
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
