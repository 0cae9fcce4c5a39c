/*
 * Contract for a share plugin: GodSDKShare keys it by getShareChannel and passes the JSON and the
 * app's ShareListener to share unchanged.
 */
package com.lanveria.godsdk.protocol;

import android.app.Activity;

import com.lanveria.godsdk.callback.ShareListener;

/**
 * A share channel, keyed by its channel name. Its public methods shaped
 * {@code name(Map, SpecialMethodListener)} are its special methods.
 */
public interface SharePluginProtocol {
	String getShareChannel();

	/**
	 * Shares what the JSON describes and answers onComplete, onCancel or onError.
	 */
	void share(Activity activity, String json, ShareListener listener);
}
