/*
 * Reads device memory figures and hands them to the Lua side. Each reader either asks
 * ActivityManager for a fresh MemoryInfo or parses /proc/meminfo for the total, then converts
 * bytes or kilobytes to whole megabytes. The ForLua methods write the figures as strings into the
 * TerminalInfoTable dictionary through AppActivity.dict_set_string. getMemory instead gathers all
 * four figures on the calling thread and posts them as JSON to a Lua event named by its argument.
 */
package com.lanveria.util;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.engineddz.Game;
import com.lanveria.made.AppActivity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.TreeMap;

public class MemoryUtil {
	private static final String DICT_NAME = "TerminalInfoTable";
	private static final String DICT_KEY_TOTAL_MEMORY = "total_memory";
	private static final String DICT_KEY_AVAIL_MEMORY = "avail_memory";
	private static final String DICT_KEY_IS_LOW_MEMORY = "is_low_memory";
	private static final String DICT_KEY_MEMORY_THRESHOLD = "memory_threshold";
	private static final String MEM_INFO_PATH = "/proc/meminfo";
	private static final String TAG = "MemoryUtil";
	/**
	 * Filled by getMemory and read later by its Lua-thread runnable, which sees whatever the
	 * latest getMemory call stored by the time it runs.
	 */
	private static String strDicName;
	private static String totalMem;
	private static String availMem;
	private static String threshold;
	private static String lowMemory;

	/**
	 * 获得可用的内存大小
	 * 
	 * @param context
	 * @return
	 */
	public static long getAvailMemory(Context context) {
		// MemoryInfo.availMem is in bytes, and dividing by 1024*1024 truncates to whole MB; for
		// example, 1,572,864,000 bytes gives 1500.
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// 创建MemoryInfo对象
		MemoryInfo mi = new MemoryInfo();
		// 给MemoryInfo对象赋值
		am.getMemoryInfo(mi);
		// 返回当前可用内存
		return mi.availMem / (1024 * 1024); // 将获取的内存大小规格化
	}

	public static void getAvailMemoryForLua(Context context){
		AppActivity.dict_set_string(DICT_NAME, DICT_KEY_AVAIL_MEMORY, getAvailMemory(context)+"");
	}

	/**
	 * 是否是低内存
	 * 
	 * @param context
	 * @return
	 */
	public static boolean getIsLowMemory(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// 创建MemoryInfo对象
		MemoryInfo mi = new MemoryInfo();
		// 给MemoryInfo对象赋值
		am.getMemoryInfo(mi);
		// This is the system's own low-memory flag, not a comparison made here.
		return mi.lowMemory;
	}

	public static void getIsLowMemoryForLua(Context context){
		AppActivity.dict_set_string(DICT_NAME, DICT_KEY_IS_LOW_MEMORY, getIsLowMemory(context)+"");
	}
	
	/**
	 * All four figures are read here on the caller's thread, with Game.mActivity as the context;
	 * only the callback to Lua runs on the Lua thread.
	 */
	public static void getMemory(String strDicName){
		MemoryUtil.strDicName=strDicName;
		totalMem=getTotalMemory()+"";
		availMem=getAvailMemory(Game.mActivity)+"";
		threshold=getMemoryThreshold(Game.mActivity)+"";
		lowMemory=getIsLowMemory(Game.mActivity)+"";
		Game.mActivity.runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				// The TreeMap keeps the four keys sorted before JsonUtil turns the map into the
				// event payload.
				TreeMap<String, String> map=new TreeMap<String, String>();
				map.put("totalMem", totalMem);
				map.put("availMem", availMem);
				map.put("threshold", threshold);
				map.put("lowMemory", lowMemory);
				HandlerManager.getHandlerManager().luaCallEvent(MemoryUtil.strDicName, new JsonUtil(map).toString());
			}
		});
	}

	/**
	 * 获取内存状态
	 * 
	 * @param context
	 * @return
	 */
	public static MemoryInfo getMemoryInfo(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// 创建MemoryInfo对象
		MemoryInfo mi = new MemoryInfo();
		// 给MemoryInfo对象赋值
		am.getMemoryInfo(mi);
		return mi;
	}

	/**
	 * 内存门限
	 * 
	 * @param context
	 * @return
	 */
	public static long getMemoryThreshold(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// 创建MemoryInfo对象
		MemoryInfo mi = new MemoryInfo();
		// 给MemoryInfo对象赋值
		am.getMemoryInfo(mi);
		// threshold is also in bytes, so this returns the low-memory threshold in whole MB.
		return mi.threshold / (1024 * 1024);
	}

	public static void getMemoryThresholdForLua(Context context){
		AppActivity.dict_set_string(DICT_NAME, DICT_KEY_MEMORY_THRESHOLD, getMemoryThreshold(context)+"");
	}
	
	/**
	 * 获取内存
	 * 
	 * @return 单位：M
	 */
	public static long getTotalMemory() {
		// Stays 0 if opening or reading the file throws an IOException, which is swallowed.
		long total = 0;
		FileReader fr;
		try {
			fr = new FileReader(MEM_INFO_PATH);
			BufferedReader reader = new BufferedReader(fr, 8192);
			String mem_info = reader.readLine(); // 读取meminfo第一行，系统总内存大小
			String[] temps = mem_info.split("\\s+");
			// The first line reads "MemTotal: <n> kB", so splitting on whitespace puts the number
			// at index 1, and dividing by 1024 gives MB; for example, 2048000 kB gives 2000.
			total = Integer.parseInt(temps[1]) / 1024;

			reader.close();
		} catch (IOException e) {
		}
		return total;
	}

	public static void getTotalMemoryForLua(Context context){
		AppActivity.dict_set_string(DICT_NAME, DICT_KEY_TOTAL_MEMORY, getTotalMemory()+"");
	}
	
	public static void getTotalMemoryInfosForLua(Context context){
		// One MemoryInfo snapshot supplies the available, low-memory and threshold values, so they
		// agree with each other.
		MemoryInfo mi=getMemoryInfo(context);
		String total_memory=getTotalMemory()+"";
		String avail_memory=(mi.availMem / (1024 * 1024))+"";
		String is_low_memory=mi.lowMemory+"";
		String memory_threshold=(mi.threshold / (1024 * 1024))+"";
		AppActivity.dict_set_string(DICT_NAME, DICT_KEY_TOTAL_MEMORY, total_memory);
		AppActivity.dict_set_string(DICT_NAME, DICT_KEY_AVAIL_MEMORY, avail_memory);
		AppActivity.dict_set_string(DICT_NAME, DICT_KEY_IS_LOW_MEMORY, is_low_memory);
		AppActivity.dict_set_string(DICT_NAME, DICT_KEY_MEMORY_THRESHOLD, memory_threshold);
	}
}
