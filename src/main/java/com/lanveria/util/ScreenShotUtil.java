/*
 * Reads a rectangle from the current GL framebuffer and converts it to an Android Bitmap, using
 * the GL object the renderer stored.
 */
package com.lanveria.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

/**
 * 截取GL画面。必须在GL线程调用。
 */
public class ScreenShotUtil {
	/** 渲染器创建surface时传入的GL，截屏时从它读像素 */
	public static GL10 mGL = null;

	/**
	 * 读取GL帧缓冲中 (x, y, w, h) 区域的像素，生成Bitmap。
	 * GL的第一行是画面最底一行，Bitmap的第一行是最顶一行，所以按行上下翻转。
	 */
	public static Bitmap saveGLPixels(int x, int y, int w, int h, Bitmap.Config config) {
		// Four bytes per pixel for RGBA unsigned bytes, so a 100x50 region needs 20000 bytes.
		ByteBuffer buffer = ByteBuffer.allocateDirect(w * h * 4);
		buffer.order(ByteOrder.nativeOrder());
		mGL.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);

		int[] pixels = new int[w * h];
		for (int row = 0; row < h; row++) {
			for (int col = 0; col < w; col++) {
				// With h = 50, GL row 0 is written to bitmap row 49; masking with 0xff keeps bytes
				// above 127 from becoming negative ints.
				int i = (row * w + col) * 4;
				// RGBA 字节转成 Bitmap 的 ARGB
				pixels[(h - 1 - row) * w + col] = Color.argb(buffer.get(i + 3) & 0xff,
						buffer.get(i) & 0xff, buffer.get(i + 1) & 0xff, buffer.get(i + 2) & 0xff);
			}
		}
		return Bitmap.createBitmap(pixels, w, h, config);
	}
}
