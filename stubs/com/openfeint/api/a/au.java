// Stand-in for the online game service: the task run once an achievement's state is loaded.
package com.openfeint.api.a;

public abstract class au {
	public abstract void a();
}
