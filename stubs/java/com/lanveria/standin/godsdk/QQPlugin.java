package com.lanveria.standin.godsdk;

import android.app.Activity;

import com.lanveria.godsdk.callback.AccountListener;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.ShareListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.core.GodSDK;
import com.lanveria.godsdk.core.PluginType;
import com.lanveria.godsdk.protocol.AccountPluginProtocol;
import com.lanveria.godsdk.protocol.SharePluginProtocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the QQ channel plugin: sign-in (login tag "qq") and share (channel "qq"). Sign-in
 * and switching refuse unless a test's own call sets signInUser; sdkLogout and sdkSwitchAccount
 * play the SDK's own notices. Sharing works only while the QQ app is installed (a test installs
 * it with its own call); a share is then handed over, answered done and kept in {@link #shared}.
 */
public class QQPlugin extends StandInPlugin implements AccountPluginProtocol, SharePluginProtocol {
	public static final String PACKAGE = "com.tencent.mobileqq";

	/** The user that sign-in answers with; null refuses. */
	public static String signInUser;
	/** The JSON of each share handed to QQ. */
	public static final List<String> shared = Collections.synchronizedList(new ArrayList<String>());

	private static QQPlugin sInstance;
	private AccountListener mAccountListener;
	private String mUserId;

	public QQPlugin() {
		super("QQ");
		sInstance = this;
	}

	@Override
	public Object getPluginByType(PluginType type) throws Exception {
		return type == PluginType.SDK || type == PluginType.ACCOUNT || type == PluginType.SHARE ? this : null;
	}

	@Override
	public String getLoginTag() {
		return "qq";
	}

	@Override
	public String getShareChannel() {
		return "qq";
	}

	@Override
	public void setAccountListener(AccountListener listener) {
		mAccountListener = listener;
	}

	@Override
	public void login(Activity activity) {
		tell("login");
		signIn(false);
	}

	@Override
	public void switchAccount(Activity activity) {
		tell("switchAccount");
		signIn(true);
	}

	private void signIn(final boolean switching) {
		// Read now, so changing signInUser after the call does not change this answer. A refused
		// sign-in leaves the previous mUserId in place.
		final String user = signInUser;
		GodSDK.runOnMainThread(new Runnable() {
			public void run() {
				CallbackStatus status = CallbackStatus.obtain();
				if (user != null) {
					mUserId = user;
				}
				if (mAccountListener == null) {
					return;
				}
				if (switching) {
					if (user != null) {
						mAccountListener.onSwitchAccountSuccess(status, "qq");
					} else {
						mAccountListener.onSwitchAccountFailed(status, "qq");
					}
				} else if (user != null) {
					mAccountListener.onLoginSuccess(status, "qq");
				} else {
					mAccountListener.onLoginFailed(status, "qq");
				}
			}
		});
	}

	/** The SDK's own logout notice. */
	public static void sdkLogout() {
		// Needs a constructed plugin whose account listener is set. The notice runs on the
		// caller's thread and is not posted to the main thread.
		sInstance.mUserId = null;
		sInstance.mAccountListener.onSDKLogout(CallbackStatus.obtain(), "qq");
	}

	/** The SDK's own account switch (from its float view), to that user. */
	public static void sdkSwitchAccount(String userId) {
		sInstance.mUserId = userId;
		sInstance.mAccountListener.onSDKSwitchAccountSuccess(CallbackStatus.obtain(), "qq");
	}

	@Override
	public boolean isSupportSwitchAccount() {
		return true;
	}

	@Override
	public String getUserId(Activity activity) {
		return mUserId;
	}

	@Override
	public boolean isFloatViewRequired() {
		return false;
	}

	@Override
	public void showFloatView(Activity activity) {
	}

	@Override
	public void hideFloatView(Activity activity) {
	}

	public Object isSupportQQ(Map<String, Object> map, SpecialMethodListener listener) {
		return isInstalled(PACKAGE);
	}

	@Override
	public void share(Activity activity, final String json, final ShareListener listener) {
		// Checked once, at call time. Without QQ, a share is neither kept nor handed over, and is
		// answered with error -1.
		final boolean installed = isInstalled(PACKAGE);
		tell("share " + (installed ? json : "not installed"));
		if (installed) {
			shared.add(json);
		}
		GodSDK.runOnMainThread(new Runnable() {
			public void run() {
				if (listener == null) {
					return;
				}
				CallbackStatus status = CallbackStatus.obtain();
				if (installed) {
					listener.onComplete(status, "share", 0);
				} else {
					status.setMsg("QQ not installed");
					listener.onError(status, "share", -1);
				}
			}
		});
	}
}
