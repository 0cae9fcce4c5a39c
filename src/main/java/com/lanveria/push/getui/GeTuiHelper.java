package com.lanveria.push.getui;

import android.content.Context;

import com.lanveria.made.AppActivity;

/**
 * 个推 clientid：推送服务下发后保存在 SharedPreferences，启动时恢复，Lua 从字典 getui/client_id 读取。
 */
public class GeTuiHelper {
	private static final String SP_NAME = "getui";
	private static final String KEY_CLIENT_ID = "client_id";

	private static String sClientId = "";

	/**
	 * 启动时恢复上次保存的 clientid
	 */
	public static void loadLastClientId(Context context) {
		sClientId = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(KEY_CLIENT_ID, "");
	}

	/**
	 * 推送服务下发新的 clientid 时保存
	 */
	public static void saveClientId(Context context, String clientId) {
		sClientId = clientId;
		context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putString(KEY_CLIENT_ID, clientId).commit();
	}

	/**
	 * 把当前 clientid 写入字典 getui/client_id（在 Lua 线程调用）
	 */
	public static void getCurrentGetuiClientIdForLua() {
		AppActivity.dict_set_string(SP_NAME, KEY_CLIENT_ID, sClientId);
	}
}
