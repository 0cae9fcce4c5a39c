/*
 * Routes ad requests to ad plugins registered by channel name, kept in registration order. Package
 * code registers plugins with addPlugin and sets the default channel with setDefaultAdsChannel.
 * The app sets one listener, which is passed to whichever plugin serves a request. showAds reads
 * an optional AdsChannel field from the JSON params and falls back to the default channel when the
 * field is absent. When no plugin matches, it does nothing.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.text.TextUtils;

import com.lanveria.godsdk.callback.AdsListener;
import com.lanveria.godsdk.protocol.AdsPluginProtocol;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Ads through the ad plugins, keyed by ad channel.
 */
public class GodSDKAds {
	/**
	 * Created lazily by the synchronized getInstance and never reset.
	 */
	private static GodSDKAds instance;

	private final GodSDK.Debugger mDebugger = new GodSDK.Debugger("GodSDKAds");
	/**
	 * A later plugin with the same channel replaces the earlier one but keeps the earlier one's
	 * place in iteration order.
	 */
	private final Map<String, AdsPluginProtocol> mPlugins = new LinkedHashMap<String, AdsPluginProtocol>();
	private AdsListener mAdsListener;
	private String mDefaultAdsChannel;

	private GodSDKAds() {
	}

	public static synchronized GodSDKAds getInstance() {
		if (instance == null) {
			instance = new GodSDKAds();
		}
		return instance;
	}

	void addPlugin(AdsPluginProtocol plugin) {
		mPlugins.put(plugin.getAdsChannel(), plugin);
	}

	void setDefaultAdsChannel(String adsChannel) {
		mDefaultAdsChannel = adsChannel;
	}

	public void setAdsListener(AdsListener listener) {
		mAdsListener = listener;
	}

	public void setDebugMode(boolean debug) {
		mDebugger.setEnabled(debug);
	}

	public Set<String> getSupportingAdsChannels() {
		// Returns a copy, so callers cannot change the registry through it.
		return new LinkedHashSet<String>(mPlugins.keySet());
	}

	/**
	 * From the settings; the first ad plugin's channel when the settings name none.
	 */
	public String getDefaultAdsChannel() {
		// Example: with no channel set and plugins added as A then B, the result is A. With no
		// plugins at all, the unset value is returned as it is.
		if (TextUtils.isEmpty(mDefaultAdsChannel) && !mPlugins.isEmpty()) {
			return mPlugins.keySet().iterator().next();
		}
		return mDefaultAdsChannel;
	}

	/**
	 * Shows the ad on the channel that the JSON's "AdsChannel" names (the default channel when it
	 * names none).
	 */
	public void showAds(Activity activity, AdsType type, AdsMode mode, String params) {
		mDebugger.i("showAds " + type + " " + mode + ": " + params);
		String channel = null;
		try {
			// Null or unparsable params throw and leave channel null. The null fallback makes a
			// missing key give null too, so both cases lead to the default channel.
			channel = new JSONObject(params).optString("AdsChannel", null);
		} catch (Exception e) {
		}
		AdsPluginProtocol plugin = mPlugins.get(TextUtils.isEmpty(channel) ? getDefaultAdsChannel() : channel);
		// An unknown channel means no plugin call and no listener callback at all.
		if (plugin != null) {
			plugin.showAds(activity, type, mode, params, mAdsListener);
		}
	}
}
