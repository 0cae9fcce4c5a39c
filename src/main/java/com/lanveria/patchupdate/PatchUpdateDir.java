/*
 * getPatchDir builds the patch directory path under the internal update path. createDir makes that
 * directory, opens its permissions and publishes the path to Lua through the patchUpdate
 * dictionary. ApkMerge writes new.apk into the same directory by appending the name to
 * getPatchDir.
 */
package com.lanveria.patchupdate;

import android.content.Context;

import com.lanveria.app.sys.SystemInfo;
import com.lanveria.made.AppActivity;

import java.io.File;

/**
 * 补丁更新目录：位于内部更新目录下的patch/，路径写到字典patchUpdate.patchDir告诉Lua。
 */
public class PatchUpdateDir {
	public static final String DICT_NAME = "patchUpdate";
	public static final String DICT_KEY_PATCH_DIR = "patchDir";
	public static final String PATCH_DIR_NAME = "patch";

	public static void createDir() {
		String patchDir = getPatchDir(AppActivity.mActivity);
		File dir = new File(patchDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// 安装器要能读取目录中的新APK
		SystemInfo.chmod("755", dir.getAbsolutePath());
		// Runs on every call, so Lua gets the path again even when the directory already existed.
		AppActivity.dict_set_string(DICT_NAME, DICT_KEY_PATCH_DIR, patchDir);
	}

	/**
	 * 以分隔符结尾，调用方可直接拼接文件名。
	 */
	public static String getPatchDir(Context context) {
		return SystemInfo.getInternalUpdatePath(context) + PATCH_DIR_NAME + File.separator;
	}
}
