/*
 * Builds a new APK by applying a bsdiff patch to the installed APK and reports the outcome to Lua.
 * Execute reads the patch path from the dictionary on the calling thread and runs merge on a new
 * thread. It then returns to the Lua thread to store the new path and fire the event, so the
 * dictionary value is set before the event handler runs. merge holds both the whole old APK and
 * the whole patch in memory.
 */
package com.lanveria.patchupdate;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.sys.SystemInfo;
import com.lanveria.made.AppActivity;
import com.lanveria.util.JsonUtil;
import com.lanveria.util.Log;

import io.sigpipe.jbsdiff.Patch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

/**
 * 补丁合成：把Lua下载的bsdiff补丁（字典patchUpdate.patchPath）应用到已安装的APK上，
 * 在补丁目录生成新APK。新APK路径写到patchUpdate.newApkPath（失败时为空字符串），
 * 结果通过事件MergeNewApk {result 1/0, newApkPath} 返回Lua。
 */
public class ApkMerge {
	public static final String TAG = "ApkMerge";
	public static final String DICT_KEY_PATCH_PATH = "patchPath";
	public static final String DICT_KEY_NEW_APK_PATH = "newApkPath";
	public static final String NEW_APK_NAME = "new.apk";
	public static final String kMergeNewApk = "MergeNewApk";

	/**
	 * 参数在Lua线程读取，合成在工作线程进行。
	 */
	public void Execute() {
		final String patchPath = AppActivity.dict_get_string(PatchUpdateDir.DICT_NAME, DICT_KEY_PATCH_PATH);
		// getPackageResourcePath gives the path of the APK that is installed now, which is the
		// base the patch is applied to.
		final String oldApkPath = AppActivity.mActivity.getPackageResourcePath();
		final String newApkPath = PatchUpdateDir.getPatchDir(AppActivity.mActivity) + NEW_APK_NAME;
		new Thread() {
			@Override
			public void run() {
				final boolean result = merge(oldApkPath, patchPath, newApkPath);
				final Map<String, Object> info = new HashMap<String, Object>();
				info.put("result", result ? 1 : 0);
				// A failed merge reports an empty path, matching the dictionary value set below.
				info.put("newApkPath", result ? newApkPath : "");
				AppActivity.mActivity.runOnLuaThread(new Runnable() {
					@Override
					public void run() {
						AppActivity.dict_set_string(PatchUpdateDir.DICT_NAME, DICT_KEY_NEW_APK_PATH,
								result ? newApkPath : "");
						HandlerManager.getHandlerManager().luaCallEvent(kMergeNewApk, new JsonUtil(info).toString());
					}
				});
			}
		}.start();
	}

	/**
	 * 补丁缺失或损坏时返回假，并删除写了一半的新APK。
	 */
	private boolean merge(String oldApkPath, String patchPath, String newApkPath) {
		OutputStream out = null;
		try {
			byte[] oldBytes = readFile(oldApkPath);
			byte[] patchBytes = readFile(patchPath);
			// Creates the patch directory in case createDir has not run yet.
			new File(newApkPath).getParentFile().mkdirs();
			out = new FileOutputStream(newApkPath);
			Patch.patch(oldBytes, patchBytes, out);
			// The stream is closed and set to null before chmod, so the catch block does not close
			// it a second time.
			out.close();
			out = null;
			// 安装器要能读取新APK
			SystemInfo.chmod("644", newApkPath);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "merge failed: " + e);
			if (out != null) {
				try {
					out.close();
				} catch (Exception e1) {
				}
			}
			// This also runs when reading the inputs failed before the output was opened; deleting
			// a missing file just returns false.
			new File(newApkPath).delete();
			return false;
		}
	}

	private static byte[] readFile(String path) throws Exception {
		RandomAccessFile file = new RandomAccessFile(path, "r");
		try {
			// The array is sized from the file length cast to int, so the whole file is read into
			// memory at once.
			byte[] data = new byte[(int) file.length()];
			file.readFully(data);
			return data;
		} finally {
			file.close();
		}
	}
}
