/*
 * Forwards verbose and info messages, with their tag, to android.util.Log.
 */
package com.huawei.hiad.android.util;

import android.util.Log;

/**
 * The library's log, written to android.util.Log.
 */
public class JuAdLog {

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
