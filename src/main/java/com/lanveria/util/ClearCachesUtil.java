package com.lanveria.util;

// Declared for the build; the issue that owns this job writes it whole.
public class ClearCachesUtil {
	public static void clearAppCaches() {
	}

	public static void getFileNameListInDir(String dirPath) {
	}
}
