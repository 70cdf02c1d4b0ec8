// Stand-in for the online game service: the base of the delegate the game hands in.
package com.openfeint.api;

public abstract class c {
}
