/*
 * Unpacks a zip archive into a folder, either directly through a boolean call or from a JSON
 * request that answers to Lua. unZipFileForLua parses both paths and runs the unpack on a new
 * thread. It then posts a map with result, zipFilePath and destUnZipPath to the Lua thread as an
 * unZipFileForLua event.
 */
package com.lanveria.util;

import android.text.TextUtils;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.made.AppActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件解压缩类
 * 
 */
public class ZIPUtil {

	/**
	 * 解压zip文件到目标目录
	 * 
	 * @param zipFilePath
	 *            待解压的zip文件
	 * @param destUnZipPath
	 *            解压到的目标文件目录
	 * @return 解压成功返回真，否则为假
	 */
	public static boolean unZipFile(String zipFilePath, String destUnZipPath) {
		// Empty or null paths fail before any file is opened.
		if (TextUtils.isEmpty(zipFilePath) || TextUtils.isEmpty(destUnZipPath)) {
			return false;
		}
		// dest is replaced for each entry and set back to null after its close, so finally only
		// closes a stream left open when copying stops with an exception.
		BufferedOutputStream dest = null;
		FileInputStream fis = null;
		ZipInputStream zis = null;

		try {
			fis = new FileInputStream(zipFilePath);

			zis = new ZipInputStream(new BufferedInputStream(fis));
			// Entries are compared against the canonical target, so .. segments and symlinked
			// folders are resolved before the prefix test.
			String destBasePath = new File(destUnZipPath).getCanonicalPath();
			// The canonical path drops a trailing separator, so it is put back: without it a
			// sibling folder with the same prefix would pass the check.
			if (!destBasePath.endsWith(File.separator)) {
				destBasePath = destBasePath + File.separator;
			}
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {

				int count;
				byte data[] = new byte[4096];
				// 得到zip文件条目名称
				String zipEntryName = entry.getName();

				// 将条目名称拼接成绝对路径(目标路径+文件名)
				File destFileName = new File(destUnZipPath, zipEntryName);

				// 条目所在的文件夹
				File dirZipEntry = new File(destFileName.getParent());

				// 如果该条目为文件夹，不再继续，否则解析文件
				if (entry.isDirectory()) {
					// Folder entries create nothing; folders only appear as parents of file
					// entries, so an empty folder in the archive is not recreated.
					continue;
				}

				// 条目路径必须位于目标目录之内
				if (!destFileName.getCanonicalPath().startsWith(destBasePath)) {
					// Example: with target /data/x/, an entry named ../y/a.txt resolves to
					// /data/y/a.txt and fails the prefix test. The method then returns false
					// through the IOException catch, and files already written stay.
					throw new IOException("Zip entry is outside of the target dir: " + zipEntryName);
				}

				// 如果条目所在文件夹不存在，则创建全路径文件夹
				if (!dirZipEntry.exists()) {
					dirZipEntry.mkdirs();
				}

				FileOutputStream fos = new FileOutputStream(destFileName);
				dest = new BufferedOutputStream(fos, 4096);

				// read on a ZipInputStream stops at the end of the current entry, so this loop
				// copies exactly one entry.
				while ((count = zis.read(data, 0, 4096)) != -1) {
					dest.write(data, 0, count);
				}
				dest.flush();
				dest.close();
				dest = null;
			}
			zis.close();
			// true only when every entry was read to its end without an IOException.
			return true;

		} catch (FileNotFoundException ex) {
			return false;
		} catch (IOException ex) {
			return false;
		} finally {
			try {
				if (dest != null) {
					dest.close();
				}
				if (zis != null) {
					zis.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {

			}
		}
	}

	public static void unZipFileForLua(String paramsJson) {
		String zipFilePath;
		String destUnZipPath;
		JSONObject jsonObject;

		try {
			// A malformed string or a missing key throws JSONException and goes to the catch
			// below.
			jsonObject = new JSONObject(paramsJson);

			zipFilePath = jsonObject.getString("zipFilePath");
			destUnZipPath = jsonObject.getString("destUnZipPath");

		} catch (JSONException e) {
			// On a parse failure, result 0 and empty paths are reported on the Lua thread, and no
			// worker thread is started.
			Map<String, Object> info = new HashMap<String, Object>();
			info.put("result", 0);
			info.put("zipFilePath", "");
			info.put("destUnZipPath", "");

			AppActivity.mActivity.runOnLuaThread(new Runnable() {

				@Override
				public void run() {
					HandlerManager.getHandlerManager().luaCallEvent("unZipFileForLua", new JsonUtil(info).toString());
				}
			});
			return;
		}

		try {
			// Returns at once. The success or failure result is reported later by the thread.
			// Runs the unzip off the calling thread, then posts the result (1 or 0) to the Lua
			// thread with both paths echoed back.
			new Thread() {
				@Override
				public void run() {
					final boolean result = ZIPUtil.unZipFile(zipFilePath, destUnZipPath);

					final Map<String, Object> info = new HashMap<String, Object>();
					info.put("result", result ? 1 : 0);
					info.put("zipFilePath", zipFilePath);
					info.put("destUnZipPath", destUnZipPath);

					AppActivity.mActivity.runOnLuaThread(new Runnable() {

						@Override
						public void run() {
							HandlerManager.getHandlerManager().luaCallEvent("unZipFileForLua", new JsonUtil(info).toString());
						}
					});
				}
			}.start();
		} catch (Exception e) {
			// Reached only if creating or starting the worker thread throws; it reports failure
			// with the parsed paths.
			Map<String, Object> info = new HashMap<String, Object>();
			info.put("result", 0);
			info.put("zipFilePath", zipFilePath);
			info.put("destUnZipPath", destUnZipPath);

			AppActivity.mActivity.runOnLuaThread(new Runnable() {

				@Override
				public void run() {
					HandlerManager.getHandlerManager().luaCallEvent("unZipFileForLua", new JsonUtil(info).toString());
				}
			});
		}

	}

}
