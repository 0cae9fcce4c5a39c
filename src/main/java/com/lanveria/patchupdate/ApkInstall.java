/*
 * Opens the system installer for an APK built by the patch merge, after checking that the path
 * names an existing regular file.
 */
package com.lanveria.patchupdate;

import android.text.TextUtils;

import com.lanveria.downloader.util.ApkInstallHelper;
import com.lanveria.made.AppActivity;

import java.io.File;

/**
 * 安装补丁合成的新APK（路径来自字典patchUpdate.newApkPath）。
 */
public class ApkInstall {
	/**
	 * 路径为空或文件不存在时不打开安装界面。
	 */
	public void startInstall(String apkPath) {
		// A missing path or a directory fails isFile, so nothing is launched.
		if (TextUtils.isEmpty(apkPath) || !new File(apkPath).isFile()) {
			return;
		}
		ApkInstallHelper.installApk(AppActivity.mActivity, apkPath);
	}
}
