/*
 * Network helpers. Connectivity comes from ConnectivityManager. Proxy host and port come from the
 * http.proxyHost and http.proxyPort system properties.
 */
package com.lanveria.made;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

/**
 * 网络与接入点（APN）代理信息。
 */
public class APNUtil {

	/** 当前活动网络是否已连接 */
	public static boolean isActiveNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager or no active network counts as not connected.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** 是否有任何一个网络已连接 */
	@SuppressWarnings("deprecation")
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		// getAllNetworkInfo is deprecated, hence the annotation; the first connected entry answers
		// true.
		NetworkInfo[] infos = cm.getAllNetworkInfo();
		if (infos != null) {
			for (NetworkInfo info : infos) {
				if (info != null && info.isConnected()) {
					return true;
				}
			}
		}
		return false;
	}

	/** 当前接入点是否设置了代理 */
	public static boolean hasProxy(Context context) {
		// Needs both a non-empty host and a positive port. Example: a host is set but the port
		// property is missing, so the port reads as -1 and the result is false.
		return !TextUtils.isEmpty(getApnProxy(context)) && getApnPortInt(context) > 0;
	}

	/** 代理地址，没有代理时为 null */
	public static String getApnProxy(Context context) {
		return System.getProperty("http.proxyHost");
	}

	/** 代理端口，没有代理时为 -1 */
	public static int getApnPortInt(Context context) {
		try {
			// A missing property makes parseInt throw, as does a non-numeric one; both give -1.
			return Integer.parseInt(System.getProperty("http.proxyPort"));
		} catch (Exception e) {
			return -1;
		}
	}
}
