/*
 * Forwards each host activity lifecycle callback to the lifecycle listeners of all plugins GodSDK
 * has loaded, in load order. Each static method is meant to be called from the activity's matching
 * callback. Every call collects the listeners afresh, then calls them one after another on the
 * caller's thread.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.Intent;

import com.lanveria.godsdk.callback.ActivityLifeCycleListener;
import com.lanveria.godsdk.protocol.SDKPluginProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the host activity's lifecycle to every plugin's ActivityLifeCycleListener.
 */
public class ActivityAgent {

	/**
	 * Built anew on each call from GodSDK's plugin list, so plugins loaded by a later initSDK are
	 * reached too. Plugins that return no listener are skipped, and with no plugins every forward
	 * does nothing.
	 */
	private static List<ActivityLifeCycleListener> listeners() {
		List<ActivityLifeCycleListener> listeners = new ArrayList<ActivityLifeCycleListener>();
		for (SDKPluginProtocol plugin : GodSDK.getInstance().getPlugins()) {
			ActivityLifeCycleListener listener = plugin.getActivityLifeCycleListener();
			if (listener != null) {
				listeners.add(listener);
			}
		}
		return listeners;
	}

	public static void onCreate(Activity activity) {
		for (ActivityLifeCycleListener l : listeners()) {
			l.onCreate(activity);
		}
	}

	public static void onStart(Activity activity) {
		for (ActivityLifeCycleListener l : listeners()) {
			l.onStart(activity);
		}
	}

	public static void onRestart(Activity activity) {
		for (ActivityLifeCycleListener l : listeners()) {
			l.onRestart(activity);
		}
	}

	public static void onResume(Activity activity) {
		for (ActivityLifeCycleListener l : listeners()) {
			l.onResume(activity);
		}
	}

	public static void onPause(Activity activity) {
		for (ActivityLifeCycleListener l : listeners()) {
			l.onPause(activity);
		}
	}

	public static void onStop(Activity activity) {
		for (ActivityLifeCycleListener l : listeners()) {
			l.onStop(activity);
		}
	}

	public static void onDestroy(Activity activity) {
		for (ActivityLifeCycleListener l : listeners()) {
			l.onDestroy(activity);
		}
	}

	public static void onNewIntent(Activity activity, Intent intent) {
		for (ActivityLifeCycleListener l : listeners()) {
			l.onNewIntent(activity, intent);
		}
	}

	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Every listener sees every result, including results meant for other plugins.
		for (ActivityLifeCycleListener l : listeners()) {
			l.onActivityResult(activity, requestCode, resultCode, data);
		}
	}
}
