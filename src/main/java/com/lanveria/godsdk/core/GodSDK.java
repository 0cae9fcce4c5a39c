/*
 * Central singleton that turns the settings file into running plugins. initSDK reads the cached
 * settings and instantiates each listed plugin class once. It registers each plugin's typed parts
 * with the per-feature singletons, then initialises every plugin with a copy of all settings and
 * folds their answers into one SDK listener call. quit walks the plugins in load order and waits
 * for each quit callback before moving on. The plugin list is shared with ActivityAgent and the
 * special-method search.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.protocol.AccountPluginProtocol;
import com.lanveria.godsdk.protocol.AdsPluginProtocol;
import com.lanveria.godsdk.protocol.AnalyticsPluginProtocol;
import com.lanveria.godsdk.protocol.IAPPluginProtocol;
import com.lanveria.godsdk.protocol.PushPluginProtocol;
import com.lanveria.godsdk.protocol.SDKPluginProtocol;
import com.lanveria.godsdk.protocol.SharePluginProtocol;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * GodSDK core: loads the plugins named in assets/godsdk.properties ("plugins", class names
 * separated by commas), hands their parts to GodSDKIAP, GodSDKAccount, GodSDKAds,
 * GodSDKAnalytics, GodSDKPush and GodSDKShare, initialises them and runs their quit step.
 */
public class GodSDK {
	private static final String SETTINGS = "godsdk.properties";
	private static GodSDK instance;
	/**
	 * Static, so one parsed copy serves the whole process, including getChannelSymbol calls made
	 * before any instance exists.
	 */
	private static Properties sSettings;

	private final Debugger mDebugger = new Debugger("GodSDK");
	private final List<SDKPluginProtocol> mPlugins = new ArrayList<SDKPluginProtocol>();
	/**
	 * Guards plugin loading, so repeated initSDK calls re-initialise the same plugins instead of
	 * loading duplicates.
	 */
	private boolean mLoaded = false;
	private SDKListener mSDKListener;

	/**
	 * Supplies values one by one; GodSDK hands one to each plugin as its "request_code".
	 */
	public interface IGodSDKIterator<T> {
		boolean hasNext();

		T next();
	}

	/**
	 * Logs under its tag while debug mode is on.
	 */
	public static class Debugger {
		private final String mTag;
		private boolean mEnabled = false;

		public Debugger(String tag) {
			mTag = tag;
		}

		public void setEnabled(boolean enabled) {
			mEnabled = enabled;
		}

		public void i(String msg) {
			if (mEnabled) {
				Log.i(mTag, String.valueOf(msg));
			}
		}

		public void d(String msg) {
			if (mEnabled) {
				Log.d(mTag, String.valueOf(msg));
			}
		}
	}

	private GodSDK() {
	}

	public static synchronized GodSDK getInstance() {
		if (instance == null) {
			instance = new GodSDK();
		}
		return instance;
	}

	public Debugger getDebugger() {
		return mDebugger;
	}

	public void setDebugMode(boolean debug) {
		mDebugger.setEnabled(debug);
	}

	public void setSDKListener(SDKListener listener) {
		mSDKListener = listener;
	}

