/*
 * Base class for third-party login channels. A subclass implements startLogin and
 * startSwitchAccount and, once the asynchronous result is known, calls loginCallLuaback or
 * switchAccountCallLuaback. Both helpers build a map of flag, the stored guidTag and, when
 * present, open_id. They post it to the Lua thread, where it is turned into JSON with JsonUtil and
 * HandlerManager raises the named Lua event.
 */
package com.lanveria.entity.thirdpartylogin;

import android.text.TextUtils;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.engineddz.Game;
import com.lanveria.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

/*******************************************************************************
 * 第三方登录
 * 接入:
 *    1.继承该类
 *    2.实现startLogin(String guidTag,String params)方法，进行第三方登录
 *    3.登录成功或失败后，要调用
 * loginCallLuaback(int flag,
 * String open_id)返回结果给lua
 *    4.实现startSwitchAccount(String guidTag,String
 * params)方法，进行切换账号
 *    5.切换账号后，要调用
 * switchAccountCallLuaback(int flag,String open_id)返回结果给lua
 ******************************************************************************/
public abstract class AbstractOpenIDLoginStrategy {

	// 第三方登录flag
	public static final int kNone = -1;
	/**
	 * Success and failure values for flag; kNone tells Lua to do nothing.
	 */
	public static final int kTrue = 1;
	public static final int kFalse = 0;

	/**
	 * Same key string as LoginStrategyHandler.KEY_OPENID, so the payloads built here and there
	 * share one key.
	 */
	public static final String KEY_OPENID = "open_id";
	public static final String LOGIN_CALLBACK = "startThirdPartyLogin";// lua登录入口
	public static final String SWITCH_ACCOUNT_CALLBACK = "startThirdPartySwitchAccount";// lua切换账号入口

	/**
	 * Channel tag read each time a callback is built, so it must be set before a result is
	 * reported, or the map carries a null guidTag.
	 */
	private String guidTag;

	/**
	 * flag: =1 成功 =0 失败(用户取消，手机未安装客户端，登录失败)
	 * =-1 不做任何操作
	 * 由于登录或切换账号均为异步方式调用，回调给lua时，用Game.mActivity.runOnLuaThread(runnable).执行
	 * 
	 * @param flag
	 *            登录标识
	 * @param open_id
	 *            第三方登录成功，返回的openid
	 */
	protected void loginCallLuaback(int flag, String open_id) {
		Map<String, Object> valueMap = new HashMap<String, Object>();
		valueMap.put(LoginStrategyHandler.KEY_FLAG, flag);
		valueMap.put(LoginStrategyHandler.KEY_GUIDTAG, getGuidTag());
		// A null or empty open_id, as on failure, leaves the key out of the JSON entirely.
		if (!TextUtils.isEmpty(open_id)) {
			valueMap.put(KEY_OPENID, open_id);
		}
		// The map is filled on the caller's thread but only serialized later, when the runnable
		// runs on the Lua thread.
		Game.mActivity.runOnLuaThread(new Runnable() {
			public void run() {
				HandlerManager.getHandlerManager().luaCallEvent(LOGIN_CALLBACK, new JsonUtil(valueMap).toString());
			}
		});
	}

	/**
	 * flag: =1 成功 =0 失败(用户取消，手机未安装客户端，登录失败)
	 * =-1 不做任何操作
	 * 由于登录或切换账号均为异步方式调用，回调给lua时，用Game.mActivity.runOnLuaThread(runnable).执行
	 * 
	 * @param flag
	 *            切换账号标识
	 * @param open_id
	 *            第三方返回的切换账号openid
	 */
	protected void switchAccountCallLuaback(int flag, String open_id) {
		Map<String, Object> valueMap = new HashMap<String, Object>();
		valueMap.put(LoginStrategyHandler.KEY_FLAG, flag);
		valueMap.put(LoginStrategyHandler.KEY_GUIDTAG, getGuidTag());
		if (!TextUtils.isEmpty(open_id)) {
			valueMap.put(KEY_OPENID, open_id);
		}
		Game.mActivity.runOnLuaThread(new Runnable() {
			public void run() {
				// Same payload as login, raised under the switch-account Lua event instead.
				HandlerManager.getHandlerManager().luaCallEvent(SWITCH_ACCOUNT_CALLBACK, new JsonUtil(valueMap).toString());
			}
		});
	}

	public abstract void startLogin(String guidTag, String params);

	public abstract void startSwitchAccount(String guidTag, String params);

	public String getGuidTag() {
		return guidTag;
	}

	public void setGuidTag(String guidTag) {
		this.guidTag = guidTag;
	}
}
