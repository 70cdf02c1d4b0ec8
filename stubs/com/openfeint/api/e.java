// Stand-in for the online game service: the category of a notification.
package com.openfeint.api;

public enum e {
	Achievement,
	HighScore
}
