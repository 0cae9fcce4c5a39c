/*
 * Holds helpers that Lua calls to empty the app's cache directories and to list the plain files of
 * a directory; the file list is sent back synchronously through the getFileNameListInDir event.
 */
package com.lanveria.util;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.made.AppActivity;

import java.io.File;

import org.json.JSONArray;

/**
 * 缓存清理与目录文件列表，供Lua调用。
 */
public class ClearCachesUtil {
	public static final String TAG = "ClearCachesUtil";
	public static final String kGetFileNameListInDir = "getFileNameListInDir";

	/**
	 * 清空应用的内部缓存目录和外部缓存目录，目录本身保留。
	 */
	public static void clearAppCaches() {
		deleteDirContent(AppActivity.mActivity.getCacheDir());
		// getExternalCacheDir can return null when external storage is unavailable, and
		// deleteDirContent treats null as nothing to do.
		deleteDirContent(AppActivity.mActivity.getExternalCacheDir());
	}

	/**
	 * 把目录下所有文件的文件名（JSON数组，不含子目录）通过事件getFileNameListInDir返回给Lua；
	 * 目录不存在时返回失败标签。
	 */
	public static void getFileNameListInDir(String dirPath) {
		File[] files = new File(dirPath).listFiles();
		if (files == null) {
			// listFiles returns null both for a missing path and for a path that is not a
			// directory, so both cases send a null result.
			HandlerManager.getHandlerManager().luaCallEvent(kGetFileNameListInDir, null);
			return;
		}
		JSONArray names = new JSONArray();
		for (File file : files) {
			if (file.isFile()) {
				names.put(file.getName());
			}
		}
		HandlerManager.getHandlerManager().luaCallEvent(kGetFileNameListInDir, names.toString());
	}

	private static void deleteDirContent(File dir) {
		if (dir == null || !dir.isDirectory()) {
			return;
		}
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				// A directory's children are deleted first, because File.delete removes a
				// directory only when it is empty.
				deleteDirContent(file);
			}
			if (!file.delete()) {
				Log.e(TAG, "delete failed: " + file);
			}
		}
	}
}
