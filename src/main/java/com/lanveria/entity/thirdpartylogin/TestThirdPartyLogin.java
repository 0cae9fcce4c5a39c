/*
 * Lets the user choose login or cancel in a dialog and reports the choice to Lua under
 * LoginStrategyHandler.LOGIN_CALLBACK. It builds the same flag, guidTag and open_id payload as
 * AbstractOpenIDLoginStrategy. It is a lazily created singleton whose guidTag is replaced by each
 * startLogin.
 */
package com.lanveria.entity.thirdpartylogin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.engineddz.Game;
import com.lanveria.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

public class TestThirdPartyLogin {

	private static TestThirdPartyLogin instance = null;

	private String guidTag;

	private TestThirdPartyLogin() {
	}

	public static TestThirdPartyLogin getInstance() {
		if (instance == null) {
			instance = new TestThirdPartyLogin();
		}

		return instance;
	}

	/**
	 * flag: =1 成功 =0 失败(用户取消，手机未安装客户端，登录失败) =-1 不做任何操作
	 * 
	 * @param flag
	 * @param uid
	 */
	private void loginCallLuaback(int flag, String uid) {
		// These literal keys match the values of LoginStrategyHandler's KEY_FLAG, KEY_GUIDTAG and
		// KEY_OPENID.
		Map<String, Object> valueMap = new HashMap<String, Object>();
		valueMap.put("flag", flag);
		valueMap.put("guidTag", getGuidTag());
		if (!TextUtils.isEmpty(uid)) {
			valueMap.put("open_id", uid);
		}
		Game.mActivity.runOnLuaThread(new Runnable() {
			public void run() {
				HandlerManager.getHandlerManager().luaCallEvent(LoginStrategyHandler.LOGIN_CALLBACK, new JsonUtil(valueMap).toString());
			}
		});
	}

	public String getGuidTag() {
		return guidTag;
	}

	public void setGuidTag(String guidTag) {
		this.guidTag = guidTag;
	}

	public void startLogin(String guidTag, String params) {
		this.setGuidTag(guidTag);
		// The dialog is built on Game.mActivity and shown at once, so this must be called on that
		// activity's UI thread.
		AlertDialog.Builder builder = new AlertDialog.Builder(Game.mActivity);
		builder.setTitle("测试登录").setPositiveButton("确定登录", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				loginCallLuaback(1, "12345678");
			}
		}).setNegativeButton("取消登录", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel sends flag 0 with no open_id key, while dismissing the dialog any other
				// way runs neither listener and sends nothing.
				loginCallLuaback(0, null);
			}
		});
		builder.show();
	}
}
