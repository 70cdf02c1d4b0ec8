// Stand-in for the online game service: the settings the game registers with.
package com.openfeint.api;

public class d {
	public final String name, key, secret, appId;

	public d(String name, String key, String secret, String appId) {
		this.name = name;
		this.key = key;
		this.secret = secret;
		this.appId = appId;
	}
}
