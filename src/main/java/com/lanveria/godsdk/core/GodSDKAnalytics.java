/*
 * Fans out every analytics call to all registered analytics plugins in registration order, with no
 * routing by key. The only state is the plugin list and a debug logger. Only onEvent and
 * reportError log anything.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.Context;

import com.lanveria.godsdk.protocol.AnalyticsPluginProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands every analytics call to each analytics plugin.
 */
public class GodSDKAnalytics {
	private static GodSDKAnalytics instance;

	private final GodSDK.Debugger mDebugger = new GodSDK.Debugger("GodSDKAnalytics");
	/**
	 * A plain list, not keyed, so adding the same plugin twice makes it receive every call twice.
	 */
	private final List<AnalyticsPluginProtocol> mPlugins = new ArrayList<AnalyticsPluginProtocol>();

	private GodSDKAnalytics() {
	}

	public static synchronized GodSDKAnalytics getInstance() {
		if (instance == null) {
			instance = new GodSDKAnalytics();
		}
		return instance;
	}

	void addPlugin(AnalyticsPluginProtocol plugin) {
		mPlugins.add(plugin);
	}

	public void setDebugMode(boolean debug) {
		mDebugger.setEnabled(debug);
	}

	public void setSessionContinueMillis(long millis) {
		// An exception thrown by one plugin ends the loop, so the plugins after it miss that call;
		// the same holds for every loop below.
		for (AnalyticsPluginProtocol plugin : mPlugins) {
			plugin.setSessionContinueMillis(millis);
		}
	}

	public void setCatchUncaughtExceptions(Context context, boolean enabled) {
		for (AnalyticsPluginProtocol plugin : mPlugins) {
			plugin.setCatchUncaughtExceptions(context, enabled);
		}
	}

	public void onEvent(Context context, String eventId) {
		mDebugger.i("onEvent: " + eventId);
		for (AnalyticsPluginProtocol plugin : mPlugins) {
			plugin.onEvent(context, eventId);
		}
	}

	public void reportError(Context context, String errorId, String errorText) {
		// Only the error id is logged; errorText goes to the plugins but not to the log.
		mDebugger.i("reportError: " + errorId);
		for (AnalyticsPluginProtocol plugin : mPlugins) {
			plugin.reportError(context, errorId, errorText);
		}
	}

	public void onResumeSession(Activity activity) {
		for (AnalyticsPluginProtocol plugin : mPlugins) {
			plugin.onResumeSession(activity);
		}
	}

	public void onPauseSession(Activity activity) {
		for (AnalyticsPluginProtocol plugin : mPlugins) {
			plugin.onPauseSession(activity);
		}
	}

	public void onKillProcess(Context context) {
		for (AnalyticsPluginProtocol plugin : mPlugins) {
			plugin.onKillProcess(context);
		}
	}
}
