package com.lanveria.util;

// Declared for the build; the issue that owns this job writes it whole.
public class MD5Util {
	public static void startVerify() {
	}
}
