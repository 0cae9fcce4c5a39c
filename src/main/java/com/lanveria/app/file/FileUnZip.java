/*
 * Downloads an archive to a local path on a worker thread, extracts it with ZipUtil into the
 * archive's own directory, and then fires the Lua event "getUpdate". doDownLoad stores the timeout
 * in mTimeout before starting the ThreadTask, and httpDownload reads it when it opens the
 * connection. The event carries "success" only when both the download and the extraction
 * succeeded, otherwise null.
 */
package com.lanveria.app.file;

import com.lanveria.app.common.OnThreadTask;
import com.lanveria.app.common.ThreadTask;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.made.AppActivity;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class FileUnZip {
	// doDownLoad 给定的超时(毫秒)，0 为不限
	private int mTimeout = 0;

	public void doDownLoad(String httpUrl, String savePath, int timeout){
		final String fHttpUrl = httpUrl;
		final String fSavePath = savePath;
		mTimeout = timeout;
		
		ThreadTask.start(AppActivity.mActivity, "", false, new OnThreadTask() {
			boolean saveSuccess = false;
			boolean unZipSuccess = false;
			
			@Override
			public void onThreadRun() {
				saveSuccess = httpDownload(fHttpUrl, fSavePath);
				ZipUtil zip = new ZipUtil();
				// Extraction is attempted even when the download failed; the reported result still
				// needs both flags to be true.
				unZipSuccess = zip.Unzip(fSavePath);
			}
			
			@Override
			public void onAfterUIRun() {
				AppActivity.mActivity.runOnLuaThread(new Runnable() {
					@Override
					public void run() {
						HandlerManager.getHandlerManager().luaCallEvent("getUpdate", ((saveSuccess && unZipSuccess) ? "success" : null));
					}
				});
			}

			@Override
			public void onUIBackPressed() {
			}
		});
	}
	
	public boolean httpDownload(String loadUrl, String savePath) {
		boolean isSuccess = false;
		URL url = null;
		try {
			url = new URL(loadUrl);
		} catch (MalformedURLException e1) {
			return isSuccess;
		}
		
		URLConnection con = null;
		try {
			con = url.openConnection();
		} catch (IOException e) {
			return isSuccess;
		}
		// Uses the value that doDownLoad stored, so doDownLoad must run first for the caller's
		// timeout to apply.
		con.setConnectTimeout(mTimeout);
		con.setReadTimeout(mTimeout);
		
		InputStream is = null;
		try {
			is = con.getInputStream();
		} catch (IOException e) {
			return isSuccess;
		}
		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(savePath);
		} catch (FileNotFoundException e) {
			return isSuccess;
		}
		
		try {
			int len = 0;
			byte[] buf = new byte[1204];
			while ((len = is.read(buf)) != -1) {
				fos.write(buf, 0, len);
			}
			// Returns true only once read reports end of stream; any exception returns false, and
			// the finally block closes both streams.
			return true;
		} catch (FileNotFoundException e) {
			return isSuccess;
		} catch (IOException e) {
			return isSuccess;
		} finally {
			try {
				fos.close();
				is.close();
			} catch (IOException e) {
			}
		}
	}
}
