/*
 * Forwards each debug, info and error call unchanged to android.util.Log and returns its result,
 * so the package logs through one class that cannot be instantiated.
 */
package com.valvirio.mevius;

/**
 * The log calls of this package, handed to android.util.Log.
 */
public final class Log {
	private Log() {
	}

	public static int d(String tag, String msg) {
		return android.util.Log.d(tag, msg);
	}

	public static int i(String tag, String msg) {
		return android.util.Log.i(tag, msg);
	}

	public static int e(String tag, String msg) {
		return android.util.Log.e(tag, msg);
	}

	public static int e(String tag, String msg, Throwable tr) {
		return android.util.Log.e(tag, msg, tr);
	}
}
