// Stand-in for the store's licence library. The real one obscures the cached licence; the
// stand-in never grants one, so there is nothing to obscure.
package com.android.vending.licensing;

public class AESObfuscator {
	public AESObfuscator(byte[] salt, String packageName, String deviceId) {
	}
}
