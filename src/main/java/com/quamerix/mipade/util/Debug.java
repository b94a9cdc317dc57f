package com.quamerix.mipade.util;

import android.util.Log;

/**
 * Timing log: each call logs its label with the milliseconds since the previous call.
 */
public class Debug {
	/**
	 * The first measure() call reports the time since this class was loaded.
	 */
	private static long last = System.nanoTime();

	public static void measure(String label) {
		long now = System.nanoTime();
		// Integer division truncates, so 1,999,999 ns logs as "+1 ms" and anything under a
		// millisecond logs as "+0 ms".
		Log.d(Debug.class.getName(), label + " (+" + (now - last) / 1000000 + " ms)");
		last = now;
	}
}
