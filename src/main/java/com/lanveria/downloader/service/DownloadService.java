/*
 * Started service that downloads an APK on a thread of its own for each start request, optionally
 * opens the installer, and then posts the outcome to Lua as kUpdateAPK, "success" or null. Each
 * thread stops the service with its own startId, so the service stays alive while a later request
 * is still running.
 */
package com.lanveria.downloader.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.downloader.util.ApkInstallHelper;
import com.lanveria.made.AppActivity;
import com.lanveria.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * APK更新下载服务：在工作线程把download_path下载到save_path，start_type为2时下载完成后打开安装界面。
 * 结果通过事件updateAPK返回Lua（成功"success"，失败为失败标签）。
 */
public class DownloadService extends Service {
	public static final String TAG = "DownloadService";
	public static final String EXTRA_DOWNLOAD_PATH = "download_path";
	public static final String EXTRA_SAVE_PATH = "save_path";
	public static final String EXTRA_START_TYPE = "start_type";
	public static final int START_TYPE_INSTALL = 2;
	public static final int TIMEOUT = 10000;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String downloadPath = intent.getStringExtra(EXTRA_DOWNLOAD_PATH);
		final String savePath = intent.getStringExtra(EXTRA_SAVE_PATH);
		// Any other value, a missing extra included, only downloads.
		final int startType = intent.getIntExtra(EXTRA_START_TYPE, 0);
		new Thread() {
			@Override
			public void run() {
				final boolean success = download(downloadPath, savePath);
				// The installer opens before Lua hears the result, and only after a complete
				// download.
				if (success && startType == START_TYPE_INSTALL) {
					ApkInstallHelper.installApk(DownloadService.this, savePath);
				}
				AppActivity.mActivity.runOnLuaThread(new Runnable() {
					@Override
					public void run() {
						HandlerManager.getHandlerManager().luaCallEvent(HandlerManager.kUpdateAPK, success ? "success" : null);
					}
				});
				stopSelf(startId);
			}
		}.start();
		// If the process is killed, the system does not restart the service to redo the download.
		return START_NOT_STICKY;
	}

	/**
	 * 只有HTTP 200且整个文件写完才算成功；失败时删除已写的部分文件。
	 */
	private boolean download(String downloadPath, String savePath) {
		HttpURLConnection con = null;
		OutputStream out = null;
		try {
			con = (HttpURLConnection) new URL(downloadPath).openConnection();
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			// Any code other than 200 counts as failure before any file is created.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "download " + downloadPath + " failed: " + con.getResponseCode());
				return false;
			}
			File saveFile = new File(savePath);
			// A bare file name has no parent, so no directory is made.
			if (saveFile.getParentFile() != null) {
				saveFile.getParentFile().mkdirs();
			}
			out = new FileOutputStream(saveFile);
			InputStream in = con.getInputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			// Marks the write as finished; the catch deletes the file only while out is still set.
			out = null;
			return true;
		} catch (Exception e) {
			Log.e(TAG, "download " + downloadPath + " failed: " + e);
			if (out != null) {
				try {
					out.close();
				} catch (Exception e1) {
				}
				// A failure before the file was opened leaves any existing file at savePath
				// untouched.
				new File(savePath).delete();
			}
			return false;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
