/*
 * Gathers device, app-version, storage, SIM and network facts and hands them to Lua in two ways.
 * LocalInfo and the boolean overloads return a string that JsonUtil builds from a TreeMap. The
 * ...ForLua methods write single values into the TerminalInfoTable dictionary through
 * AppActivity.dict_set_string or dict_set_int. Both paths share getters such as getVersionName,
 * onGetDeviceId and getNetworkType. getInternalUpdatePath creates a private apkUpdate directory on
 * first use and caches its path in a static field for later calls.
 */
package com.lanveria.app.sys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanveria.bluetooth.BluetoothHelper;
import com.lanveria.engineddz.Game;
import com.lanveria.made.AppActivity;
import com.lanveria.util.JsonUtil;
import com.lanveria.util.NetworkUtil;
import com.lanveria.util.SimUtil;

import java.io.File;
import java.util.TreeMap;

/**
 * 类描述:android操作系统信息
 */
public class SystemInfo{
	
	public static String LOG_TAG = "SystemInfo";
	public static int versionCode = 0;
	public static String versionName = "";
	
	/**
	 * Every ...ForLua method in this class writes to this dictionary, each under one of the keys
	 * below.
	 */
	private static final String DICT_NAME = "TerminalInfoTable";
	private static final String DICT_KEY_PHONE_MODEL = "phone_model";
	private static final String DICT_KEY_SDK_VERSION = "sdk_version";
	private static final String DICT_KEY_APP_VERSION_NAME = "app_version_name";
	private static final String DICT_KEY_APP_VERSION_CODE = "app_version_code";
	private static final String DICT_KEY_DEVICE_ID = "device_id";
	private static final String DICT_KEY_IS_SIM_EXIST = "is_sim_exist";
	private static final String DICT_KEY_SDCARD_STATE = "sdcard_state";
	private static final String DICT_KEY_MAC = "mac";
	private static final String DICT_KEY_BLUETOOTH_APP = "bluetooth_app";
	private static final String DICT_KEY_MANUFACTURER = "manufacturer";
	private static final String DICT_KEY_BUILD_ID = "build_id";
	private static final String DICT_KEY_BUILD_BRAND = "build_brand";
	private static final String DICT_KEY_NETWORK_TYPE = "network_type";
	private static final String DICT_KEY_INTERNAL_UPDATE_PATH = "internal_update_path";
	
	/**
	 * Cache for getInternalUpdatePath; null or empty means not set up yet, and once set it ends
	 * with a separator.
	 */
	private static String internalUpdatePath = null;

	/**
	 * 
	 * 功能说明：将本地信息转换为json
	 * @param activity
	 * @return
	 */
	public static String LocalInfo(Activity activity){

		String model = android.os.Build.MODEL;
		
		// TreeMap keeps the keys sorted, so the field order of the returned string is the same on
		// every call.
		TreeMap<String, Comparable<?>> result = new TreeMap<String, Comparable<?>>(); 
		// OsVersion and phoneModel are both filled from Build.MODEL, with null turned into an
		// empty string.
		result.put("OsVersion", model==null?"":model);
        result.put("phoneModel", model==null?"":model);
        // Each getter runs twice, once for the null test and once for the value, so every key is
        // present even when a lookup yields null.
        result.put("version", getVersionName(activity)==null?"":getVersionName(activity));
        result.put("deviceId", onGetDeviceId(activity)==null?"":onGetDeviceId(activity));
		result.put("machineId", onGetMachineId(activity)==null? "":onGetMachineId(activity));
		result.put("androidid", getAndroidId(activity)==null? "":getAndroidId(activity));
		// phoneNum is always sent as an empty string.
		result.put("phoneNum", "");
        result.put("phoneCardType", SimUtil.getSimType());
        result.put("imsi", SimUtil.getImsi());
        result.put("imei", SimUtil.getImei());
        result.put("iccid",SimUtil.getIccid());
        result.put("networkType",NetworkUtil.getNetworkType(activity));
        result.put("releaseVersion", "Android " + android.os.Build.VERSION.RELEASE);
        result.put("sdkVersion", "Android " + android.os.Build.VERSION.SDK);
        
		return new JsonUtil(result).toString();
        
	}
	
	public static void chmod(String permission, String path) {
		try {
			// Runs chmod as a separate process; nothing waits for it, and any exception is
			// swallowed, so a failure leaves permissions unchanged without notice.
			String command = "chmod " + permission + " " + path;
			Runtime runtime = Runtime.getRuntime();
			runtime.exec(command);
		} catch (Exception e) {
		}
	}

