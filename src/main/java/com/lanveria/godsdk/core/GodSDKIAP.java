/*
 * Routes payment requests to IAP plugins keyed by pmode, in registration order. The app sets one
 * IAPListener, which is handed to the plugin's pay. For an unknown pmode, a failure is sent to
 * that listener through the main-thread helper instead. isSupportMethod and callSpecialMethod look
 * up extra plugin methods by reflection through SpecialMethods.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;

import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.IAPListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.protocol.IAPPluginProtocol;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Pay through the IAP plugins, keyed by pmode.
 */
public class GodSDKIAP {
	private static GodSDKIAP instance;

	private final GodSDK.Debugger mDebugger = new GodSDK.Debugger("GodSDKIAP");
	private final Map<String, IAPPluginProtocol> mPlugins = new LinkedHashMap<String, IAPPluginProtocol>();
	private IAPListener mIAPListener;

	private GodSDKIAP() {
	}

	public static synchronized GodSDKIAP getInstance() {
		if (instance == null) {
			instance = new GodSDKIAP();
		}
		return instance;
	}

	void addPlugin(IAPPluginProtocol plugin) {
		// Keyed by getPmode(), so a second plugin with the same pmode replaces the first.
		mPlugins.put(plugin.getPmode(), plugin);
	}

	public void setIAPListener(IAPListener listener) {
		mIAPListener = listener;
	}

	public void setDebugMode(boolean debug) {
		mDebugger.setEnabled(debug);
	}

	/**
	 * A copy: the caller may remove pmodes from it.
	 */
	public Set<String> getSupportingPmodes() {
		return new LinkedHashSet<String>(mPlugins.keySet());
	}

	/**
	 * Pays through the plugin of that pmode, which answers the IAP listener. An unknown pmode
	 * fails at once with 20100/20103.
	 */
	public void requestPay(Activity activity, final String pmode, String params) {
		mDebugger.i("requestPay pmode: " + pmode + ", params: " + params);
		IAPPluginProtocol plugin = mPlugins.get(pmode);
		if (plugin != null) {
			// For a known pmode, the plugin owns the whole answer: its thread, its status codes
			// and its timing.
			plugin.pay(activity, params, mIAPListener);
			return;
		}
		// The listener is read when the runnable runs, not when requestPay is called. If none is
		// set by then, the failure is dropped.
		GodSDK.runOnMainThread(new Runnable() {
			public void run() {
				if (mIAPListener != null) {
					CallbackStatus status = CallbackStatus.obtain();
					status.setMainStatus(20100);
					status.setSubStatus(20103);
					status.setMsg("pmode not supported: " + pmode);
					mIAPListener.onPayFailed(status, pmode);
				}
			}
		});
	}

	public boolean isSupportMethod(String pmode, String method) {
		// An unknown pmode gives a null plugin, which find treats as having no methods.
		return SpecialMethods.find(mPlugins.get(pmode), method) != null;
	}

	public Object callSpecialMethod(String pmode, String method, Map params, SpecialMethodListener listener) {
		// An unknown pmode or method makes the listener hear onCallFailed, and null is returned.
		return SpecialMethods.call(mPlugins.get(pmode), method, params, listener);
	}
}
