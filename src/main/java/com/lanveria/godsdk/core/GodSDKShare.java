/*
 * Routes share requests to share plugins keyed by channel name. For a known channel, the plugin
 * answers the ShareListener itself. An unknown channel gets an onError with main status -1, sent
 * through the main-thread helper; it is dropped if no listener is set when that runs.
 * callSpecialMethod reaches plugin-specific methods through SpecialMethods reflection.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;

import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.ShareListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.protocol.SharePluginProtocol;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sharing through the share plugins, keyed by channel.
 */
public class GodSDKShare {
	private static GodSDKShare instance;

	private final GodSDK.Debugger mDebugger = new GodSDK.Debugger("GodSDKShare");
	private final Map<String, SharePluginProtocol> mPlugins = new LinkedHashMap<String, SharePluginProtocol>();
	private ShareListener mShareListener;

	private GodSDKShare() {
	}

	public static synchronized GodSDKShare getInstance() {
		if (instance == null) {
			instance = new GodSDKShare();
		}
		return instance;
	}

	void addPlugin(SharePluginProtocol plugin) {
		// A later plugin with the same channel replaces the earlier one.
		mPlugins.put(plugin.getShareChannel(), plugin);
	}

	public void setShareListener(ShareListener listener) {
		mShareListener = listener;
	}

	/**
	 * An unknown channel answers onError at once.
	 */
	public void share(Activity activity, String json, final String channel) {
		mDebugger.i("share on " + channel + ": " + json);
		SharePluginProtocol plugin = mPlugins.get(channel);
		if (plugin != null) {
			plugin.share(activity, json, mShareListener);
			return;
		}
		GodSDK.runOnMainThread(new Runnable() {
			public void run() {
				if (mShareListener != null) {
					CallbackStatus status = CallbackStatus.obtain();
					status.setMainStatus(-1);
					status.setMsg("share channel not supported: " + channel);
					// The error names the action share and carries code -1, the same value as the
					// main status.
					mShareListener.onError(status, "share", -1);
				}
			}
		});
	}

	public Object callSpecialMethod(String channel, String method, Map<String, Object> params,
			SpecialMethodListener listener) {
		// An unknown channel gives a null plugin, which leads to onCallFailed and a null return.
		return SpecialMethods.call(mPlugins.get(channel), method, params, listener);
	}
}
