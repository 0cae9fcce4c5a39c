/*
 * Dispatches named calls from the Lua layer to Android-side actions. startLuaCall reads a method
 * name from the shared dictionary and hands it to invokeMethod, which tests it against a fixed
 * chain of string literals and calls the matching handler. Each handler gets its arguments either
 * from HandlerManager.getParam by event name or directly from Game's dictionary tables. It then
 * queues a Message with an id and bundle on Game's handler, posts a Runnable to that handler, or
 * calls a helper directly. Query handlers reply through HandlerManager.luaCallEvent with a small
 * JSON map, or write the answer back into the dictionary. The only state kept here is the lazily
 * created singleton.
 */
package com.lanveria.engineddz;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import com.lanveria.alarm.AlarmHelper;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.sys.SystemInfo;
import com.lanveria.entity.battle.bluetooth.BluetoothManager;
import com.lanveria.entity.battle.wifi.WifiBattleManager;
import com.lanveria.entity.godsdk.GodSDKHelper;
import com.lanveria.entity.godsdk.GodSDKQQshareHelper;
import com.lanveria.entity.godsdk.GodSDKWechatHelper;
import com.lanveria.entity.pay.util.ALiWuMiUtil;
import com.lanveria.entity.thirdpartylogin.LoginStrategyHandler;
import com.lanveria.godsdk.core.GodSDK;
import com.lanveria.made.AppActivity;
import com.lanveria.made.AppMediaPlayer;
import com.lanveria.patchupdate.ApkMerge;
import com.lanveria.patchupdate.PatchUpdateDir;
import com.lanveria.push.getui.GeTuiHelper;
import com.lanveria.util.ClearCachesUtil;
import com.lanveria.util.GZIPUtil;
import com.lanveria.util.JsonUtil;
import com.lanveria.util.JsonValidator;
import com.lanveria.util.Log;
import com.lanveria.util.MD5Util;
import com.lanveria.util.MemoryUtil;
import com.lanveria.util.NetworkUtil;
import com.lanveria.util.ScreenShotUtil;
import com.lanveria.util.SmsUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuaCallManager {
	public static final String TAG_LOG = "LuaCallManager";
	/**
	 * Used as both the table name and the key in startLuaCall, so the script side must store the
	 * method name to dispatch under this pair.
	 */
	public static final String kluaCallEvent = "LuaCallEvent";

	/**
	 * Sends a message carrying only the what id and no bundle, so its handler gets no event name
	 * or data.
	 */
	protected void CloseStartScreen() {
		Message msg = new Message();
		msg.what = Game.HANDLER_CLOSE_START_DIALOG;
		Game.getGameHandler().sendMessage(msg);
	}

	/**
	 * In this and the other two-argument sendMessage wrappers, the event string is both the
	 * getParam key and the callLuaEvent value, so it must match the name the script side stored
	 * its arguments under.
	 */
	public void DelActivityView() {
		sendMessage("DelActivityView", HandlerManager.HANDLER_DEL_ACTIVITY_WEBVIEW);
	}

	public void DelView() {
		sendMessage("DelView", HandlerManager.HANDLER_DEL_WEBVIEW);
	}

	/**
	 * Calls HandlerManager.handler directly on the calling thread with empty data and extra
	 * strings, instead of queueing a Message on the game handler.
	 */
	protected void DeviceShake() {
		HandlerManager.getHandlerManager().handler(
				HandlerManager.HANDLER_DEVICE_SHAKE, "", "");
	}

	protected void DownloadHeadImage() {
		sendMessage("DownloadHeadImage", HandlerManager.HANDLER_DOWNLOAD_HEAD);
	}

	/**
	 * Uses the keyed sendMessage variant: getParam gathers these three fields, and the bundle
	 * carries only data, without callLuaEvent.
	 */
	protected void DownloadImage() {
		String[] keys = { "Url", "Name", "Path" };
		sendMessage("DownloadImage", HandlerManager.HANDLER_DOWNLOAD_IMAGE, keys);
	}

	protected void GetBatteryLevel() {
		// Battery, network, machine id, memory and phone-info queries all go straight to
		// HandlerManager.handler with empty strings, so any answer comes from that handler, not
		// from this class.
		HandlerManager.getHandlerManager().handler(
				HandlerManager.SYS_BATTERY_INFO, "", "");
	}

	protected void GetNetworkActivity() {
		HandlerManager.getHandlerManager().handler(
				HandlerManager.GET_NETWORK_ACTIVITY, "", "");
	}

	protected void GetNetworkAvailability() {
		HandlerManager.getHandlerManager().handler(
				HandlerManager.GET_NETWORK_AVAILABILITY, "", "");
	}

	public void GoBackActivityWebView() {
		sendMessage("GoBackActivityWebView",
				HandlerManager.HANDLER_GOBACK_ACTIVITY_WEBVIEW);
	}

	public void GoBackWebView() {
		// The parameter key is GoBackWebViewUrl rather than the dispatch name GoBackWebView, so
		// both the arguments and the callLuaEvent value use that longer string.
		sendMessage("GoBackWebViewUrl", HandlerManager.HANDLER_GOBACK_WEBVIEW);
	}

	protected void HideLoadingScene() {
		// The event key is closeProgressDialog, not the dispatch name; ShowLoadingScene likewise
		// uses showProgressDialog.
		sendMessage("closeProgressDialog",
				HandlerManager.HANDLER_CLOSE_LOADING_DIALOG);
	}

	public void HideView() {
		sendMessage("HideView", HandlerManager.HANDLER_HIDE_WEBVIEW);
	}

	protected void MergeNewApk() {
		ApkMerge apkM = new ApkMerge();
		apkM.Execute();
	}

	public void NewActivityWebView() {
		sendMessage("NewActivityWebView", HandlerManager.HANDLER_NEW_ACTIVITY_WEBVIEW);
	}

	public void NewWebView() {
		sendMessage("NewWebView", HandlerManager.HANDLER_NEW_WEBVIEW);
	}

	protected void PatchApkInstall() {
		// The install path comes from the patchUpdate/newApkPath dictionary entry, not from
		// getParam, so that entry must be set before PatchApkInstall is dispatched; the handler
		// reads it under the bundle key newApkPath.
		String path = Game.dict_get_string("patchUpdate", "newApkPath");
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("newApkPath", path);
		msg.what = HandlerManager.HANDLER_INSTALL_NWE_APK;
		msg.setData(bundle);
		Game.getGameHandler().sendMessage(msg);
	}

	protected void PatchUpdateDir() {
		PatchUpdateDir.createDir();
	}

	public void SetActivityWebViewUrl() {
		sendMessage("SetActivityWebViewUrl",
				HandlerManager.HANDLER_SET_ACTIVITY_WEBVIEWURL);
	}

	public void SetWebViewUrl() {
		sendMessage("SetWebViewUrl", HandlerManager.HANDLER_SET_WEBVIEWURL);
	}

	protected void ShowLoadingScene() {
		sendMessage("showProgressDialog", HandlerManager.HANDLER_SHOW_LOADING_DIALOG);
	}

	public void ShowView() {
		sendMessage("ShowView", HandlerManager.HANDLER_SHOW_WEBVIEW);
	}

	protected void StartBareCodePay() {
		// Copies IAPPayInfo.json_data into IAPPayInfo_parm before the message is built, so the
		// copy is in place when sendMessage reads the IAPPayInfo parameters; the id is the literal
		// 730 rather than a HandlerManager constant.
		Game.dict_set_string("IAPPayInfo", "IAPPayInfo_parm",
				Game.dict_get_string("IAPPayInfo", "json_data"));
		sendMessage("IAPPayInfo", 730);
	}

	protected void StartHFBLuoMaPay() {
		// Same copy step as StartBareCodePay, then the message goes out with the literal id 724.
		Game.dict_set_string("IAPPayInfo", "IAPPayInfo_parm",
				Game.dict_get_string("IAPPayInfo", "json_data"));
		sendMessage("IAPPayInfo", 724);
	}

	protected void StartSystemTimer() {
		// Id defaults to 1000 and Time to 1 when the SystemTimer table lacks them; for example Id
		// 5 and Time 30 gives SetTimeout(5, 30).
		int id = Game.dict_get_int("SystemTimer", "Id",
				1000);
		int delayTime = Game.dict_get_int("SystemTimer", "Time",
				1);
		Game.SetTimeout(id, delayTime);
	}

	protected void StopSystemTimer() {
		// Reads the same Id key with the same default of 1000, so a timer started with a custom Id
		// is cleared only if SystemTimer.Id still holds that value when this runs.
		int id = Game.dict_get_int("SystemTimer", "Id",
				1000);
		Game.ClearTimeout(id);
	}

	protected void UploadHeadImage() {
		sendMessage("UploadHeadImage", HandlerManager.HANDLER_SAVE_HEAD);
	}

	protected void UploadImage() {
		// Keyed variant again: only mid, token, Api and Url are gathered, and the handler sees
		// data but no callLuaEvent.
		String[] keys = { "mid", "token", "Api", "Url" };
		sendMessage("UploadImage", HandlerManager.HANDLER_SAVE_IMAGE, keys);
	}

	protected void VerifyMD5() {
		MD5Util.startVerify();
	}

	protected void autoDial() {
		sendMessage("autoDial", HandlerManager.HANDLER_AUTO_DIAL);
	}

	/***
	 * 清楚所有缓存
	 */
	public void clearAppCaches() {
		ClearCachesUtil.clearAppCaches();
	}

	protected void closeDownloadFileDialog() {
		// Bare message with no bundle, the counterpart of showDownloadFileDialog, which passes
		// tips.
		Message message = new Message();
		message.what = HandlerManager.HANDLER_CLOSE_LOAD_FILE_DIALOG;
		Game.getGameHandler().sendMessage(message);
	}

	/**
	 * 下载文件
	 */
	protected void downloadFile() {
		sendMessage("downloadFile", HandlerManager.HANDLER_DOWNLOAD_FILE);
	}

	/***
	 * 获取可用内存
	 */
	public void getAvailMemoryForLua() {
		// The memory queries pass Game.mActivity to MemoryUtil and return nothing here, so any
		// result must come from MemoryUtil itself.
		MemoryUtil.getAvailMemoryForLua(Game.mActivity);
	}

	protected void getContacts() {
		// The raw getContacts parameter string is handed to HandlerManager.handler as its data
		// argument, on the calling thread.
		String jsonStr = HandlerManager.getHandlerManager().getParam(
				"getContacts");
		HandlerManager.getHandlerManager().handler(
				HandlerManager.HANDLER_GET_CONTACTS, jsonStr, "");
	}

	public void getCurrentGetuiClientIdForLua() {
		GeTuiHelper.getCurrentGetuiClientIdForLua();
	}

	/**
	 * 获取某个目录下所有文件的文件名
	 */
	protected void getFileNameListInDir() {
		String jsonStr = HandlerManager.getHandlerManager().getParam(
				"getFileNameListInDir");
		try {
			// Requires a JSON object with a string dirPath; malformed JSON or a missing key raises
			// JSONException, which is only printed, so the listing is skipped and nothing is
			// reported from here.
			JSONObject jo = new JSONObject(jsonStr);
			String dirPath = jo.getString("dirPath");
			ClearCachesUtil.getFileNameListInDir(dirPath);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void getImageFromGallery() {
		Message msg = new Message();
		msg.what = HandlerManager.HANDLER_GET_IMAGE_RROM_GALLERY;
		Game.getGameHandler().sendMessage(msg);
	}

	public void getInternalUpdatePathForLua() {
		SystemInfo.getInternalUpdatePathForLua(Game.mActivity);
	}

	/***
	 * 是否低内存
	 */
	public void getIsLowMemoryForLua() {
		MemoryUtil.getIsLowMemoryForLua(Game.mActivity);
	}

	/***
	 * 获取本地mac地址
	 */
	public void getLocalMacAddressForLua() {
		SystemInfo.getLocalMacAddressForLua(Game.mActivity);
	}

	protected void getMachineId() {
		HandlerManager.getHandlerManager().handler(
				HandlerManager.SYS_MACHINE_ID, "", "");
	}

	protected void getMemory() {
		HandlerManager.getHandlerManager().handler(
				HandlerManager.SYS_MEMORY_INFO, "", "");
	}

	/***
	 * 获取临界内存
	 */
	public void getMemoryThresholdForLua() {
		MemoryUtil.getMemoryThresholdForLua(Game.mActivity);
	}

	public void getNetWorkTypeForLua() {
		SystemInfo.getNetWorkTypeForLua(Game.mActivity);
	}

	protected void getNetworkType() {
		// Writes through AppActivity rather than Game; concatenating with an empty string turns
		// whatever getNetworkType returns into text, so 1 is stored as "1".
		AppActivity.dict_set_string("networkType", "type",
				NetworkUtil.getNetworkType(Game.mActivity) + "");
	}

	protected void getPhoneInfo() {
		HandlerManager.getHandlerManager().handler(
				HandlerManager.SYS_PHONE_INFO, "", "");
	}

	public void getSDCardStateForLua() {
		SystemInfo.getSDCardStateForLua();
	}
	
	/***
	 * 获取总内存.
	 */
	public void getTotalMemoryForLua() {
		MemoryUtil.getTotalMemoryForLua(Game.mActivity);
	}

	/***
	 * 获取总内存和可用内存信息
	 */
	public void getTotalMemoryInfosForLua() {
		MemoryUtil.getTotalMemoryInfosForLua(Game.mActivity);
	}

	public void initLocalInfoForLua() {
		SystemInfo.initLocalInfoForLua(Game.mActivity);
	}

	public void installAPK() {
		sendMessage("installAPK", HandlerManager.HANDLER_INSTALL_APK);
	}

	public String invokeMethod(String methodname) {
		// Matching is exact and case-sensitive, tested in order from the top. A null methodname
		// throws here, which is why startLuaCall screens out null. A name with no branch, such as
		// a misspelling, falls through and does nothing.
		if (methodname.equals("CloseStartScreen")) {
			CloseStartScreen();
		} else if (methodname.equals("StartSystemTimer")) {
			StartSystemTimer();
		} else if (methodname.equals("StopSystemTimer")) {
			StopSystemTimer();
		} else if (methodname.equals("getMachineId")) {
			getMachineId();
		} else if (methodname.equals("sendSmsByRegister")) {
			sendSmsByRegister();
		} else if (methodname.equals("sendSmsByGetNewPW")) {
			sendSmsByGetNewPW();
		} else if (methodname.equals("getPhoneInfo")) {
			getPhoneInfo();
		} else if (methodname.equals("DownloadImage")) {
			DownloadImage();
		} else if (methodname.equals("DownloadHeadImage")) {
			DownloadHeadImage();
		} else if (methodname.equals("UploadImage")) {
			UploadImage();
		} else if (methodname.equals("UploadHeadImage")) {
			UploadHeadImage();
		} else if (methodname.equals("preloadSound")) {
			preloadSound();
		} else if (methodname.equals("GetNetworkAvailability")) {
			GetNetworkAvailability();
		} else if (methodname.equals("GetNetworkActivity")) {
			GetNetworkActivity();
		} else if (methodname.equals("ShowLoadingScene")) {
			ShowLoadingScene();
		} else if (methodname.equals("HideLoadingScene")) {
			HideLoadingScene();
		} else if (methodname.equals("DeviceShake")) {
			DeviceShake();
		} else if (methodname.equals("downloadFile")) {
			downloadFile();
		} else if (methodname.equals("showDownloadFileDialog")) {
			showDownloadFileDialog();
		} else if (methodname.equals("closeDownloadFileDialog")) {
			closeDownloadFileDialog();
		} else if (methodname.equals("sendFeedbackInfo")) {
			sendFeedbackInfo();
		} else if (methodname.equals("changeBrightness")) {
			changeBrightness();
		} else if (methodname.equals("umengEvent")) {
			umengEvent();
		} else if (methodname.equals("umengError")) {
			umengError();
		} else if (methodname.equals("substringToLua")) {
			substringToLua();
		} else if (methodname.equals("showTermsOfService")) {
			showTermsOfService();
		} else if (methodname.equals("StartHFBLuoMaPay")) {
			StartHFBLuoMaPay();
		} else if (methodname.equals("GetBatteryLevel")) {
			GetBatteryLevel();
		} else if (methodname.equals("getMemory")) {
			getMemory();
		} else if (methodname.equals("uploadDumpFile")) {
			uploadDumpFile();
		} else if (methodname.equals("getNetworkType")) {
			getNetworkType();
		} else if (methodname.equals("autoDial")) {
			autoDial();
		} else if (methodname.equals("NewWebView")) {
			NewWebView();
		} else if (methodname.equals("SetWebViewUrl")) {
			SetWebViewUrl();
		} else if (methodname.equals("GoBackWebView")) {
			GoBackWebView();
		} else if (methodname.equals("DelView")) {
			DelView();
		} else if (methodname.equals("ShowView")) {
			ShowView();
		} else if (methodname.equals("HideView")) {
			HideView();
		} else if (methodname.equals("getContacts")) {
			getContacts();
		} else if (methodname.equals("updateAPK")) {
			updateAPK();
		} else if (methodname.equals("installAPK")) {
			installAPK();
		} else if (methodname.equals("openWebPage")) {
			openWebPage();
		} else if (methodname.equals("MergeNewApk")) {
			MergeNewApk();
		} else if (methodname.equals("PatchUpdateDir")) {
			PatchUpdateDir();
		} else if (methodname.equals("PatchApkInstall")) {
			PatchApkInstall();
		} else if (methodname.equals("VerifyMD5")) {
			VerifyMD5();
		} else if (methodname.equals("initLocalInfoForLua")) {
			initLocalInfoForLua();
		} else if (methodname.equals("getLocalMacAddressForLua")) {
			getLocalMacAddressForLua();
		} else if (methodname.equals("getNetWorkTypeForLua")) {
			getNetWorkTypeForLua();
		} else if (methodname.equals("getTotalMemoryInfosForLua")) {
			getTotalMemoryInfosForLua();
		} else if (methodname.equals("getTotalMemoryForLua")) {
			getTotalMemoryForLua();
		} else if (methodname.equals("getAvailMemoryForLua")) {
			getAvailMemoryForLua();
		} else if (methodname.equals("getIsLowMemoryForLua")) {
			getIsLowMemoryForLua();
		} else if (methodname.equals("getMemoryThresholdForLua")) {
			getMemoryThresholdForLua();
		} else if (methodname.equals("getSDCardStateForLua")) {
			getSDCardStateForLua();
		} else if (methodname.equals("getInternalUpdatePathForLua")) {
			getInternalUpdatePathForLua();
		} else if (methodname.equals("openSMSList")) {
			openSMSList();
		} else if (methodname.equals("getCurrentGetuiClientIdForLua")) {
			getCurrentGetuiClientIdForLua();
		} else if (methodname.equals("setBankruptAllowanceAlarm")) {
			setBankruptAllowanceAlarm();
		} else if (methodname.equals("setMatchStartAlarm")) {
			setMatchStartAlarm();
		} else if (methodname.equals("shareApkByBluetooth")) {
			shareApkByBluetooth();
		} else if (methodname.equals("isAndroidBluetoothAppExistForLua")) {
			isAndroidBluetoothAppExistForLua();
		} else if (methodname.equals("isSimCardExistForLua")) {
			isSimCardExistForLua();
		} else if (methodname.equals("syncUnBase64UngzipCheckJsonFormatForLua")) {
			syncUnBase64UngzipCheckJsonFormatForLua();
		} else if (methodname.equals("sendCommonSMS")) {
			sendCommonSMS();
		} else if (methodname.equals("isWXAppSupportPaymentForLua")) {
			isWXAppSupportPaymentForLua();
		} else if (methodname.equals("unZipFileForLua")) {
			unZipFileForLua();
		} else if (methodname.equals("NewActivityWebView")) {
			NewActivityWebView();
		} else if (methodname.equals("SetActivityWebViewUrl")) {
			SetActivityWebViewUrl();
		} else if (methodname.equals("GoBackActivityWebView")) {
			GoBackActivityWebView();
		} else if (methodname.equals("DelActivityView")) {
			DelActivityView();
		} else if (methodname.equals("callActJSSvrTimeout")) {
			callActJSSvrTimeout();
		} else if (methodname.equals("callActJSRenderMethodByLua")) {
			callActJSRenderMethodByLua();
		} else if (methodname.equals("weixinCheckSupportSendToFriendsCirCleForLua")) {
			weixinCheckSupportSendToFriendsCirCleForLua();
		} else if (methodname.equals("weixinGetToken")) {
			// weixinGetToken 不做处理
		} else if (methodname.equals("weixinSendText")) {
			weixinSendText();
		} else if (methodname.equals("weixinTakeScreenShotAndSendImage")) {
			weixinTakeScreenShotAndSendImage();
		} else if (methodname.equals("weixinSendWebPage")) {
			weixinSendWebPage();
		} else if (methodname.equals("weixinTakeScreenShotAndSendWebPage")) {
			weixinTakeScreenShotAndSendWebPage();
		} else if (methodname.equals("takeScreenShotAndSaveToLocal")) {
			takeScreenShotAndSaveToLocal();
		} else if (methodname.equals("clearAppCaches")) {
			clearAppCaches();
		} else if (methodname.equals("startThirdPartyLogin")) {
			startThirdPartyLogin();
		} else if (methodname.equals("startThirdPartySwitchAccount")) {
			startThirdPartySwitchAccount();
		} else if (methodname.equals("checkJsonValid")) {
			checkJsonValid();
		} else if (methodname.equals("bbStartListening")) {
			bbStartListening();
		} else if (methodname.equals("bbStopListening")) {
			bbStopListening();
		} else if (methodname.equals("bbstartConnecting")) {
			bbstartConnecting();
		} else if (methodname.equals("bbSetName")) {
			bbSetName();
		} else if (methodname.equals("bbGetName")) {
			bbGetName();
		} else if (methodname.equals("bbGetAddress")) {
			bbGetAddress();
		} else if (methodname.equals("bbShutdownBluetooth")) {
			bbShutdownBluetooth();
		} else if (methodname.equals("bbIsHardWareSupportBluetooth")) {
			bbIsHardWareSupportBluetooth();
		} else if (methodname.equals("bbIsBluetoothEnable")) {
			bbIsBluetoothEnable();
		} else if (methodname.equals("bbRequestEnableBluetooth")) {
			bbRequestEnableBluetooth();
		} else if (methodname.equals("bbRequestDiscoverable")) {
			bbRequestDiscoverable();
		} else if (methodname.equals("bbGetBoundedDevices")) {
			bbGetBoundedDevices();
		} else if (methodname.equals("bbstartBluetoothDiscovery")) {
			bbstartBluetoothDiscovery();
		} else if (methodname.equals("bbWriteBytes")) {
			bbWriteBytes();
		} else if (methodname.equals("bbStopConnection")) {
			bbStopConnection();
		} else if (methodname.equals("bbRelease")) {
			bbRelease();
		} else if (methodname.equals("wbIsWifiConnected")) {
			wbIsWifiConnected();
		} else if (methodname.equals("wbOpenWifiSetting")) {
			wbOpenWifiSetting();
		} else if (methodname.equals("wbStartListening")) {
			wbStartListening();
		} else if (methodname.equals("wbStopListening")) {
			wbStopListening();
		} else if (methodname.equals("wbStartBroadcastListening")) {
			wbStartBroadcastListening();
		} else if (methodname.equals("wbstartConnecting")) {
			wbstartConnecting();
		} else if (methodname.equals("wbGetAddress")) {
			wbGetAddress();
		} else if (methodname.equals("wbWriteBytes")) {
			wbWriteBytes();
		} else if (methodname.equals("wbSendBroadcast")) {
			wbSendBroadcast();
		} else if (methodname.equals("wbStopConnection")) {
			wbStopConnection();
		} else if (methodname.equals("wbStopBroadcastListening")) {
			wbStopBroadcastListening();
		} else if (methodname.equals("wbRelease")) {
			wbRelease();
		} else if(methodname.equals("AudioPlayer")){
			AudioPlayer();
		} else if(methodname.equals("checkUrlEncode")){
			checkUrlEncode();
		} else if(methodname.equals("StartBareCodePay")){
			StartBareCodePay();
		} else if(methodname.equals("setDebugFlag")){
			setDebugFlag();
		} else if (methodname.equals("getFileNameListInDir")) {
			getFileNameListInDir();
		} else if (methodname.equals("getImageFromGallery")) {
			getImageFromGallery();
		}else if (methodname.equals("uploadFeedImage")) {
			uploadFeedImage();
		} else if(methodname.equals("requestGodSDKPay")) {
			requestGodSDKPay();
		} else if(methodname.equals("requestGodSDKQuit")) {
			requestGodSDKQuit();
		} else if(methodname.equals("isGodSDKSupportSwitchAccount")) {
			isGodSDKSupportSwitchAccount();
		} else if(methodname.equals("callSpecialMethod")) {
			callSpecialMethod();
		} else if(methodname.equals("startCapture")) {
			startCapture();
		} else if(methodname.equals("requestGodSdkADS")) {
			requestGodSdkADS();
		} else if(methodname.equals("isZFBAppSupportPaymentForLua")) {
			isZFBAppSupportPaymentForLua();
		} else if(methodname.equals("callZFBSigned")) {
			callZFBSigned();
		}else if(methodname.equals("qqSendText")) {
			qqSendText();
		} else if(methodname.equalsIgnoreCase("isSupportQQShare")){
			isSupportQQShare();
		}
		// The result is always the empty string; handlers report back through luaCallEvent or the
		// shared dictionary instead.
		return "";

	}

	
	public void isAndroidBluetoothAppExistForLua() {
		SystemInfo.isAndroidBluetoothAppExistForLua(Game.mActivity);
	}

	public void isSimCardExistForLua() {
		SystemInfo.isSimCardExistForLua(Game.mActivity);
	}

	public void isSupportQQShare() {
		GodSDKQQshareHelper.isSupportQQShare();
	}
	
	public void isWXAppSupportPaymentForLua() {
		GodSDKWechatHelper.isWXAppSupportPaymentForLua();
	}

	/***
	 * 截取字符串的前 lenth 个字符
	 */
	protected static String spiltString(String temstring, int lenth) {
		// When len is below temstring's length, the loop copies the first len characters one at a
		// time. The digit and non-digit branches append the same character and advance i by one,
		// so the result equals temstring.substring(0, len). For example, "abc123" with 4 gives
		// "abc1", and with 10 returns "abc123" unchanged. A negative len passes the test, but the
		// loop never runs and the result is empty. A null temstring throws.
		int len = lenth;
		String str = "";
		StringBuffer sb = null;
		str = temstring;
		if (len < temstring.length()) {
			sb = new StringBuffer();
			int i = 0;
			int n = 0;
			while (i < len) {
				if (Character.isDigit(temstring.charAt(n))) {
					sb.append(temstring.charAt(n));
					i++;
				} else {
					sb.append(temstring.charAt(n));
					i++;
				}
				n++;
			}
			str = sb.toString();
		}
		return str;
	}

	public void openSMSList() {
		// Sends an empty message with only the id; the handler gets no parameters.
		Game.getGameHandler().sendEmptyMessage(HandlerManager.HANDLER_OPEN_SMS_LIST);
	}

	protected void openWebPage() {
		sendMessage("openWebPage", HandlerManager.HANDLER_OPEN_WEBPAGE);
	}

	protected void preloadSound() {
		sendMessage("preloadSound", HandlerManager.HANDLER_PRELOAD_SOUND);
	}

	public void qqSendText() {
		// The parameter is read on the dispatching thread and captured. Inside the posted
		// Runnable, which runs on the game handler's thread, the listener is set before
		// sendTextForLua is called.
		final String jsonStr = HandlerManager.getHandlerManager().getParam("qqSendText");
		Game.getGameHandler().post(new Runnable() {

			@Override
			public void run() {
				GodSDKQQshareHelper.setQQshareListener();
				GodSDKQQshareHelper.sendTextForLua(jsonStr);
			}
		});
	}

	public void sendCommonSMS() {
		// Reads the SMS parameter immediately, then sends from the game handler's thread, passing
		// the event name as the third argument.
		final String data = HandlerManager.getHandlerManager().getParam(
				"sendCommonSMS");
		Game.getGameHandler().post(new Runnable() {
			
			@Override
			public void run() {
				SmsUtil.sendCommonSMS(Game.mActivity, data, "sendCommonSMS");
			}
		});
	}

	protected void sendFeedbackInfo() {
		sendMessage("sendFeedbackInfo", HandlerManager.HANDLER_UPDATE_FEEDBACK_INFO);
	}

	/**
	 * Variant for events whose parameters are read by the field names in keys. Unlike the
	 * two-argument form, it puts only "data" in the bundle and no "callLuaEvent". Handlers for
	 * these ids therefore cannot read the event name.
	 */
	protected void sendMessage(String callLuaEvent, int callLuaMsgID, String[] keys) {
		String data = HandlerManager.getHandlerManager().getParam(callLuaEvent,keys);
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("data", data);
		msg.what = callLuaMsgID;
		msg.setData(bundle);
		Game.getGameHandler().sendMessage(msg);
	}

	protected void sendMessage(String callLuaEvent, int callLuaMsgID) {
		// Parameters are fetched when this runs, before the message is queued, so the handler
		// works on the values current at dispatch time.
		String data = HandlerManager.getHandlerManager().getParam(callLuaEvent);
		Message msg = new Message();
		Bundle bundle = new Bundle();
		// Handlers for ids sent this way can read both callLuaEvent and data from the bundle.
		bundle.putString("callLuaEvent", callLuaEvent);
		bundle.putString("data", data);
		msg.what = callLuaMsgID;
		msg.setData(bundle);
		Game.getGameHandler().sendMessage(msg);
	}

	protected void sendSmsByGetNewPW() {
		// Unlike sendSmsByRegister, which queues a message with its parameters, this calls
		// HandlerManager.handler directly with empty strings.
		HandlerManager.getHandlerManager().handler(
				HandlerManager.SMS_GET_PW, "", "");
	}

	protected void sendSmsByRegister() {
		sendMessage("sendSmsByRegister", HandlerManager.SMS_REGISTER);
	}

	public void setBankruptAllowanceAlarm() {
		// Requires tips, title, content and a long delayMillis in the JSON. If any is missing or
		// the text fails to parse, the exception is swallowed and no alarm is set, with no reply
		// to the caller.
		String jsonStr = HandlerManager.getHandlerManager().getParam(
				"setBankruptAllowanceAlarm");
		String tips = null;
		String title = null;
		String content = null;
		long delayMillis = 0L;
		try {
			JSONObject jo = new JSONObject(jsonStr);
			tips = jo.getString("tips");
			title = jo.getString("title");
			content = jo.getString("content");
			delayMillis = jo.getLong("delayMillis");
			AlarmHelper.setBankruptAllowanceAlarm(Game.mActivity, tips, title,
					content, delayMillis);
		} catch (Exception e) {
		}
	}

	public void setDebugFlag() {
		// Only the exact string "1" turns debug logging on; any other value, including "true",
		// turns it off.
		boolean flag = Game.dict_get_string("debugFlag", "flag").equals("1");
		Log.setDebug(flag);
	}

	public void setMatchStartAlarm() {
		// Same contract as setBankruptAllowanceAlarm, plus an int alarmId passed through to
		// AlarmHelper; any missing or malformed field means no alarm and no error report.
		String jsonStr = HandlerManager.getHandlerManager().getParam(
				"setMatchStartAlarm");
		String tips = null;
		String title = null;
		String content = null;
		long delayMillis = 0L;
		int alarmId = 0;
		try {
			JSONObject jo = new JSONObject(jsonStr);
			tips = jo.getString("tips");
			title = jo.getString("title");
			content = jo.getString("content");
			delayMillis = jo.getLong("delayMillis");
			alarmId = jo.getInt("alarmId");
			AlarmHelper.setMatchStartAlarm(Game.mActivity, tips, title,
					content, delayMillis, alarmId);
		} catch (Exception e) {
		}
	}

	public void shareApkByBluetooth() {
		Game.getGameHandler().sendEmptyMessage(
				HandlerManager.HANDLER_SHARE_APK_BY_BLUETOOTH);
	}

	protected void showDownloadFileDialog() {
		// tips comes straight from the showDownloadFileDialog dictionary table, not from getParam,
		// and reaches the handler under the bundle key tips.
		String tips = Game
				.dict_get_string("showDownloadFileDialog", "tips");
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("tips", tips);
		message.what = HandlerManager.HANDLER_SHOW_LOAD_FILE_DIALOG;
		message.setData(bundle);
		Game.getGameHandler().sendMessage(message);
	}

	protected void showTermsOfService() {
		sendMessage("showTermsOfService",
				HandlerManager.HANDLER_SHOW_TERMS_OF_SERVICE);
	}

	protected void startCapture() {
		Message msg = new Message();
		msg.what = HandlerManager.HANDLER_START_CAPTURE;
		Game.getGameHandler().sendMessage(msg);
	}

	public void startLuaCall() {
		// The method name is not cleared here, so calling startLuaCall again before the script
		// side changes it dispatches the same method again.
		String str = Game.dict_get_string(kluaCallEvent, kluaCallEvent);

		if (str != null && !str.equals("")) {
			invokeMethod(str);
		}
	}

	public void startThirdPartyLogin() {
		LoginStrategyHandler.getInstance().startThirdPartyLogin();
	}

	public void startThirdPartySwitchAccount() {
		LoginStrategyHandler.getInstance().startThirdPartySwitchAccount();
	}

	protected void substringToLua() {
		// Expects JSON with a string lua_str and an int lua_str_len. On any failure nothing is
		// written, so the substringToLua table keeps whatever it held before.
		String str = HandlerManager.getHandlerManager().getParam(
				"substringToLua");
		String lua_str = null;
		int lua_str_len = 0;
		try {
			JSONObject jo = new JSONObject(str);
			lua_str = jo.getString("lua_str");
			lua_str_len = jo.getInt("lua_str_len");
			String result_str = spiltString(lua_str, lua_str_len);
			boolean result_flag = true;
			// The flag is 1 when no characters were cut and 0 otherwise. "abcdef" with 4 yields
			// result "abcd" and flag 0; with 6 or 10 it yields "abcdef" and flag 1.
			if (lua_str_len >= lua_str.length()) {
				result_flag = true;
			} else {
				result_flag = false;
			}

			int result_flag_int = result_flag ? 1 : 0;
			Game.dict_set_string("substringToLua", "substringToLua_result",
					result_str);
			// The int key substringToLua_result_len receives the 1 or 0 flag, not the length of
			// the result.
			Game.dict_set_int("substringToLua", "substringToLua_result_len",
					result_flag_int);

		} catch (Exception e) {
		}
	}

	public void syncUnBase64UngzipCheckJsonFormatForLua() {
		// Decodes a Base64 string, gunzips it and reports whether the result parses as JSON. Only
		// content is required. The reply goes out on the calling thread through luaCallEvent under
		// this same event name, as a map holding flag and result.
		String jsonStr = HandlerManager.getHandlerManager().getParam(
				"syncUnBase64UngzipCheckJsonFormatForLua");
		String content = null;
		String srcCharset = null;
		String outCharset = null;
		Map<String, Object> dataMap = new HashMap<String, Object>();
		boolean checkResult = false;
		String unzipData = null;
		try {
			JSONObject jo = new JSONObject(jsonStr);
			content = jo.getString("content");

			// ISO-8859-1 maps each byte to one char and back unchanged, so the binary gzip bytes
			// survive being held in a String before GZIPUtil reads them with the same charset.
			srcCharset = jo.optString("srcCharset", "ISO-8859-1");
			outCharset = jo.optString("outCharset", "utf-8");
			byte[] data = Base64.decode(content, Base64.DEFAULT);
			String temp = new String(data, srcCharset);
			unzipData = GZIPUtil.unzipString(temp, srcCharset,
					outCharset);

			try {
				// A JSON object is tried first, then a JSON array. The flag becomes 1 if either
				// parses, so a payload such as [1,2] counts as valid just like {"a":1}.
				new JSONObject(unzipData);
				checkResult = true;

			} catch (JSONException jsonException) {
				try {
					new JSONArray(unzipData);
					checkResult = true;
				} catch (JSONException jsonException1) {
					checkResult = false;
					// When the text is not JSON and the unzipped result is null or empty, result
					// falls back to the Base64-decoded text as it was before unzipping.
					if (TextUtils.isEmpty(unzipData)) {
						unzipData = temp;
					}
				}
			}
		} catch (Exception e) {
			// Any Exception, such as missing content, bad Base64 or an unknown srcCharset, replies
			// with flag 0 and the original parameter string as result, then stops.
			dataMap.put("flag", 0);
			dataMap.put("result", jsonStr);
			HandlerManager.getHandlerManager().luaCallEvent(
					"syncUnBase64UngzipCheckJsonFormatForLua",
					new JsonUtil(dataMap).toString());
			return;
		} catch (Throwable e) {
			// Every Exception is caught above, so this clause sees only Errors; it still sends the
			// flag 0 reply before rethrowing.
			dataMap.put("flag", 0);
			dataMap.put("result", jsonStr);
			HandlerManager.getHandlerManager().luaCallEvent(
					"syncUnBase64UngzipCheckJsonFormatForLua",
					new JsonUtil(dataMap).toString());
			throw e;
		}
		// On the normal path, flag reflects the JSON check and result carries the unzipped text or
		// its fallback.
		dataMap.put("flag", checkResult ? 1 : 0);
		dataMap.put("result", unzipData);
		HandlerManager.getHandlerManager().luaCallEvent(
				"syncUnBase64UngzipCheckJsonFormatForLua",
				new JsonUtil(dataMap).toString());
	}

	public void takeScreenShotAndSaveToLocal() {
		try {
			final String json = HandlerManager.getHandlerManager().getParam(
					"takeScreenShotAndSaveToLocal");
			// Captures the full screen, from (0,0) to Game.mActivity's mWidth and mHeight, as
			// ARGB_8888 on the dispatching thread. If getParam or the capture throws, the outer
			// catch swallows it and no callback is sent.
			final Bitmap bitmap = ScreenShotUtil.saveGLPixels(0, 0,
					Game.mActivity.mWidth, Game.mActivity.mHeight,
					Bitmap.Config.ARGB_8888);
			/***
			 * 添加 对象回调给lua层
			 */
			final Map<String, Object> map = new HashMap<String, Object>();
			// The flag 1 callback goes out right after capture, before the save thread starts, so
			// it reports that a bitmap was taken, not that it was stored.
			map.put("flag", 1);
			HandlerManager.getHandlerManager().luaCallEvent("takeScreenShotCallback",
					new JsonUtil(map).toString());
			// Saving to the media store runs on a new thread so the caller does not wait on the
			// insert.
			new Thread() {
				@Override
				public void run() {
					try {
						// title and desc are both required; if either is missing, the
						// JSONException is swallowed and nothing is saved.
						JSONObject jo = new JSONObject(json);
						String title = jo.getString("title");
						String description = jo.getString("desc");
						MediaStore.Images.Media.insertImage(Game.mActivity.getContentResolver(), bitmap, title, description);
					} catch (JSONException e) {
					} finally {
						// The bitmap is recycled in finally, after the insert or after a JSON
						// failure, so it is not used once this thread ends.
						if (bitmap != null) {
							bitmap.recycle();
						}
					}
				};
			}.start();

		} catch (Exception e) {
		}

	}

	protected void umengError() {
		sendMessage("umengError", HandlerManager.HANDLER_UMENG_ERROR);
	}

	protected void umengEvent() {
		sendMessage("umengEvent", HandlerManager.HANDLER_UMENG_ANALYTICS);
	}

	public void unZipFileForLua() {
		sendMessage("unZipFileForLua", HandlerManager.HANDLER_UNZIP_FILE_FOR_LUA);
	}

	public void updateAPK() {
		sendMessage("updateAPK", HandlerManager.HANDLER_UPDATE_APK);
	}

	protected void uploadDumpFile() {
		// The uploadDumpFile parameter goes directly to HandlerManager.handler as data, without a
		// Message.
		String data = HandlerManager.getHandlerManager().getParam(
				"uploadDumpFile");
		HandlerManager.getHandlerManager().handler(
				HandlerManager.HANDLER_UPLOAD_DUMP_FILE, data, "");
	}

	/***
	 * 上传反馈意见图片
	 */
	protected void uploadFeedImage() {
		// Unlike sendMessage, the bundle key here is jsonStr, not data, and no callLuaEvent is
		// set.
		String jsonStr = HandlerManager.getHandlerManager().getParam(
				"uploadFeedImage");
		Message message = new Message();
		Bundle b = new Bundle();
		b.putString("jsonStr", jsonStr);
		message.what = HandlerManager.HANDLER_UPLOAD_IMAGE_RROM_GALLERY;
		message.setData(b);
		Game.getGameHandler().sendMessage(message);
	}
	
	/** 检查微信是否支持分享到朋友圈 */
	public void weixinCheckSupportSendToFriendsCirCleForLua() {
		GodSDKWechatHelper.isSupportSendToFriendsCirCleForLua();

	}

	public void weixinSendText() {
		// The parameter is read now and captured; the send runs later on the game handler's
		// thread.
		final String jsonStrForWechat = HandlerManager.getHandlerManager().getParam(
				"weixinSendText");
		Game.getGameHandler().post(new Runnable() {
			@Override
			public void run() {
				GodSDKWechatHelper.sendTextForLua(jsonStrForWechat);
			}
		});

	}

	public void weixinSendWebPage() {
		final String jsonStrForWechat = HandlerManager.getHandlerManager().getParam(
				"weixinSendWebPage");
		Game.getGameHandler().post(new Runnable() {
			@Override
			public void run() {
				GodSDKWechatHelper.sendWebPageForLua(jsonStrForWechat);
			}
		});

	}

	public void weixinTakeScreenShotAndSendImage() {
		// getParam sits outside the try, so a failure there propagates, while failures in capture
		// or posting are swallowed without a callback.
		final String jsonStrForWechat = HandlerManager.getHandlerManager().getParam(
				"weixinTakeScreenShotAndSendImage");
		try {
			// ARGB_8888 capture, as in takeScreenShotAndSaveToLocal. The bitmap is handed to the
			// helper inside the Runnable and is not recycled in this method.
			final Bitmap bitmapForWechat = ScreenShotUtil.saveGLPixels(0, 0, Game.mActivity.mWidth,
					Game.mActivity.mHeight, Bitmap.Config.ARGB_8888);
			/***
			 * 添加 对象回调给lua层
			 */
			final Map<String, Object> map = new HashMap<String, Object>();
			map.put("flag", 1);
			// As in the save case, the flag 1 callback comes before the send and confirms only the
			// capture.
			HandlerManager.getHandlerManager().luaCallEvent("takeScreenShotCallback",
					new JsonUtil(map).toString());
			Game.getGameHandler().post(new Runnable() {
				@Override
				public void run() {
					GodSDKWechatHelper.takeScreenShotAndSendImageForLua(
							jsonStrForWechat, bitmapForWechat);
				}
			});

		} catch (Exception e) {
		}

	}

	public void weixinTakeScreenShotAndSendWebPage() {
		try {
			final String jsonStrForWechat = HandlerManager.getHandlerManager().getParam(
					"weixinTakeScreenShotAndSendWebPage");
			// RGB_565 stores 2 bytes per pixel with no alpha, half of ARGB_8888: a 1280 by 720
			// screen takes 1,843,200 bytes instead of 3,686,400.
			final Bitmap bitmapWechatForWebPage = ScreenShotUtil.saveGLPixels(0, 0,
					Game.mActivity.mWidth, Game.mActivity.mHeight,
					Bitmap.Config.RGB_565);
			/***
			 * 添加 对象回调给lua层
			 */
			final Map<String, Object> map = new HashMap<String, Object>();
			map.put("flag", 1);
			HandlerManager.getHandlerManager().luaCallEvent("takeScreenShotCallback",
					new JsonUtil(map).toString());
			Game.getGameHandler().post(new Runnable() {
				@Override
				public void run() {
					GodSDKWechatHelper.takeScreenShotAndSendWebPageForLua(
							jsonStrForWechat, bitmapWechatForWebPage);
				}
			});

		} catch (Exception e) {
		}

	}
	
	public void bbGetAddress(){
		// Replies on the calling thread through luaCallEvent with a map holding address,
		// serialized by JsonUtil.
		String address = BluetoothManager.getInstance().getAddress();
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("address", address);		
		HandlerManager.getHandlerManager().luaCallEvent("bbGetAddress", new JsonUtil(map).toString());
	}
	
	public void bbGetBoundedDevices(){
		BluetoothManager.getInstance().syncGetBoundedDevicesForLua();
	}
	
	public void bbGetName(){
		String name = BluetoothManager.getInstance().getName();
	 
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("name", name);		
		HandlerManager.getHandlerManager().luaCallEvent("bbGetName", new JsonUtil(map).toString());
	}

	public void bbIsBluetoothEnable(){
	 
		// Boolean results go back as 1 or 0 under flag, the same shape
		// bbIsHardWareSupportBluetooth uses under its own event name.
		boolean bluetoothEnable = BluetoothManager.getInstance().isBluetoothEnable();
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("flag", bluetoothEnable ? 1:0);		
		HandlerManager.getHandlerManager().luaCallEvent("bbIsBluetoothEnable", new JsonUtil(map).toString());
	}

	public void bbIsHardWareSupportBluetooth(){
		boolean bluetooth = BluetoothManager.getInstance().isHardwareSupportBluetooth();
 
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("flag", bluetooth ? 1:0);		
		HandlerManager.getHandlerManager().luaCallEvent("bbIsHardWareSupportBluetooth", new JsonUtil(map).toString());
	}
	
	public void bbRelease(){
		// Works on the class rather than an instance; every later bb call gets its manager through
		// getInstance again.
		BluetoothManager.releaseInstance();
	}
	
	public void bbRequestDiscoverable(){
		// The enable, discoverable, discovery and shutdown requests are posted to the game handler
		// rather than run on the dispatching thread.
		Game.getGameHandler().post(new Runnable() {
			@Override
			public void run() {
				BluetoothManager.getInstance().requestDiscoverableBluetooth();
			}
		});
	}
	
	public void bbRequestEnableBluetooth(){
		Game.getGameHandler().post(new Runnable() {
			@Override
			public void run() {
				BluetoothManager.getInstance().requestEnableBluetooth();
			}
		});
	}
	
	public void bbSetName(){
		// Needs a JSON object with a string name; on a parse failure or a missing name it returns
		// without renaming or replying.
		String jsonStr = HandlerManager.getHandlerManager().getParam("bbSetName");
		try {
			JSONObject jo = new JSONObject(jsonStr);
			String name = jo.getString("name");
			BluetoothManager.getInstance().setName(name);
		} catch (JSONException e) {
			return;
		}
		
	}
	
	public void bbShutdownBluetooth(){
		Game.getGameHandler().post(new Runnable() {
			@Override
			public void run() {
				BluetoothManager.getInstance().shutdownBluetooth();
			}
		});
	}
	
	public void bbStartListening(){
		String jsonStr = HandlerManager.getHandlerManager().getParam("bbStartListening");
		// The raw parameter string goes to the manager unchanged, as it does for the other ForLua
		// start and stop calls.
		BluetoothManager.getInstance().startListeningForLua(jsonStr);
	}
	
	public void bbStopConnection(){
		String jsonStr = HandlerManager.getHandlerManager().getParam("bbStopConnection");
		BluetoothManager.getInstance().stopOneConnectionForLua(jsonStr);	
	}
	
	public void bbStopListening(){
		BluetoothManager.getInstance().stopListening(); 
	}
	
	public void bbWriteBytes(){
		// Device address and payload come from the bb_table dictionary, not from getParam, and go
		// to writeBytesForLua as read.
		String deviceAddress = Game.dict_get_string("bb_table", "bb_key_deviceAddress");
		String writeData = Game.dict_get_string("bb_table", "bb_key_writeData");
		BluetoothManager.getInstance().writeBytesForLua(deviceAddress, writeData);
	}
	
	public void bbstartBluetoothDiscovery(){
		Game.getGameHandler().post(new Runnable() {
			@Override
			public void run() {
				BluetoothManager.getInstance().startBluetoothDiscovery();
			}
		});
	}
	
	public void bbstartConnecting(){
		String jsonStr = HandlerManager.getHandlerManager().getParam("bbstartConnecting");
		BluetoothManager.getInstance().startConnectingForLua(jsonStr);
	}
	
	public void wbGetAddress(){
		// Same address reply shape as bbGetAddress, under the wbGetAddress event.
		String address = WifiBattleManager.getInstance().getAddress();
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("address", address);
		HandlerManager.getHandlerManager().luaCallEvent("wbGetAddress", new JsonUtil(map).toString());
	}
	
	public void wbIsWifiConnected(){
		boolean wifiConnected = WifiBattleManager.getInstance().isWifiConnected();
		Map<String,Object> map = new HashMap<String,Object>();
		// The 1 or 0 result uses the key isConnected, not flag as the Bluetooth checks do.
		map.put("isConnected", wifiConnected ? 1:0);
		HandlerManager.getHandlerManager().luaCallEvent("wbIsWifiConnected", new JsonUtil(map).toString());
	}
	
	public void wbOpenWifiSetting(){
		// Opening the settings screen is posted to the game handler.
		Game.getGameHandler().post(new Runnable() {
			@Override
			public void run() {
				WifiBattleManager.getInstance().openWifiSettingActivity();
			}
		});
	}
	
	public void wbRelease(){
		WifiBattleManager.releaseInstance();
	}
	
	public void wbSendBroadcast(){
		String broadcast = Game.dict_get_string("wb_table", "wb_key_broadcast");
		// -1 marks a missing port. The broadcast is sent only when the text is non-empty and a
		// port was set, so port 0 still passes; otherwise nothing happens and nothing is reported.
		int port = Game.dict_get_int("wb_table", "wb_key_port", -1);
		if (!TextUtils.isEmpty(broadcast) && port != -1) {
			WifiBattleManager.getInstance().sendBroadcast(broadcast, port);
		}
	}
	
	public void wbStartBroadcastListening(){
		String jsonStr = HandlerManager.getHandlerManager().getParam("wbStartBroadcastListening");
		WifiBattleManager.getInstance().startBroadcastListeningForLua(jsonStr);
	}
	
	public void wbStartListening(){
		String jsonStr = HandlerManager.getHandlerManager().getParam("wbStartListening");
		WifiBattleManager.getInstance().startListeningForLua(jsonStr);
	}
	
	public void wbStopBroadcastListening(){
		WifiBattleManager.getInstance().stopBroadcastListening();
	}
	
	public void wbStopConnection(){
		String jsonStr = HandlerManager.getHandlerManager().getParam("wbStopConnection");
		WifiBattleManager.getInstance().stopOneConnectedForLua(jsonStr);
	}
	
	public void wbStopListening(){
		WifiBattleManager.getInstance().stopListening();
	}
	
	public void wbWriteBytes(){
		// Both ip and writeData must be non-empty, or the write is skipped silently.
		String ip = Game.dict_get_string("wb_table", "wb_key_ip");
		String writeData = Game.dict_get_string("wb_table", "wb_key_writeData");
		if (!TextUtils.isEmpty(ip) && !TextUtils.isEmpty(writeData)) {
			WifiBattleManager.getInstance().writeBytes(ip, writeData);
		}
	}
	
	public void wbstartConnecting(){
		String jsonStr = HandlerManager.getHandlerManager().getParam("wbstartConnecting");
		WifiBattleManager.getInstance().startConnectingForLua(jsonStr);
	}
	
	public void callActJSRenderMethodByLua(){
		// Both activity-page JS calls use the two-argument sendMessage, so their handlers get both
		// the event name and data.
		sendMessage("callActJSRenderMethodByLua", HandlerManager.HANDLER_CALL_ACT_JS_RENDER_METHOD); 	
	}
	
	public void callActJSSvrTimeout(){
		sendMessage("callActJSSvrTimeout", HandlerManager.HANDLER_CALL_ACT_JS_TIMEOUT_METHOD); 
	}
	
	protected void changeBrightness() {
		sendMessage("changeBrightness", HandlerManager.HANDLER_CHANGE_BRIGHTNESS);
	}

	protected void checkJsonValid() {
		// The input comes from jsonValid/json_data, and the validator's int result replaces
		// jsonValid/valid, written through AppActivity.
		String data = Game.dict_get_string("jsonValid", "json_data");
		AppActivity.dict_set_int("jsonValid", "valid",
				JsonValidator.instance().validate(data));
	}

	protected void checkUrlEncode() {
		// content starts empty, so any failure, including a null input, writes an empty string
		// back.
		String content = "";
		String s = Game.dict_get_string("checkUrlEncode", "content");
		try {
			// UTF-8 form encoding turns spaces into plus signs: "a b&c" becomes "a+b%26c".
			content = URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The output goes to the same checkUrlEncode/content key it was read from, replacing the
		// input.
		AppActivity.dict_set_string("checkUrlEncode", "content", content);
	}
	
	private void callZFBSigned() {
		// Logs through the GodSDK debugger, then runs ALiWuMiUtil.load on the game handler's
		// thread with the captured parameter.
		GodSDK.getInstance().getDebugger().i("callZFBSigned call");
		final String data = HandlerManager.getHandlerManager().getParam(
				"callZFBSigned");
		Game.getGameHandler().post(new Runnable() {
			@Override
			public void run() {
				ALiWuMiUtil.load(Game.mActivity, data);
			}
		});
	}
	
	private void callSpecialMethod(){
		// Params come from the lanveria_godsdk dictionary table and are read before posting.
		final String  params = Game.dict_get_string("lanveria_godsdk",
				"special_method");
		Game.getGameHandler().post(new Runnable() {
			@Override
			public void run() {
				GodSDKHelper.getInstance().callSpecialMethod(params);
			}
		});
	}

	private void isGodSDKSupportSwitchAccount() {
		// The raw parameter string is passed to the helper unchanged, on the calling thread.
		String cbmethod = HandlerManager.getHandlerManager().getParam("isGodSDKSupportSwitchAccount");
		GodSDKHelper.getInstance().isSupportSwitchAccountForLua(cbmethod);
	}
	
	private void isZFBAppSupportPaymentForLua() {
		// Checks for a fixed package name and replies synchronously with flag 1 if it is installed
		// and 0 if not.
		int flag = ALiWuMiUtil.haveInstallApp(Game.mActivity, "com.eg.android.AlipayGphone") ? 1 : 0;	
		Map map = new HashMap<>();
		map.put("flag", flag);
		HandlerManager.getHandlerManager().luaCallEvent("isZFBAppSupportPaymentForLua", new JsonUtil(map).toString());
	}
	
	/**
	 * Shared instance, created lazily by getInstance.
	 */
	private static LuaCallManager luaCallManager;

	public static LuaCallManager getInstance() {
		// Creates the instance on the first call; there is no locking around the null check.
		if (luaCallManager == null) {
			luaCallManager = new LuaCallManager();
		}
		return luaCallManager;
	}
	
	/**
	 * 音频播放控制
	 */
	public static void AudioPlayer(){
		// Picks the player action from event_mediaPlayer/funcSuffix; setAudioVolume maps to
		// setVolume, and an unrecognised suffix does nothing. No arguments are passed from here to
		// the player methods.
		AppMediaPlayer mp = AppMediaPlayer.getInstance();
		String funcSuffix = Game.dict_get_string("event_mediaPlayer", "funcSuffix");
		if(funcSuffix.equals("play")){
			mp.play();
		} else if(funcSuffix.equals("preload")){
			mp.preload();
		} else if(funcSuffix.equals("stop")){
			mp.stop();	
		} else if(funcSuffix.equals("pause")){
			mp.pause();
		} else if(funcSuffix.equals("resume")){
			mp.resume();
		} else if(funcSuffix.equals("setAudioVolume")){
			mp.setVolume();
		}
	}
	
	private void requestGodSDKPay() {
		// Both pay values are read from lanveria_godsdk before posting; the helper takes pmode
		// first, then payParams.
		final String  payParams = Game.dict_get_string("lanveria_godsdk",
				"pay_params");
		final String  pmode = Game.dict_get_string("lanveria_godsdk",
				"pay_pmode");
		Game.getGameHandler().post(new Runnable() {
			@Override
			public void run() {
				GodSDKHelper.getInstance().requestGodSDKPay(pmode, payParams);
			}
		});
	}
	
	private void requestGodSDKQuit() {
		// The quit and ad requests carry no parameters and only post the helper call to the game
		// handler.
		Game.getGameHandler().post(new Runnable() {
			@Override
			public void run() {
				GodSDKHelper.getInstance().requestGodSDKQuit();
			}
		});
	}
	
	private void requestGodSdkADS() {
		Game.getGameHandler().post(new Runnable() {
			@Override
			public void run() {
				GodSDKHelper.getInstance().requestGodSDKADS();
			}
		});
	
	}

	
}
