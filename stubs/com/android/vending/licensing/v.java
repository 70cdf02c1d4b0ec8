// Stand-in for the store's licence library: the error code passed to applicationError. The
// stand-in server never reports one.
package com.android.vending.licensing;

public enum v {
}
