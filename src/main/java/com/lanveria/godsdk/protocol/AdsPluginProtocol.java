/*
 * Contract for an ad plugin: getAdsChannel is the key GodSDKAds files it under, and showAds
 * reports to the listener passed in.
 */
package com.lanveria.godsdk.protocol;

import android.app.Activity;

import com.lanveria.godsdk.callback.AdsListener;
import com.lanveria.godsdk.core.AdsMode;
import com.lanveria.godsdk.core.AdsType;

/**
 * An ad channel. An exit ad answers main status 50900 when it is over.
 */
public interface AdsPluginProtocol {
	String getAdsChannel();

	void showAds(Activity activity, AdsType type, AdsMode mode, String params, AdsListener listener);
}
