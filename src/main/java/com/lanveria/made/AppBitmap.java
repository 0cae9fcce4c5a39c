/*
 * Static holders for engine bitmap settings: a Context and the largest texture size, which is 0
 * until it is written.
 */
package com.lanveria.made;

import android.content.Context;

/**
 * 引擎使用的位图参数：Context 和 GL 支持的最大纹理尺寸。
 */
public class AppBitmap {
	private static Context sContext;
	/** GL_MAX_TEXTURE_SIZE，由 AppRenderer 在 surface 创建时写入 */
	public static int TEXTURE_MAX = 0;

	public static void setContext(Context context) {
		sContext = context;
	}
}
