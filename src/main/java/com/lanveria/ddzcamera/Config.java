package com.lanveria.ddzcamera;

import android.os.Environment;

/**
 * 相机库的全局配置
 */
public class Config {

	/**
	 * 是否作为SDK集成到游戏中：集成时由startCamera传入的bundle决定图片路径与奖励提示
	 */
	public static boolean isLib = true;

	/**
	 * 打开后Debug输出各代码块耗时
	 */
	public static boolean isDebug = false;

	/**
	 * 拍摄原图保存的目录（以"/"结尾），集成时由bundle里的imagePath覆盖
	 */
	public static String IMAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ddzcamera/";

	/**
	 * 拍摄原图的文件名（不含后缀）
	 */
	public static String IMAGE_DEFAULT_NAME = "camera_source";

	/**
	 * 上次打开的摄像头ID，-1表示还没有切换过
	 */
	public static int currentCameraId = -1;
}
