/*
 * Answers requests about Android packages for the Lua layer. Each Message handler reads a JSON
 * string from the bundle's "data" key, looks the package up through PackageManager, and flattens
 * the result into a string map in which "package_exist" is always set. It then wraps the map in
 * JsonUtil and posts a luaCallEvent onto the Lua thread of AppActivity.mActivity, which must
 * already be set. Any exception inside a handler is swallowed, so a bad request produces no event
 * at all.
 */
package com.lanveria.downloader.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Message;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.made.AppActivity;
import com.lanveria.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppCheckHelper {

	/**
	 * Expects JSON such as {"apk_path": "..."} and replies with the event "getUninstallApkInfo".
	 * The file is read as an archive, so the package does not need to be installed.
	 */
	public static void getApkInfo(Context context, Message msg) {
		try {
			String jsonstr = msg.getData().getString("data");
			JSONObject jsonObj = new JSONObject(jsonstr);
			PackageInfo info = getUninstalledApkInfo(context,
					jsonObj.getString("apk_path"));
			Map<String, String> mapdata = new HashMap<String, String>();
			if (info != null) {
				String pname = info.packageName;
				mapdata.put("package_exist", "true");
				mapdata.put("package_version_code",
						String.valueOf(info.versionCode));
				mapdata.put("package_version_name", info.versionName);
				mapdata.put("package_name", pname);
			} else {
				mapdata.put("package_exist", "false");
			}

			// The JSON is built on the calling thread, so the Runnable only carries the finished
			// object to the Lua thread.
			final JsonUtil json = new JsonUtil(mapdata);
			AppActivity.mActivity.runOnLuaThread(new Runnable() {
				public void run() {
					HandlerManager.getHandlerManager()
							.luaCallEvent("getUninstallApkInfo", json.toString());
				}
			});
		} catch (Exception e) {

		}
	}

	/**
	 * Returns null instead of throwing when no package with that name is installed.
	 */
	public static PackageInfo getAppInfo(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		PackageInfo pInfo = null;
		try {
			pInfo = pm.getPackageInfo(packageName,
					PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return pInfo;
	}

	/**
	 * Gives the same reply shape as getApkInfo, but looks up the installed package named by
	 * "package_name" and answers with the event "getInstalledAppInfo".
	 */
	public static void getAppInfo(Context context, Message msg) {
		try {
			String jsonstr = msg.getData().getString("data");
			JSONObject jsonObj = new JSONObject(jsonstr);
			String pname = jsonObj.getString("package_name");
			PackageInfo info = getAppInfo(context, pname);
			Map<String, String> mapdata = new HashMap<String, String>();
			if (info != null) {
				mapdata.put("package_exist", "true");
				mapdata.put("package_version_code",
						String.valueOf(info.versionCode));
				mapdata.put("package_version_name", info.versionName);
				mapdata.put("package_name", info.packageName);
			} else {
				mapdata.put("package_exist", "false");
			}

			final JsonUtil json = new JsonUtil(mapdata);
			AppActivity.mActivity.runOnLuaThread(new Runnable() {
				public void run() {
					HandlerManager.getHandlerManager().luaCallEvent(
							"getInstalledAppInfo", json.toString());
				}
			});
		} catch (Exception e) {

		}
	}

	/**
	 * PackageManager returns null when the file is missing or cannot be parsed as a package;
	 * getApkInfo turns that into "package_exist" = "false".
	 */
	public static PackageInfo getUninstalledApkInfo(Context context,
			String filePath) {
		PackageManager packageManager = context.getPackageManager();
		return packageManager.getPackageArchiveInfo(
				filePath, PackageManager.GET_ACTIVITIES);
	}

	public static boolean isAppInstalled(Context context, String packname) {
		boolean bisinstalled = false;
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(packname,
					PackageManager.GET_ACTIVITIES);
			if (info != null) {
				bisinstalled = true;
			}
		} catch (PackageManager.NameNotFoundException e) {

			bisinstalled = false;
		}
		return bisinstalled;
	}

	/**
	 * Reads "package_name" and starts that app's launch intent only if the package is installed.
	 * Otherwise nothing happens, and no reply is ever sent.
	 */
	public static void startNewApp(Context context, Message msg) {
		try {
			String jsonstr = msg.getData().getString("data");
			JSONObject jsonObj = new JSONObject(jsonstr);
			String packname = jsonObj.getString("package_name");
			boolean bisinstalled = isAppInstalled(context, packname);

			if (bisinstalled) {
				Intent i = context.getPackageManager()
						.getLaunchIntentForPackage(packname);
				context.startActivity(i);
			}
		} catch (Exception e) {

		}
	}
}
