/*
 * Reports free bytes on external and internal storage through StatFs, with -1 when external
 * storage is not mounted.
 */
package com.lanveria.ddzcamera.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * 存储空间检测
 */
public class StorageUtils {

	/**
	 * 外部存储是否已挂载
	 */
	public static boolean externalMemoryAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 外部存储可用字节数，未挂载时为-1
	 */
	public static long getAvailableExternalMemorySize() {
		if (externalMemoryAvailable()) {
			return getAvailableSize(Environment.getExternalStorageDirectory());
		}
		return -1;
	}

	/**
	 * 机身存储可用字节数
	 */
	public static long getAvailableInternalMemorySize() {
		return getAvailableSize(Environment.getDataDirectory());
	}

	private static long getAvailableSize(File path) {
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Both factors are long, so the product does not overflow int on large volumes: 1,000,000
		// blocks of 4096 bytes is 4,096,000,000.
		return availableBlocks * blockSize;
	}
}
