// Stand-in for the online game service: decides whether a notification is shown.
package com.openfeint.api;

public abstract class f {
	public abstract boolean a(b notification);
}
