/*
 * Caches the screen width and height in statics. They are taken from the camera activity by init,
 * or from the system display metrics on first use if init never ran. The getters return the narrow
 * and long sides, so orientation does not matter.
 */
package com.lanveria.ddzcamera.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * 手机信息：系统版本与屏幕尺寸（像素）
 */
public class PhoneInfo {

	private static int mScreenWidth = 0;
	private static int mScreenHeight = 0;

	/**
	 * 用打开相机的Activity量取屏幕尺寸
	 */
	public static void init(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
	}

	/**
	 * 未init（例如进程被回收后直接恢复裁剪页面）时使用系统的屏幕尺寸
	 */
	private static void checkInit() {
		// Zero means not yet measured; once set, the values are kept even if the screen later
		// rotates.
		if (mScreenWidth <= 0 || mScreenHeight <= 0) {
			DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
			mScreenWidth = dm.widthPixels;
			mScreenHeight = dm.heightPixels;
		}
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static int getHeight() {
		checkInit();
		return mScreenHeight;
	}

	// 屏幕窄边
	public static int getNarrowSideSize() {
		checkInit();
		return Math.min(mScreenWidth, mScreenHeight);
	}

	// 屏幕长边
	public static int getLongSideSize() {
		checkInit();
		return Math.max(mScreenWidth, mScreenHeight);
	}
}
