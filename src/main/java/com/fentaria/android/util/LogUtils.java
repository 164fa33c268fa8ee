/*
 * Thin wrappers over android.util.Log that drop every message unless the static flag debugEnabled
 * is true. There is one method per level, plus variants that attach a Throwable.
 */
package com.fentaria.android.util;

import android.util.Log;

public class LogUtils {
	/**
	 * Starts false, so nothing is logged until some code sets it; as a mutable static it applies
	 * to the whole process.
	 */
	public static boolean debugEnabled = false;

	public static void logVerbose(String tag, String msg) {
		if (debugEnabled) {
			Log.v(tag, msg);
		}
	}

	public static void logVerboseWithError(String tag, String msg, Throwable t) {
		if (debugEnabled) {
			Log.v(tag, msg, t);
		}
	}

	public static void logDebug(String tag, String msg) {
		if (debugEnabled) {
			Log.d(tag, msg);
		}
	}

	public static void logDebugWithError(String tag, String msg, Throwable t) {
		if (debugEnabled) {
			Log.d(tag, msg, t);
		}
	}

	public static void logInfo(String tag, String msg) {
		if (debugEnabled) {
			Log.i(tag, msg);
		}
	}

	public static void logInfoInt(String tag, int msg) {
		if (debugEnabled) {
			// The int becomes a string by concatenation, e.g. 42 becomes "42".
			Log.i(tag, msg+"");
		}
	}

	public static void logInfoWithError(String tag, String msg, Throwable t) {
		if (debugEnabled) {
			Log.i(tag, msg, t);
		}
	}
	public static void logWarn(String tag, String msg) {
		if (debugEnabled) {
			Log.w(tag, msg);
		}
	}

	public static void logWarnWithError(String tag, String msg, Throwable t) {
		if (debugEnabled) {
			Log.w(tag, msg, t);
		}
	}

	public static void logError(String tag, String msg) {
		if (debugEnabled) {
			Log.e(tag, msg);
		}
	}

	public static void logErrorWithError(String tag, String msg, Throwable t) {
		if (debugEnabled) {
			Log.e(tag, msg, t);
		}
	}

}