	public static String getAndroidId(Context context)       
	{       
	    return Settings.Secure.getString(context.getContentResolver(),   
	                                     Settings.Secure.ANDROID_ID);       
	}  
	
	/**
	 * 
	 * 功能说明：获取sdcard的状态
	 * @return
	 */
	public static String getExternalStorageState() {
		return Environment.getExternalStorageState();
	}
	
	public static String getInternalUpdatePath(Context context) {
		// isEmpty covers both the first call (null) and an empty cached value, so the directory is
		// set up only then.
		if (TextUtils.isEmpty(internalUpdatePath)) {
			File tFile = context.getDir("apkUpdate", Context.MODE_PRIVATE);
			if (!tFile.exists()) {
				tFile.mkdirs();
			}
			// The directory gets mode 755 before its path is cached.
			chmod("755", tFile.getAbsolutePath());
			internalUpdatePath = tFile.getAbsolutePath();
			// A trailing separator is added, e.g. ".../app_apkUpdate" becomes
			// ".../app_apkUpdate/", so callers can append a file name directly.
			if (!(internalUpdatePath.endsWith(File.separator))) {
				internalUpdatePath += File.separator;
			}
		}
		return internalUpdatePath;
	}
	
	public static void getInternalUpdatePathForLua(Context context) {
		AppActivity.dict_set_string(DICT_NAME,
				DICT_KEY_INTERNAL_UPDATE_PATH, getInternalUpdatePath(context));
	}
	
	/**
	 * 获取本地mac地址
	 * @param activity
	 * @return 获取不到时返回空字符串""
	 */
	public static String getLocalMacAddress(Activity activity) {
		WifiManager wifiManager = (WifiManager) activity
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo;
		// The assignment inside the condition fetches connection info only when the manager
		// exists; a missing manager, info or address yields "" instead of null.
		if (wifiManager == null
				|| (wifiInfo = wifiManager.getConnectionInfo()) == null) {
			return "";
		}
		String macAddr = wifiInfo.getMacAddress();
		if (macAddr == null) {
			return "";
		}
		return macAddr;
	}
	
	public static void getLocalMacAddressForLua(Activity activity) {
		AppActivity.dict_set_string(DICT_NAME,
				DICT_KEY_MAC, getLocalMacAddress(activity));
	}
	
	public static void isAndroidBluetoothAppExistForLua(Context context) {
		AppActivity.dict_set_int(DICT_NAME,
				DICT_KEY_BLUETOOTH_APP, BluetoothHelper.isAndroidBluetoothAppExist(context) ? 1 : 0);
	}
	
	/**
	 * 将当前网络连接类型写入Lua
	 * @param activity
	 */
	public static void getNetWorkTypeForLua(Activity activity) {
		// Appending empty text turns the int type into a string, e.g. 1 becomes "1".
		AppActivity.dict_set_string(DICT_NAME,
				DICT_KEY_NETWORK_TYPE, NetworkUtil.getNetworkType(activity)+"");
	}
	
	/**
	 * 
	 * 功能说明：将版本信息同步给Lua
	 */
	public void setVersion(){
		// Sends Game's version fields, not this class's static versionCode and versionName.
		AppActivity.dict_set_string("Version_sync", "versionCode", Game.versionCode + "");
		AppActivity.dict_set_string("Version_sync", "versionName", Game.versionName);
	}
	
	public void updateVersion(String url){
		// Opens the URL in whatever activity handles ACTION_VIEW. NEW_TASK lets it start outside
		// the current task, and the main activity is then finished.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AppActivity.mActivity.startActivity(intent);
		AppActivity.mActivity.finish();
	}
	
	
	public static void getSDCardStateForLua() {
		String state = getExternalStorageState();
		// Encodes the state as 1 for mounted read-write, 2 for mounted read-only and 0 for
		// anything else.
		int iState = 0;
		if (state.equals(android.os.Environment.MEDIA_MOUNTED)) {
			iState = 1;
		}else if(state.equals(android.os.Environment.MEDIA_MOUNTED_READ_ONLY)) {
			iState = 2;
		}
		AppActivity.dict_set_int(DICT_NAME,
				DICT_KEY_SDCARD_STATE, iState);
	}

