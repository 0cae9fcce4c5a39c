package com.lanveria.util;

import android.graphics.Bitmap;

// Declared for the build; the issue that owns this job writes it whole.
public class ScreenShotUtil {
	public static Bitmap saveGLPixels(int x, int y, int w, int h, Bitmap.Config config) {
		return null;
	}
}
