/*
 * Debounces clicks app-wide with one static timestamp shared by every caller.
 */
package com.lanveria.ddzcamera.utils;

import android.os.SystemClock;

/**
 * 防止按钮被快速重复点击
 */
public class ClickLimit {

	private static long mLastClickTime = 0;

	/**
	 * @param ms 两次点击的最小间隔
	 * @return true：距上一次有效点击不足ms毫秒，本次点击应忽略
	 */
	public static boolean mutipleClick(int ms) {
		long time = SystemClock.uptimeMillis();
		// Ignored clicks leave the timestamp alone: with ms 500, clicks at 1000, 1300 and 1600 are
		// accepted, ignored and accepted.
		if (mLastClickTime > 0 && time - mLastClickTime < ms) {
			return true;
		}
		mLastClickTime = time;
		return false;
	}
}
