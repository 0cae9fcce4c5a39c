/*
 * Contract for a pay plugin: GodSDKIAP keys it by getPmode and calls pay with the app's
 * IAPListener.
 */
package com.lanveria.godsdk.protocol;

import android.app.Activity;

import com.lanveria.godsdk.callback.IAPListener;

/**
 * A pay channel, keyed by its pmode. Its public methods shaped
 * {@code name(Map, SpecialMethodListener)} are its special methods.
 */
public interface IAPPluginProtocol {
	/**
	 * A String, not a boolean; GodSDKIAP does not read it.
	 */
	String isLoginRequired();

	String getPmode();

	/**
	 * Answers the listener on the main thread: onPaySuccess with main status 20000, otherwise
	 * onPayFailed.
	 */
	void pay(Activity activity, String params, IAPListener listener);
}
