/*
 * Declares native image operations on Bitmaps, served by the boyaaphoto library, which the static
 * block loads when the class is first initialized.
 */
package com.lanveria.ddzcamera.core;

import android.graphics.Bitmap;

public class LanveriaMopi {

	static {
		// 开始loadboyaaphoto底层代码库
		System.loadLibrary("boyaaphoto");
	}
	
	//调用 c++ 不能明白什么意思 ，但是必填。
	public native void setJNIEnv();

	/**
	 * 局部变亮
	 */
	public native double adjustLight(Bitmap bm, int detectSize);

	/**
	 * 灰色调整
	 */
	public native void convertToGray(Bitmap bm, Bitmap links);

	/**
	 * 边缘检测
	 */
	public native void findEdges(Bitmap bm, Bitmap links);

	/**
	 *  亮度调整
	 */
	public native void changeBrightness(int nRate, Bitmap bm);
	
	/**
	 * fragment算法
	 */

	public native double fragment(Bitmap bm);

	/**
	 * 颜色反向
	 */
	public native double invert(Bitmap bm);
        
	/**
	 * 降低饱和度
	 */

	public native double desaturate(Bitmap bm); 

	public native double beeps(Bitmap bm);
	
	/**
	 * Same Bitmap argument as beeps, plus an int strength value.
	 */
	public native double beepsByStrenthy(Bitmap bm,int strenthy);

	public native double simplebeeps(Bitmap bm);

	/**
	 * Static method that only prints a fixed line to standard output.
	 */
	public static void beeps_callback(int flag) {
		System.out.println("runned");
	}
	
	public native void mainThread(Bitmap bm);


}
