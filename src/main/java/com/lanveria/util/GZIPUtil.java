/*
 * Decompresses gzip data that is carried inside a Java string.
 */
package com.lanveria.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;

public class GZIPUtil {
	/**
	 * 解压 gzip 数据：str 按 srcCharset 还原成字节，解压后按 outCharset 转成字符串。
	 * 数据不是 gzip 或解压失败时返回空字符串。
	 */
	public static String unzipString(String str, String srcCharset, String outCharset) {
		if (str == null || str.length() == 0) {
			return "";
		}
		try {
			// The source charset must turn each character back into exactly its original byte;
			// otherwise the gzip header and body are corrupted before decompression starts.
			GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(str.getBytes(srcCharset)));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// read returns -1 at the end of the stream, and a read of 0 bytes just loops again.
			while ((n = in.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString(outCharset);
		} catch (Exception e) {
			Log.e("GZIPUtil", "unzip failed: " + e);
			return "";
		}
	}
}
