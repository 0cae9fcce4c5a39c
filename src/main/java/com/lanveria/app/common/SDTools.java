/*
 * Static helpers for external storage: path checks, deletion, a mount-state check that toasts on
 * changes, and writing bitmaps as PNG files. isExist and saveBitmap both build the path as
 * directory plus file name plus the PNG suffix and hold the same lock, so an existence check never
 * overlaps a write. The mount flag starts from the storage state at class load and isSDCardExist
 * updates it on each call.
 */
package com.lanveria.app.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.Toast;

import com.lanveria.made.AppActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * <strong>类名：</strong>SDTools <br>
 * <strong>描述：</strong>这个类封闭了保存到SD卡中对Bitmap和Map进行操作的方法。 <br>
 */
public class SDTools {

	public static final String PNG_SUFFIX= ".png";
	/**
	 * 缓存下载的图片的路径
	 * */
	public final static String RESOURCE_PATH = SDTools.getSDCardRoot()
			+ File.separator + "lanveria_lordland_res" + File.separator;
	/**
	 * Zero-length array used only as the monitor shared by isExist and saveBitmap.
	 */
	static private byte[] sync = new byte[0];
	// 检测是否有SD卡
	// true=正常、false=已卸载
	public static boolean mediaMountFlag = Environment.getExternalStorageState()
			.equals(Environment.MEDIA_MOUNTED);
	private static final String versionName = "versionName";
	private static final String versionUG = "versionUG";
	private static final String versionCode = "versionCode";

	/**
	 * Returns false both when nothing exists at the path and when deletion fails.
	 */
	public static boolean deleteFile(String filePath) {
		File file = new File(filePath);
		if (file.exists()) {
			return file.delete();
		} else {
			return false;
		}
	}

	public static String getSDCardRoot() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	// 判断目录下名为 fileName 的 png 文件是否存在
	public static boolean isExist(Context con, String imageDirectory,
			String fileName) {
		boolean result = false;
		synchronized (sync) {
			if (imageDirectory != null && imageDirectory.length() != 0
					&& fileName != null && fileName.length() != 0) {
				// The directory must end with a separator: for "/sd/res/" and "a" the checked path
				// is "/sd/res/a.png".
				File f = new File(imageDirectory + fileName + PNG_SUFFIX);
				result = f.exists();
			}
		}
		return result;
	}

	// 外部存储是否已挂载
	public static boolean isExternalStorageWriteable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * <strong>函数名：</strong>isFileExist 
	 * <strong>参数：</strong>String:文件路径 
	 * <strong>返回值：</strong>boolean 
	 * <strong>备注：</strong>判断文件是否存在
	 */
	public static boolean isFileExist(String path) {
		if (null != path) {
			File file = new File(path);
			return file.exists();
		}
		return false;
	}

	/**
	 * Also reports true for a missing path and for a plain file, since listFiles returns null for
	 * anything that is not a directory.
	 */
	public static boolean isFolderEmpty(String path) {
		if (SDTools.isFileExist(path)) {
			File file = new File(path);
			if (null != file.listFiles()
					&& file.listFiles().length > 0) {
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * <strong>函数名：</strong>isSDCardExist 
	 * <strong>返回值：</strong>boolean 
	 * <strong>备注：</strong>读取是否存在SD卡，并在状态变化时提示用户
	 */
	public static boolean isSDCardExist() {
		// 检测是否有SD卡
		// true=正常、false=已卸载
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// The toast shows only when the state differs from the stored flag, so repeated calls
			// in the same state stay silent.
			if (!mediaMountFlag) {
				// 如果有SD卡，并且标记为未加载，调用提醒
				Toast.makeText(AppActivity.mActivity, "SD卡已加载成功。", Toast.LENGTH_LONG).show();
			}
			mediaMountFlag = true;
		} else {
			if (mediaMountFlag) {
				// 如果无SD卡，并且标记为已加载，调用提醒
				Toast.makeText(AppActivity.mActivity, "SD卡已被卸载，部份游戏数据可能无法读取！", Toast.LENGTH_LONG).show();
			}
			mediaMountFlag = false;
			return false;
		}
		return true;
	}

	/**
	 * Writes bmp to directory + fileName + ".png", replacing any existing file, and returns true
	 * only if compress, flush and close all succeed; empty or null arguments and recycled bitmaps
	 * give false without touching storage.
	 */
	public static boolean saveBitmap(Context con, String imageDirectory,
			String fileName, Bitmap bmp) {
		boolean result = false;
		synchronized (sync) {
			if (imageDirectory != null && imageDirectory.length() != 0
					&& fileName != null && fileName.length() != 0 && bmp != null
					&& !bmp.isRecycled()) {
				// 设置文件名称
				String path = imageDirectory + fileName + PNG_SUFFIX;
				SDTools.deleteFile(path);
				File myCaptureFile = new File(path);
				FileOutputStream fos = null;
				try {
					myCaptureFile.createNewFile();
				} catch (IOException e1) {
					return result;
				}
				try {
					fos = new FileOutputStream(myCaptureFile);
				} catch (FileNotFoundException e) {
					return result;
				}
				// PNG is lossless, so the quality value 100 has no effect on the output.
				boolean compressed = bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				try {
					fos.flush();
					fos.close();
					// Only reached when flush and close both succeed; true only if compress did too.
					// The close in finally covers the path where flush throws.
					result = compressed;
				} catch (IOException e) {
				} finally {
					try {
						if (fos != null) {
							fos.close();
						}
					} catch (Exception e) {

					}
				}

			}
		}
		return result;
	}

}