	/**
	 * 
	 * 功能说明：获取版本码
	 * @param activity
	 * @return 失败时返回-1
	 */
	public static int getVersionCode(Activity activity){
		 // Stays -1 when the package lookup throws NameNotFoundException.
		 int versionCodeTemp = -1;
		 PackageManager pm = activity.getPackageManager();  
		try {
			PackageInfo pinfo = pm.getPackageInfo(activity.getPackageName(), 0);
			versionCodeTemp=pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		 
		return versionCodeTemp;
	}
	
	/**
	 * 
	 * 功能说明：获取版本名
	 * @param activity
	 * @return 失败时返回空字符串""
	 */
	public static String getVersionName(Activity activity){
		 // Stays "" only if the lookup throws; on success the manifest versionName is returned as
		 // is.
		 String versionNameTemp = "";
		 PackageManager pm = activity.getPackageManager();   
		try {
			PackageInfo pinfo = pm.getPackageInfo(activity.getPackageName(), 0);
			versionNameTemp=pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		 
		return versionNameTemp;
	}
	
	/**
	 * Writes eight keys at once; SIM, SD card, MAC, network, Bluetooth and update path have their
	 * own ...ForLua methods.
	 */
	public static void initLocalInfoForLua(Activity activity) {
		AppActivity.dict_set_string(DICT_NAME,
				DICT_KEY_PHONE_MODEL, android.os.Build.MODEL);
		AppActivity.dict_set_string(DICT_NAME,
				DICT_KEY_DEVICE_ID, onGetDeviceId(activity));
		AppActivity.dict_set_string(DICT_NAME,
				DICT_KEY_SDK_VERSION, android.os.Build.VERSION.SDK);
		AppActivity.dict_set_string(DICT_NAME,
				DICT_KEY_APP_VERSION_NAME, getVersionName(activity));
		AppActivity.dict_set_string(DICT_NAME,
				DICT_KEY_APP_VERSION_CODE, getVersionCode(activity) + "");
		AppActivity.dict_set_string(DICT_NAME,
				DICT_KEY_MANUFACTURER, Build.MANUFACTURER);
		AppActivity.dict_set_string(DICT_NAME,
				DICT_KEY_BUILD_ID, Build.ID);
		AppActivity.dict_set_string(DICT_NAME,
				DICT_KEY_BUILD_BRAND, Build.BRAND);
	}
	
	/**
	 * 获取Android设备的IMEI
	 * @param activity
	 * @return
	 */
	public static String onGetDeviceId(Activity activity){
		// Goes through the Application context. It returns "" only when the service is missing;
		// otherwise it returns getDeviceId's result, which can be null, and LocalInfo guards
		// against that.
		TelephonyManager tm = (TelephonyManager) activity.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			return tm.getDeviceId();
		} else {
			return "";
		}
	}
	
	/**
	 * The boolean is not read; it only selects this overload, which wraps the id in a one-key
	 * JsonUtil string under "deviceId".
	 */
	public static String onGetDeviceId(Activity activity, boolean flag) {
		TreeMap<String, Comparable<?>> result = new TreeMap<String, Comparable<?>>(); 
        result.put("deviceId", onGetDeviceId(activity));
        return new JsonUtil(result).toString();
	}
	
	public static String onGetMachineId(Activity activity) {
		String macAddr = "";
		// Reads through Game.mActivity rather than the activity argument, so Game.mActivity must
		// already be set.
		WifiManager wifiManager = (WifiManager) Game.mActivity.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = null;
		if (wifiManager != null && (wifiInfo = wifiManager.getConnectionInfo()) != null) {
			macAddr = wifiInfo.getMacAddress();
		}
		return macAddr;
	}
	
	/**
	 * Like the device-id overload, the boolean only selects this form, which returns a one-key
	 * string under "machineId".
	 */
	public static String onGetMachineId(Activity activity, boolean flag) {
		TreeMap<String, Comparable<?>> result = new TreeMap<String, Comparable<?>>(); 
        result.put("machineId", onGetMachineId(activity));
        return new JsonUtil(result).toString();
	}
	
	public static void isSimCardExistForLua(Context context) {
		int isSimExist = 0;
		try {
			TelephonyManager tm = (TelephonyManager) AppActivity.mActivity
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Reports 1 only when the SIM state is READY; any exception here, such as a null
			// manager, leaves 0.
			isSimExist = tm.getSimState()==TelephonyManager.SIM_STATE_READY?1:0;
		} catch (Exception e) {
		}
		
		AppActivity.dict_set_int(DICT_NAME,
				DICT_KEY_IS_SIM_EXIST, isSimExist == 0 ? 0 : 1);
	}
}