	/**
	 * Plugin results are answered on the main thread.
	 */
	public static void runOnMainThread(Runnable runnable) {
		// The runnable is always queued, so it runs later even when this is called on the main
		// thread.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * The settings file, read once; empty when it is missing.
	 */
	static synchronized Properties getSettings(Context context) {
		// A failed read leaves the Properties cached as loaded so far (empty when the file is
		// missing), so later calls never retry.
		if (sSettings == null) {
			sSettings = new Properties();
			try {
				InputStream in = context.getAssets().open(SETTINGS);
				sSettings.load(in);
				in.close();
			} catch (Exception e) {
				Log.e("GodSDK", "no " + SETTINGS + ": " + e);
			}
		}
		return sSettings;
	}

	public static String getChannelSymbol(Context context) {
		return getSettings(context).getProperty("channel_symbol", "");
	}

	/**
	 * Loads the plugins on the first call, then initialises every plugin with the settings, each
	 * with its own request code from the iterator. The SDK listener hears once all have answered:
	 * onInitSuccess when all succeeded, otherwise onInitFailed.
	 */
	public boolean initSDK(Activity activity, IGodSDKIterator<Integer> requestCodes) {
		Properties settings = getSettings(activity);
		if (!mLoaded) {
			mLoaded = true;
			// Class names are trimmed and blank entries skipped: "a.A, ,b.B," loads a.A and b.B.
			for (String className : settings.getProperty("plugins", "").split(",")) {
				if (!TextUtils.isEmpty(className.trim())) {
					loadPlugin(className.trim());
				}
			}
			GodSDKAccount.getInstance().setDefaultLoginTag(settings.getProperty("default_login_tag"));
			GodSDKAds.getInstance().setDefaultAdsChannel(settings.getProperty("default_ads_channel"));
		}
		// Example with three plugins where one fails: {3,0} becomes {2,1} after the failure and
		// {0,1} after the two successes, and the count reaching zero triggers onInitFailed.
		final int[] answers = { mPlugins.size(), 0 }; // waiting, failed
		SDKListener initListener = new SDKListener() {
			@Override
			public void onInitSuccess(CallbackStatus status) {
				answer(false);
			}

			@Override
			public void onInitFailed(CallbackStatus status) {
				mDebugger.i("plugin init failed: " + status);
				answer(true);
			}

			@Override
			public void onQuitSuccess(CallbackStatus status) {
			}

			@Override
			public void onQuitCancel(CallbackStatus status) {
			}

			private void answer(boolean failed) {
				if (failed) {
					answers[1]++;
				}
				// Only the answer that brings the count to zero reports, so the SDK listener hears
				// once per initSDK call. With no plugins the count starts at zero and nothing is
				// reported.
				if (--answers[0] == 0 && mSDKListener != null) {
					CallbackStatus status = CallbackStatus.obtain();
					if (answers[1] == 0) {
						mSDKListener.onInitSuccess(status);
					} else {
						status.setMainStatus(100);
						status.setSubStatus(100);
						mSDKListener.onInitFailed(status);
					}
				}
			}
		};
		for (SDKPluginProtocol plugin : mPlugins) {
			// Each plugin gets its own copy of every setting, so a change one plugin makes to its
			// map cannot affect the next plugin.
			Map<String, String> parameters = new HashMap<String, String>();
			for (String key : settings.stringPropertyNames()) {
				parameters.put(key, settings.getProperty(key));
			}
			// Codes are handed out in plugin order; once the iterator runs dry, later plugins get
			// no request_code.
			if (requestCodes != null && requestCodes.hasNext()) {
				parameters.put("request_code", String.valueOf(requestCodes.next()));
			}
			// A false return counts as one failed answer, made here on the caller's thread.
			if (!plugin.initSDK(activity, parameters, initListener)) {
				initListener.onInitFailed(CallbackStatus.obtain());
			}
		}
		// True when at least one plugin loaded, whatever init results arrive later.
		return !mPlugins.isEmpty();
	}

	private void loadPlugin(String className) {
		SDKPluginProtocol plugin;
		try {
			// The class needs a public no-argument constructor. Any failure to instantiate or cast
			// it is logged and the plugin is skipped.
			plugin = (SDKPluginProtocol) Class.forName(className).newInstance();
		} catch (Exception e) {
			Log.e("GodSDK", "cannot load plugin " + className + ": " + e);
			return;
		}
		mPlugins.add(plugin);
		// Every PluginType is asked. An exception or null means the plugin has no part of that
		// type, and a part is registered under each type it is returned for.
		for (PluginType type : PluginType.values()) {
			Object part;
			try {
				part = plugin.getPluginByType(type);
			} catch (Exception e) {
				part = null;
			}
			if (part == null) {
				continue;
			}
			switch (type) {
			case IAP:
				GodSDKIAP.getInstance().addPlugin((IAPPluginProtocol) part);
				break;
			case ACCOUNT:
				GodSDKAccount.getInstance().addPlugin((AccountPluginProtocol) part);
				break;
			case ADS:
				GodSDKAds.getInstance().addPlugin((AdsPluginProtocol) part);
				break;
			case ANALYTICS:
				GodSDKAnalytics.getInstance().addPlugin((AnalyticsPluginProtocol) part);
				break;
			case PUSH:
				GodSDKPush.getInstance().addPlugin((PushPluginProtocol) part);
				break;
			case SHARE:
				GodSDKShare.getInstance().addPlugin((SharePluginProtocol) part);
				break;
			default:
				break;
			}
		}
		mDebugger.i("plugin loaded: " + className);
	}

	/**
	 * The loaded plugins and all their parts, for the special-method search.
	 */
	List<Object> getAllParts() {
		// Each plugin comes before its parts. The contains check drops a part returned for several
		// types, or a plugin that returns itself, so the search sees each object once.
		List<Object> parts = new ArrayList<Object>();
		for (SDKPluginProtocol plugin : mPlugins) {
			parts.add(plugin);
			for (PluginType type : PluginType.values()) {
				try {
					Object part = plugin.getPluginByType(type);
					if (part != null && !parts.contains(part)) {
						parts.add(part);
					}
				} catch (Exception e) {
				}
			}
		}
		return parts;
	}

	List<SDKPluginProtocol> getPlugins() {
		return mPlugins;
	}

	public boolean isQuitRequired() {
		for (SDKPluginProtocol plugin : mPlugins) {
			if (plugin.isQuitRequired()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the quit step of each plugin that needs one, in order; the SDK listener hears
	 * onQuitSuccess when all have quit (at once when none needs a step), or onQuitCancel when one
	 * is cancelled.
	 */
	public void quit(Activity activity) {
		quitFrom(activity, 0);
	}

	/**
	 * Example with plugins A (quit needed), B (not needed) and C (needed): quitFrom(0) runs A's
	 * quit, and its success calls quitFrom(1). That skips B and runs C, and C's success calls
	 * quitFrom(3), which posts onQuitSuccess.
	 */
	private void quitFrom(final Activity activity, int index) {
		for (int i = index; i < mPlugins.size(); i++) {
			if (mPlugins.get(i).isQuitRequired()) {
				final int next = i + 1;
				mPlugins.get(i).quit(activity, new SDKListener() {
					@Override
					public void onQuitSuccess(CallbackStatus status) {
						quitFrom(activity, next);
					}

					@Override
					public void onQuitCancel(final CallbackStatus status) {
						// A cancel stops the walk, so later plugins never get their quit step.
						runOnMainThread(new Runnable() {
							public void run() {
								if (mSDKListener != null) {
									mSDKListener.onQuitCancel(status);
								}
							}
						});
					}

					@Override
					public void onInitSuccess(CallbackStatus status) {
					}

					@Override
					public void onInitFailed(CallbackStatus status) {
					}
				});
				return;
			}
		}
		runOnMainThread(new Runnable() {
			public void run() {
				if (mSDKListener != null) {
					mSDKListener.onQuitSuccess(CallbackStatus.obtain());
				}
			}
		});
	}

	public void release(Activity activity) {
		// Plugins are released in load order, but the list and the loaded flag stay as they are,
		// so a later initSDK reuses these plugins.
		for (SDKPluginProtocol plugin : mPlugins) {
			plugin.release(activity);
		}
	}
}
