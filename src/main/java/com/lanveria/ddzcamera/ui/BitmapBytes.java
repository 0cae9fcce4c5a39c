/*
 * Holds one byte array in a static field until replaced or cleared.
 */
package com.lanveria.ddzcamera.ui;

public class BitmapBytes {
	private static byte[] data;
	
	public static void clearData() {
		data = null;
	}
	
	public static byte[] getData() {
		return data;
	}
	
	public static void setData(byte[] d) {
		BitmapBytes.data = d;
	}

}
