/*
 * Turns on push in every registered push plugin, in registration order, handing each one the app's
 * single PushListener. The listener is read at the moment turnOnPush runs, so it has to be set
 * before that call to reach the plugins.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;

import com.lanveria.godsdk.callback.PushListener;
import com.lanveria.godsdk.protocol.PushPluginProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Push through the push plugins.
 */
public class GodSDKPush {
	private static GodSDKPush instance;

	private final GodSDK.Debugger mDebugger = new GodSDK.Debugger("GodSDKPush");
	private final List<PushPluginProtocol> mPlugins = new ArrayList<PushPluginProtocol>();
	private PushListener mPushListener;

	private GodSDKPush() {
	}

	public static synchronized GodSDKPush getInstance() {
		if (instance == null) {
			instance = new GodSDKPush();
		}
		return instance;
	}

	void addPlugin(PushPluginProtocol plugin) {
		mPlugins.add(plugin);
	}

	public void setPushListener(PushListener listener) {
		mPushListener = listener;
	}

	public void setDebugMode(boolean debug) {
		mDebugger.setEnabled(debug);
	}

	public void turnOnPush(Activity activity) {
		// Logs the plugin count, so a call that reaches no plugin is visible in the log.
		mDebugger.i("turnOnPush, plugins: " + mPlugins.size());
		for (PushPluginProtocol plugin : mPlugins) {
			plugin.turnOnPush(activity, mPushListener);
		}
	}
}
