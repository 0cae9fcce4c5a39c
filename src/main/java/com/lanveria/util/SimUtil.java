/*
 * Reads SIM and network identifiers through the system services of Game.mActivity and classifies
 * the SIM by the prefix of its subscriber ID. The string getters return "" instead of null when
 * the service gives no value. getSimType chains the three isChina* checks, and each of those reads
 * the subscriber ID again through getSimOperator and getTelephonyManager.
 */
package com.lanveria.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.lanveria.engineddz.Game;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 
 *SIM卡相关类，包括IMSI,ICCID等获取
 */
public class SimUtil {

	public static String LOG_TAG = "SimUtil";

	// SIM卡类型
	public static final int SIM_TYPE_CHINA_MOBILE = 1;
	public static final int SIM_TYPE_CHINA_UNICOM = 2;
	public static final int SIM_TYPE_CHINA_TELECOM = 3;
	public static final int SIM_TYPE_NONE = -1;

	/**
	 * 是否有SIM卡
	 * 
	 * <p>
	 * 
	 * @return true：有SIM卡 false:无SIM卡
	 */
	public static boolean isCanUseSim() {
		// Any exception is reported as no usable SIM. Only SIM_STATE_READY counts, so absent,
		// locked or not-ready cards all give false.
		try {
			TelephonyManager mgr = (TelephonyManager) Game.mActivity
					.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
			return TelephonyManager.SIM_STATE_READY == mgr.getSimState();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 获取移动设备标识码
	 * 
	 * <p>
	 * 
	 * @return 移动设备标识码
	 */
	public static String getDeviceId() {
		// 获得ID
		TelephonyManager mgr = (TelephonyManager) Game.mActivity
				.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// Falls back from the telephony device ID to the Wi-Fi MAC address, then to "", so the
		// result is never null.
		String id = null;
		if (mgr != null) {
			id = mgr.getDeviceId();
		}
		// 如果TelephonyManager取到的id为空，则需要获取wifi的macAddress
		if (id == null) {
			WifiManager wifimgr = (WifiManager) Game.mActivity
					.getApplication().getSystemService(Context.WIFI_SERVICE);
			if (wifimgr != null) {
				WifiInfo info = wifimgr.getConnectionInfo();
				if (info != null) {
					id = info.getMacAddress();
				}
			}
		}
		if (id == null) {
			id = "";
		}
		return id;
	}

	/**
	 * 获取ICCID号
	 * 
	 * <p>
	 * 
	 * @return ICCID号
	 */
	public static String getIccid() {
		// 获得ID
		TelephonyManager mgr = (TelephonyManager) Game.mActivity
				.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// Unlike getDeviceId, this getter and the ones below call mgr without a null check.
		String id = mgr.getSimSerialNumber();
		if (id == null) {
			id = "";
		}
		return id;
	}

	/**
	 * 获取IMEI号
	 * 
	 * <p>
	 * 
	 * @return IMEI号
	 */
	public static String getImei() {
		TelephonyManager mgr = (TelephonyManager) Game.mActivity
				.getApplication().getSystemService(Context.TELEPHONY_SERVICE);

		String id = mgr.getDeviceId();
		if (id == null) {
			id = "";
		}
		return id;
	}

	/**
	 * 获取IMSI号
	 * 
	 * <p>
	 * 
	 * @return IMSI号
	 */
	public static String getImsi() {
		TelephonyManager mgr = (TelephonyManager) Game.mActivity
				.getApplication().getSystemService(Context.TELEPHONY_SERVICE);

		String id = mgr.getSubscriberId();
		if (id == null) {
			id = "";
		}
		return id;
	}

	/**
	 * 获取本地IP地址
	 * 
	 * <p>
	 * 
	 * @return IP地址
	 */
	public static String getLocalIpAddress() {
		// Every interface and address is walked, and each non-loopback address overwrites ip, so
		// the last one found wins; it may be IPv4 or IPv6. With none found, or on SocketException,
		// the result is "".
		String ip = "";
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						ip = inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ex) {
		}
		return ip;
	}

	/**
	 * 获取本地Mac地址
	 * 
	 * <p>
	 * 
	 * @return Mac地址
	 */
	public static String getLocalMacAddress() {
		// Uses the activity's own context here, not the application context that the other getters
		// use.
		WifiManager wifi = (WifiManager) Game.mActivity
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		String id = info.getMacAddress();
		if (id == null) {
			id = "";
		}
		return id;
	}

	/**
	 * 获取手机号码
	 */
	 public static String getPhoneNumbers() {
	 TelephonyManager phoneMgr =
	 (TelephonyManager)Game.mActivity.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
	 String id = phoneMgr.getLine1Number();
	 if (id == null){
		 id = "";
	 }
	 return id;
	 }
	/**
	 * 获取SIM卡运营商
	 * 
	 * <p>
	 * 
	 * @return IMSI号
	 */
	public static String getSimOperator() {
		// Returns the raw subscriber ID, which may be null; the isChina* checks test for null
		// before matching prefixes.
		return getTelephonyManager().getSubscriberId();
	}

	public static int getSimType() {
		// Checks run in the order mobile, unicom, telecom and stop at the first match. A null ID
		// or any other prefix leaves SIM_TYPE_NONE (-1).
		int simType = SIM_TYPE_NONE;

		if (isChinaMobile()) {
			simType = SIM_TYPE_CHINA_MOBILE;
		} else if (isChinaUnicom()) {
			simType = SIM_TYPE_CHINA_UNICOM;
		} else if (isChinaTelecom()) {
			simType = SIM_TYPE_CHINA_TELECOM;
		}

		return simType;
	}

	public static TelephonyManager getTelephonyManager() {
		return (TelephonyManager)Game.mActivity.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
	}

	// ----------------------------------------------------
	// isChinaMobile
	// ----------------------------------------------------
	/**
	 * 是否是中国移动SIM卡
	 * 
	 * <p>
	 * 
	 * @return
	 */
	public static boolean isChinaMobile() {
		// Three prefixes count as a match here, while isChinaTelecom and isChinaUnicom each test
		// one.
		String imsi = getSimOperator();
		if (imsi != null) {
			if (imsi.startsWith("46000") || imsi.startsWith("46002")
					|| imsi.startsWith("46007")) {
				return true;
			}
			return false;
		}
		return false;
	}

	// ----------------------------------------------------
	// isChinaTelecom
	// ----------------------------------------------------
	/**
	 * 是否是中国电信SIM卡
	 * 
	 * <p>
	 * 
	 * @return
	 */
	public static boolean isChinaTelecom() {
		String imsi = getSimOperator();
		if (imsi == null) {
			return false;
		}
		return imsi.startsWith("46003");
	}

	// ----------------------------------------------------
	// isChinaUnicom
	// ----------------------------------------------------
	/**
	 * 是否是中国联通SIM卡
	 * 
	 * <p>
	 * 
	 * @return
	 */
	public static boolean isChinaUnicom() {
		String imsi = getSimOperator();
		if (imsi == null) {
			return false;
		}
		return imsi.startsWith("46001");
	}
}
