/*
 * Starts third-party login or account switching on request. Each start method reads guidTag and
 * params from the LoginStrategy dict table. It then posts a request to GodSDKHelper on the game
 * handler, passing guidTag to the SDK. LOGIN_CALLBACK and SWITCH_ACCOUNT_CALLBACK hold the same
 * Lua event names the strategy classes raise.
 */
package com.lanveria.entity.thirdpartylogin;

import com.lanveria.engineddz.Game;
import com.lanveria.entity.godsdk.GodSDKHelper;
import com.lanveria.made.AppActivity;

public class LoginStrategyHandler {

	public static final String TABLE_NAME = "LoginStrategy";
	public static final String KEY_FLAG = "flag";
	public static final String KEY_OPENID = "open_id";
	public static final String KEY_GUIDTAG = "guidTag";
	public static final String KEY_PARAMS = "params";

	public static final String LOGIN_CALLBACK = "startThirdPartyLogin";
	public static final String SWITCH_ACCOUNT_CALLBACK = "startThirdPartySwitchAccount";
	public static final String UNKNOWN="unknown";

	private static LoginStrategyHandler instance = null;

	private LoginStrategyHandler() {
	}

	/**
	 * Created on the first call and reused afterwards; the private constructor makes this the only
	 * way to get one.
	 */
	public static LoginStrategyHandler getInstance() {
		if (instance == null) {
			instance = new LoginStrategyHandler();
		}

		return instance;
	}
	
	private void postInMainThread(Runnable runnable) {
		// Runs the SDK call on the thread of the game handler's looper instead of the caller's
		// thread.
		Game.getGameHandler().post(runnable);
	}

	/**
	 * 选择第三方登录渠道(通过guidTag标识)，在主线程请求登录
	 * 
	 * @param guidTag
	 * @param params
	 */
	private void selectThirdPartyLogin(final String guidTag, final String params) {
			postInMainThread(new Runnable() {			
				@Override
				public void run() {
					GodSDKHelper.getInstance().requestLogin(guidTag);
				}
			});

	}
	
	private void selectThirdPartySwitchAccount(final String guidTag, final String params) {
		postInMainThread(new Runnable() {			
			@Override
			public void run() {
				GodSDKHelper.getInstance().requestSwitchAccount(guidTag);
			}
		});
	}

	public void startThirdPartyLogin() {
		// Both values are read at call time, so the caller must have written them into the
		// LoginStrategy table first.
		String guidTag = AppActivity.dict_get_string(TABLE_NAME, KEY_GUIDTAG);
		String params = AppActivity.dict_get_string(TABLE_NAME, KEY_PARAMS);
		selectThirdPartyLogin(guidTag, params);
	}
	
	public void startThirdPartySwitchAccount() {
		String guidTag = AppActivity.dict_get_string(TABLE_NAME, KEY_GUIDTAG);
		String params = AppActivity.dict_get_string(TABLE_NAME, KEY_PARAMS);
		selectThirdPartySwitchAccount(guidTag, params);
	}
}
