package com.lanveria.util;

// Declared for the build; the issue that owns this job writes it whole.
public class BatteryUtil {
	public static void getBatteryLevel(String strDicName) {
	}
}
