/*
 * Checks a downloaded file against an expected MD5 for patch updates. startVerify reads both
 * values from the dictionary on the calling thread, hashes the file on a new thread and posts the
 * event back to the Lua thread. Any failure to read the file gives result 0.
 */
package com.lanveria.util;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.made.AppActivity;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * 文件MD5校验（补丁更新用）：Lua把文件路径和期望的MD5写到字典patchUpdate，
 * 结果通过事件VerifyMD5 {result 1/0, filePath} 返回。
 */
public class MD5Util {
	public static final String TAG = "MD5Util";
	public static final String DICT_NAME = "patchUpdate";
	public static final String DICT_KEY_FILE_PATH = "filePath";
	public static final String DICT_KEY_MD5 = "md5";
	public static final String kVerifyMD5 = "VerifyMD5";

	/**
	 * 在Lua线程读取参数，在工作线程计算MD5，比较时不区分大小写。
	 */
	public static void startVerify() {
		final String filePath = AppActivity.dict_get_string(DICT_NAME, DICT_KEY_FILE_PATH);
		final String md5 = AppActivity.dict_get_string(DICT_NAME, DICT_KEY_MD5);
		new Thread() {
			@Override
			public void run() {
				String fileMd5 = getFileMD5(filePath);
				Log.i(TAG, filePath + " md5: " + fileMd5);
				final Map<String, Object> info = new HashMap<String, Object>();
				// A null hash from a missing or unreadable file always fails, and a null expected
				// value also fails because equalsIgnoreCase(null) is false.
				info.put("result", fileMd5 != null && fileMd5.equalsIgnoreCase(md5) ? 1 : 0);
				// A null path is sent as an empty string.
				info.put("filePath", filePath == null ? "" : filePath);
				AppActivity.mActivity.runOnLuaThread(new Runnable() {
					@Override
					public void run() {
						HandlerManager.getHandlerManager().luaCallEvent(kVerifyMD5, new JsonUtil(info).toString());
					}
				});
			}
		}.start();
	}

	/**
	 * 文件的MD5（32位小写十六进制），文件不存在或读取失败时返回null。
	 */
	private static String getFileMD5(String filePath) {
		InputStream in = null;
		// A null path makes the stream constructor throw, and the catch below turns that into a
		// null hash.
		try {
			in = new FileInputStream(filePath);
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int n;
			// Reads in 8 KB chunks, so a large APK is never held in memory at once.
			while ((n = in.read(buffer)) != -1) {
				digest.update(buffer, 0, n);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest()) {
				// Masking with 0xff keeps negative bytes positive, so byte -1 becomes "ff" and not
				// a sign-extended value; %02x pads 10 to "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
