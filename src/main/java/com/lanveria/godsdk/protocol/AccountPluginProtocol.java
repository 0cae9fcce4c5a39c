/*
 * Contract for a sign-in plugin: it registers under its login tag, reports login, switch and
 * logout outcomes through the listener it is given, and says whether it needs a floating view
 * shown and hidden.
 */
package com.lanveria.godsdk.protocol;

import android.app.Activity;

import com.lanveria.godsdk.callback.AccountListener;

/**
 * A sign-in channel, keyed by its login tag. It answers login, switch and its own logout and
 * switch notices through the listener that GodSDKAccount sets.
 */
public interface AccountPluginProtocol {
	String getLoginTag();

	void setAccountListener(AccountListener listener);

	void login(Activity activity);

	void switchAccount(Activity activity);

	boolean isSupportSwitchAccount();

	/**
	 * The signed-in user's id, or null.
	 */
	String getUserId(Activity activity);

	boolean isFloatViewRequired();

	void showFloatView(Activity activity);

	void hideFloatView(Activity activity);
}
