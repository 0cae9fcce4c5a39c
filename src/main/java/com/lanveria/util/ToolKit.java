/*
 * Small bridges from Lua to device state: two methods report network availability to Lua events,
 * one builds a device identifier and one opens the system wireless settings.
 */
package com.lanveria.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.engineddz.Game;
import com.lanveria.made.APNUtil;

public class ToolKit {
	
	private Context ctx;

	public ToolKit(Context ctx) {
		this.ctx = ctx;		
	}
	
	public static void GetNetworkActivity(){
		boolean isActiveNetworkAvailable = APNUtil.isActiveNetworkAvailable(Game.mActivity);
		// Note the encoding: 0 means an active network is available and 1 means none. The event
		// fires on the caller's thread and is not posted to the Lua thread.
		final String dataString = isActiveNetworkAvailable?"{\"isActiveNetwork\":0}":"{\"isActiveNetwork\":1}";
		 HandlerManager.getHandlerManager().luaCallEvent("GetNetworkActivity", dataString);
	}
	
	public static void GetNetworkAvailability(){
		boolean isNetworkAvailable = APNUtil.isNetworkAvailable(Game.mActivity);
		// Same encoding as GetNetworkActivity: 0 when a network is available, 1 when not.
		final String dataString = isNetworkAvailable?"{\"isNetwork\":0}":"{\"isNetwork\":1}" ;
		 HandlerManager.getHandlerManager().luaCallEvent("GetNetworkAvailability", dataString);
	}
	
	public static String getMachineId() {
			// 获得ID
			TelephonyManager mgr = (TelephonyManager) Game.mActivity.getApplication().getSystemService(
					Context.TELEPHONY_SERVICE);
			// Same fallback as SimUtil.getDeviceId: the device ID, then the Wi-Fi MAC address,
			// then "".
			String id = null;
			if (mgr != null) {
				id = mgr.getDeviceId();
			}
			//如果TelephonyManager取到的id为空，则需要获取wifi的macAddress
			if(id == null){
				WifiManager wifimgr = (WifiManager)Game.mActivity.getApplication().getSystemService(
						Context.WIFI_SERVICE);
				if(wifimgr != null) {
					WifiInfo info = wifimgr.getConnectionInfo();
					if(info != null){
						id = info.getMacAddress();
					}
				}
			}
			if(id == null){
			id = "";
		}
			return id;
		}
	
	public static void setNetworkMethod(){
		int sysVer = Build.VERSION.SDK_INT;
		Intent intent;
		// Above GINGERBREAD_MR1 the public wireless settings action is used; older releases name
		// the settings app's WirelessSettings activity directly.
		if (sysVer > Build.VERSION_CODES.GINGERBREAD_MR1) {
			intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		} else {
			intent = new Intent();
			ComponentName comp = new ComponentName("com.android.settings",
					"com.android.settings.WirelessSettings");
			intent.setComponent(comp);
			intent.setAction("android.intent.action.VIEW");
		}
		Game.mActivity.startActivity(intent);
	}
	 
}
