/*
 * Keeps a list of file paths in a private preferences file, stored as numbered keys plus a count,
 * so partly downloaded images can be deleted later. saveLastestImageName2Local appends one path
 * per call, and deleteLastestImageNames reads all stored paths, deletes each file, then wipes the
 * preferences.
 */
package com.lanveria.app.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class SharedPreferencesTools {
	/**
	 * sp 中的数据条数key值
	 * */
	private static final String SP_NUM = "images_count";
	/**
	 * 存放最后一次下载从网络上的图片在sp中的名称
	 * */
	private static final String SP_LASTEST_IMAGE = "lastest_image";

	/**
	 * 删除本地未成功下载的文件
	 * */
	public static void deleteLastestImageNames(Activity context) {
		List<String> names = getLastestImageNames(context);
		if (null != names && names.size() > 0) {
			// 如果有未下载成功的文件，删除它们
			for (String name : names) {
				SDTools.deleteFile(name);
			}
			// 清理sp
			removeFromSP(context);
		}
	}

	/**
	 * 从sp中获取出上次网络的图片
	 * */
	private static List<String> getLastestImageNames(Activity context) {
		List<String> names = null;
		SharedPreferences sp = context.getSharedPreferences(SP_LASTEST_IMAGE,
				Context.MODE_PRIVATE);
		// 获取出保存在sp中的总图片数量
		int count = sp.getInt(SP_NUM, 0);
		if (0 != count) {
			names = new ArrayList<String>();
			// 如果sp文件中有图片数据，则获取它们并保存到list中
			for (int index = 0; index < count; index++) {
				// Keys are the prefix plus the index, e.g. a count of 2 reads "lastest_image0" and
				// "lastest_image1"; missing or empty entries are skipped.
				String temp = sp.getString(SP_LASTEST_IMAGE + index, null);
				if (!TextUtils.isEmpty(temp)) {
					names.add(temp);
				}
			}
		} else {
			// 如果sp文件中无数据，返回null
			// 返回后的数据在方法deleteLastestImageNames中进行判断并处理
			return names;
		}
		return names;
	}

	/**
	 * 从sp中删除最后一次从网络上获取图片信息
	 * */
	private static void removeFromSP(Activity context) {
		SharedPreferences sp = context.getSharedPreferences(SP_LASTEST_IMAGE,
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt(SP_NUM, 0);
		// The editor applies clear before the puts on commit, so the file ends up holding only a
		// count of 0.
		editor.clear();
		editor.commit();
	}

	/**
	 * 将最后一次从网络上获取到的图片信息存入sp.
	 * */
	public static void saveLastestImageName2Local(Activity context, String name) {
		SharedPreferences sp = context.getSharedPreferences(SP_LASTEST_IMAGE,
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		int index = sp.getInt(SP_NUM, 0);
		// Appends at the current count: with 2 entries stored, the name goes to "lastest_image2"
		// and the count becomes 3.
		editor.putString(SP_LASTEST_IMAGE + index, name);
		editor.putInt(SP_NUM, index + 1);
		editor.commit();
	}
}
