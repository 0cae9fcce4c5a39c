/*
 * Receives account results from the account plugins: login, logout and account switch, each with
 * success and failure callbacks, plus separate onSDK-prefixed variants. GodSDKAccount hands one
 * listener to every plugin and itself calls onLoginFailed or onSwitchAccountFailed for unknown
 * tags.
 */
package com.lanveria.godsdk.callback;

/**
 * Account results; the second argument is always the login tag of the account channel.
 */
public interface AccountListener {
	void onSDKLogout(CallbackStatus status, String loginTag);

	void onSDKLogoutSuccess(CallbackStatus status, String loginTag);

	void onSDKLogoutFailed(CallbackStatus status, String loginTag);

	void onSwitchAccountSuccess(CallbackStatus status, String loginTag);

	void onSwitchAccountFailed(CallbackStatus status, String loginTag);

	void onLogoutSuccess(CallbackStatus status, String loginTag);

	void onLogoutFailed(CallbackStatus status, String loginTag);

	void onLoginSuccess(CallbackStatus status, String loginTag);

	void onLoginFailed(CallbackStatus status, String loginTag);

	void onSDKSwitchAccountSuccess(CallbackStatus status, String loginTag);

	void onSDKSwitchAccountFailed(CallbackStatus status, String loginTag);

	void onSDKSwitchAccount(CallbackStatus status, String loginTag);
}
