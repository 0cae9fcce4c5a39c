/*
 * Answers a Lua request for the battery level by reading the last battery broadcast and sending a
 * JSON event back on the Lua thread.
 */
package com.lanveria.util;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.engineddz.Game;

import java.util.TreeMap;

public class BatteryUtil {
	/**
	 * 从电池的粘性广播读取电量（百分比），在Lua线程上以事件{"level":"85"}交给Lua；没有电池广播时事件失败（CallResult为1）。
	 */
	public static void getBatteryLevel(final String strDicName) {
		// Registering a null receiver only returns the current sticky intent, so there is nothing
		// to unregister later.
		Intent battery = Game.mActivity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		String jsonString = null;
		if (battery != null) {
			int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			TreeMap<String, String> map = new TreeMap<String, String>();
			// The level is scaled to a percentage: level 170 on a scale of 200 gives 170 * 100 /
			// 200 = 85, sent as the string "85".
			map.put("level", battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / scale + "");
			jsonString = new JsonUtil(map).toString();
		}
		final String result = jsonString;
		Game.mActivity.runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				// The dictionary name passed in is also used as the event name.
				HandlerManager.getHandlerManager().luaCallEvent(strDicName, result);
			}
		});
	}
}
