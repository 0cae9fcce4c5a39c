/*
 * Saves bitmaps as JPEG at quality 90, either to a given folder or to private app storage, and
 * reads them back under the same name plus .jpg. Reads take two passes: bounds first, then a
 * decode scaled down to fit a byte budget. Decode failures come back as null or as IOException.
 */
package com.lanveria.ddzcamera.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图片的解码与存取。保存与读取使用同一个文件名：name + ".jpg"
 */
public class BitmapUtils {

	private static final String SUFFIX = ".jpg";

	/**
	 * 解码Jpeg数据，数据无效时返回null
	 */
	public static Bitmap decodeData(byte[] data) {
		if (data == null || data.length == 0) {
			return null;
		}
		try {
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 保存到外部存储的dir目录下
	 */
	public static boolean Bitmap2ExternalStorage(Context context, String dir, String name, Bitmap bitmap) {
		File dirFile = new File(dir);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		try {
			return compress(bitmap, new FileOutputStream(new File(dirFile, name + SUFFIX)));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 保存到应用私有的内部存储
	 */
	public static boolean bitmap2InternalStorage(Context context, Bitmap bitmap, String name) {
		try {
			return compress(bitmap, context.openFileOutput(name + SUFFIX, Context.MODE_PRIVATE));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static Bitmap getBitmapFromInternalStorage(Context context, String name, int maxBytes) throws IOException {
		return decodeFile(context.getFileStreamPath(name + SUFFIX), maxBytes);
	}

	public static Bitmap getBitmapFromExternalStorage(String dir, String name, int maxBytes) throws IOException {
		return decodeFile(new File(dir, name + SUFFIX), maxBytes);
	}

	private static boolean compress(Bitmap bitmap, OutputStream out) throws IOException {
		try {
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			// The stream is closed even when compress throws, and compress's false result is
			// passed through.
			out.close();
		}
	}

	/**
	 * 按maxBytes（解码后ARGB_8888所占内存）缩小采样后解码，文件不存在或读取失败时抛出IOException
	 */
	private static Bitmap decodeFile(File file, int maxBytes) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = new FileInputStream(file);
		try {
			// With inJustDecodeBounds set, only outWidth and outHeight are filled, and no pixels
			// are allocated.
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		int sampleSize = 1;
		// Example: 4000x3000 with maxBytes 8,000,000 gives 48,000,000 at 1, 12,000,000 at 2 and
		// 3,000,000 at 4, so sampleSize is 4. The long cast keeps the product from overflowing
		// int, and for any maxBytes of zero or more the loop ends once a side divides to 0.
		while ((long) (options.outWidth / sampleSize) * (options.outHeight / sampleSize) * 4 > maxBytes) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		in = new FileInputStream(file);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} catch (OutOfMemoryError e) {
			// OutOfMemoryError becomes IOException, so callers handle a single failure type.
			throw new IOException(e.getMessage());
		} finally {
			in.close();
		}
	}
}
