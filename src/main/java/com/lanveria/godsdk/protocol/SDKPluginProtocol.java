/*
 * Lifecycle contract for a plugin's root object: init with the settings' parameters and a
 * listener, an optional quit step, and release. The other protocols in this package describe the
 * parts it hands out by PluginType.
 */
package com.lanveria.godsdk.protocol;

import android.app.Activity;

import com.lanveria.godsdk.callback.ActivityLifeCycleListener;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.core.PluginType;

import java.util.Map;

/**
 * A GodSDK plugin: the class named in the settings file, created through its public no-arg
 * constructor. GodSDK asks it for its parts with getPluginByType; the SDK part is the plugin
 * itself.
 */
public interface SDKPluginProtocol {
	/**
	 * May be null when the plugin does not follow the activity.
	 */
	ActivityLifeCycleListener getActivityLifeCycleListener();

	/**
	 * The plugin's part of that type (an IAPPluginProtocol for IAP, an AccountPluginProtocol for
	 * ACCOUNT, ...), or null when it has none.
	 */
	Object getPluginByType(PluginType type) throws Exception;

	/**
	 * Answers through the listener; false when the plugin could not start its init.
	 */
	boolean initSDK(Activity activity, Map<String, String> parameters, SDKListener initListener);

	/**
	 * Tells whether this plugin has its own quit step to run through quit.
	 */
	boolean isQuitRequired();

	/**
	 * Runs the plugin's quit step and answers onQuitSuccess or onQuitCancel.
	 */
	void quit(Activity activity, SDKListener quitListener);

	void release(Activity activity);
}
