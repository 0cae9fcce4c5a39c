/*
 * Init and quit results; GodSDK also uses it internally for each plugin.
 */
package com.lanveria.godsdk.callback;

public interface SDKListener {
	void onQuitSuccess(CallbackStatus status);

	void onQuitCancel(CallbackStatus status);

	void onInitSuccess(CallbackStatus status);

	void onInitFailed(CallbackStatus status);
}
