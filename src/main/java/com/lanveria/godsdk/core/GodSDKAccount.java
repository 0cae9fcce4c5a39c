/*
 * Routes account requests to the account plugin registered under the requested login tag, and
 * passes one shared AccountListener to all of them. GodSDK fills the registry while loading
 * plugins. The listener may be set before or after that, because both addPlugin and
 * setAccountListener hand it on. Requests with an unknown tag get a -1/-1 failure posted to the
 * main thread. Special methods are looked up across every plugin part, not only account plugins.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.text.TextUtils;

import com.lanveria.godsdk.callback.AccountListener;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.protocol.AccountPluginProtocol;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Sign-in through the account plugins, keyed by login tag.
 */
public class GodSDKAccount {
	private static GodSDKAccount instance;

	private final GodSDK.Debugger mDebugger = new GodSDK.Debugger("GodSDKAccount");
	/**
	 * Insertion order decides the fallback default tag. A second plugin with an existing tag
	 * replaces the first but keeps its position.
	 */
	private final Map<String, AccountPluginProtocol> mPlugins = new LinkedHashMap<String, AccountPluginProtocol>();
	private AccountListener mAccountListener;
	private String mDefaultLoginTag;

	private GodSDKAccount() {
	}

	public static synchronized GodSDKAccount getInstance() {
		if (instance == null) {
			instance = new GodSDKAccount();
		}
		return instance;
	}

	void addPlugin(AccountPluginProtocol plugin) {
		mPlugins.put(plugin.getLoginTag(), plugin);
		plugin.setAccountListener(mAccountListener);
	}

	/**
	 * From the settings; the first account plugin's tag when the settings name none.
	 */
	void setDefaultLoginTag(String loginTag) {
		mDefaultLoginTag = loginTag;
	}

	public void setAccountListener(AccountListener listener) {
		mAccountListener = listener;
		for (AccountPluginProtocol plugin : mPlugins.values()) {
			plugin.setAccountListener(listener);
		}
	}

	public void setDebugMode(boolean debug) {
		mDebugger.setEnabled(debug);
	}

	public Set<String> getSupportLoginTags() {
		// Returns a copy, so callers cannot change the registry.
		return new LinkedHashSet<String>(mPlugins.keySet());
	}

	public String getDefaultLoginTag() {
		if (TextUtils.isEmpty(mDefaultLoginTag) && !mPlugins.isEmpty()) {
			// Example: with no configured tag and plugins registered as "a" then "b", the default
			// is "a". With no plugins, the value stays null or empty as set.
			return mPlugins.keySet().iterator().next();
		}
		return mDefaultLoginTag;
	}

	public boolean isFloatViewRequired() {
		for (AccountPluginProtocol plugin : mPlugins.values()) {
			if (plugin.isFloatViewRequired()) {
				return true;
			}
		}
		return false;
	}

	public void showFloatView(Activity activity) {
		for (AccountPluginProtocol plugin : mPlugins.values()) {
			// Only plugins that need a float view are asked to show or hide it.
			if (plugin.isFloatViewRequired()) {
				plugin.showFloatView(activity);
			}
		}
	}

	public void hideFloatView(Activity activity) {
		for (AccountPluginProtocol plugin : mPlugins.values()) {
			if (plugin.isFloatViewRequired()) {
				plugin.hideFloatView(activity);
			}
		}
	}

	public boolean isSupportSwitchAccount(String loginTag) {
		AccountPluginProtocol plugin = mPlugins.get(loginTag);
		return plugin != null && plugin.isSupportSwitchAccount();
	}

	public String getUserId(Activity activity, String loginTag) {
		AccountPluginProtocol plugin = mPlugins.get(loginTag);
		// Null for an unknown tag, without asking any plugin.
		return plugin == null ? null : plugin.getUserId(activity);
	}

	/**
	 * An unknown login tag fails at once (onLoginFailed).
	 */
	public void requestLogin(Activity activity, final String loginTag) {
		mDebugger.i("requestLogin: " + loginTag);
		AccountPluginProtocol plugin = mPlugins.get(loginTag);
		if (plugin != null) {
			// Success or failure then arrives from the plugin through the shared listener.
			plugin.login(activity);
			return;
		}
		GodSDK.runOnMainThread(new Runnable() {
			public void run() {
				if (mAccountListener != null) {
					mAccountListener.onLoginFailed(unknownTag(loginTag), loginTag);
				}
			}
		});
	}

	/**
	 * An unknown login tag, or a channel without switching, fails at once
	 * (onSwitchAccountFailed).
	 */
	public void requestSwitchAccount(Activity activity, final String loginTag) {
		mDebugger.i("requestSwitchAccount: " + loginTag);
		// Also false for an unknown tag, so both cases share the failure path below.
		if (isSupportSwitchAccount(loginTag)) {
			mPlugins.get(loginTag).switchAccount(activity);
			return;
		}
		GodSDK.runOnMainThread(new Runnable() {
			public void run() {
				if (mAccountListener != null) {
					mAccountListener.onSwitchAccountFailed(unknownTag(loginTag), loginTag);
				}
			}
		});
	}

	private static CallbackStatus unknownTag(String loginTag) {
		CallbackStatus status = CallbackStatus.obtain();
		status.setMainStatus(-1);
		status.setSubStatus(-1);
		status.setMsg("login tag not supported: " + loginTag);
		return status;
	}

	/**
	 * Calls the special method of that name on the first plugin (of any type) that has it. The
	 * keys of the JSON text under "params" are added to the map as strings, so that the method
	 * finds them by name (e.g. "score" for uploadScore).
	 */
	public Object callSpecialMethod(String method, Map params, SpecialMethodListener listener) {
		// The caller's map is changed in place, and the JSON text is parsed only when "params"
		// holds a String.
		if (params != null && params.get("params") instanceof String) {
			try {
				JSONObject jo = new JSONObject((String) params.get("params"));
				Iterator<String> keys = jo.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					// Keys already in the map win: with "score" set to "5" and params text
					// {"score":12}, score stays "5". Other JSON values are stored in string form,
					// so 12 becomes "12".
					if (!params.containsKey(key)) {
						params.put(key, jo.optString(key));
					}
				}
			} catch (Exception e) {
				mDebugger.i("special method params are no JSON object: " + e);
			}
		}
		// Whatever SpecialMethods.call returns is handed back to the caller unchanged.
		return SpecialMethods.call(SpecialMethods.find(GodSDK.getInstance().getAllParts(), method), method,
				params, listener);
	}
}
