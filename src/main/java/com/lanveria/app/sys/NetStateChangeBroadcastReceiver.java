/*
 * Watches connectivity-change broadcasts and forwards the current network type to the Lua side,
 * but only when it differs from the last type seen. registThisReceiver creates and registers one
 * static instance, and unregistThisReceiver unregisters it and clears the reference so a later
 * register works again. Each broadcast reads the type through NetworkUtil and posts a
 * connectivityChanged event, whose body JsonUtil builds from a one-key map, onto the Lua thread.
 */
package com.lanveria.app.sys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.engineddz.Game;
import com.lanveria.util.JsonUtil;
import com.lanveria.util.NetworkUtil;

import java.util.HashMap;

public class NetStateChangeBroadcastReceiver extends BroadcastReceiver{
	/**
	 * The registered instance; null means nothing is registered, which keeps both static methods
	 * idempotent.
	 */
	private static NetStateChangeBroadcastReceiver receiver = null;
	private int lastNetworkType = -10086;	//初始值，确保首次获取到网络类型时一定会通知

	private void getNetworkTypeForLua() {
		int networkType = NetworkUtil.getNetworkType(Game.mActivity);
		// Broadcasts that repeat an unchanged type are dropped here, so Lua gets one event per
		// change.
		if (lastNetworkType != networkType) {
			lastNetworkType = networkType;
			HashMap<String, Integer> map = new HashMap<String, Integer>();
			map.put("networkType", networkType);
			
			// The event is raised on the Lua thread, not the broadcast thread; the runnable
			// captures the map built above.
			Game.mActivity.runOnLuaThread(new Runnable() {

				@Override
				public void run() {
					HandlerManager.getHandlerManager().luaCallEvent("connectivityChanged", new JsonUtil(map).toString());
				}
				
			});
		}
    }
	
	public static void registThisReceiver(Context context) {
		if (receiver == null) {
			receiver = new NetStateChangeBroadcastReceiver();
	    	IntentFilter filter = new IntentFilter();   
	    	filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
	    	context.registerReceiver(receiver, filter);
		}
	}
	
	public static void unregistThisReceiver(Context context) {
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	@Override  
	public void onReceive(Context context, Intent intent) { 
		getNetworkTypeForLua();
	}

}
