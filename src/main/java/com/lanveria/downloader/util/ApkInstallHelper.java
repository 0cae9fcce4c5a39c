package com.lanveria.downloader.util;

import android.content.Context;
import android.os.Message;

// Declared for the build; the issue that owns this job writes it whole.
public class ApkInstallHelper {
	public static void installApk(Context context, Message msg) {
	}
}
