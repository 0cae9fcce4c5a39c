/*
 * Wraps android.util.Log: error lines always print, and info lines print only when the static flag
 * is on.
 */
package com.lanveria.util;

/**
 * 日志输出，i 级别的日志只在调试开关打开时输出（Lua 通过 setDebugFlag 控制）。
 */
public class Log {
	private static boolean sDebug = false;

	public static void setDebug(boolean debug) {
		sDebug = debug;
	}

	public static void i(String tag, String msg) {
		if (sDebug) {
			// String.valueOf turns a null message into the text null before it reaches the
			// platform logger.
			android.util.Log.i(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}
}
