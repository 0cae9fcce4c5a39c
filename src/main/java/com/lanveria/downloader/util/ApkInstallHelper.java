/*
 * Opens the system installer for an APK, either from a path or from a Message whose data bundle
 * carries the path as JSON.
 */
package com.lanveria.downloader.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;

import java.io.File;

import org.json.JSONObject;

/**
 * Opens the phone's package installer for an APK file.
 */
public class ApkInstallHelper {
	public static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

	/**
	 * Expects a "data" JSON string with "apk_path", as AppCheckHelper.getApkInfo does. Bad JSON or
	 * a missing key opens nothing.
	 */
	public static void installApk(Context context, Message msg) {
		try {
			String jsonstr = msg.getData().getString("data");
			JSONObject jsonObj = new JSONObject(jsonstr);
			installApk(context, jsonObj.getString("apk_path"));
		} catch (Exception e) {

		}
	}

	/**
	 * The installer is started as a new task, so the context need not be an activity.
	 */
	public static void installApk(Context context, String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)), APK_MIME_TYPE);
		// Needed because the context may be a service, as DownloadService passes itself.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
