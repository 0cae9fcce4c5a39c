/*
 * Keeps the push client id in a static field backed by SharedPreferences. The receiver saves each
 * id the service sends, startup reloads the last one, and Lua reads it by having it copied into
 * the getui dictionary. Pass-through payloads are also turned into notifications: JSON is parsed
 * when possible, and otherwise the raw text is shown.
 */
package com.lanveria.push.getui;

import android.content.Context;
import android.text.TextUtils;

import com.lanveria.alarm.AlarmConstants;
import com.lanveria.alarm.notification.NotificationHelper;
import com.lanveria.iloveddz.uc.R;
import com.lanveria.made.AppActivity;

import org.json.JSONObject;

/**
 * 个推 clientid：推送服务下发后保存在 SharedPreferences，启动时恢复，Lua 从字典 getui/client_id 读取。
 * 个推透传的 payload 显示为通知。
 */
public class GeTuiHelper {
	private static final String SP_NAME = "getui";
	private static final String KEY_CLIENT_ID = "client_id";

	private static String sClientId = "";

	/**
	 * 启动时恢复上次保存的 clientid
	 */
	public static void loadLastClientId(Context context) {
		// Defaults to an empty string when no id has been saved yet.
		sClientId = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(KEY_CLIENT_ID, "");
	}

	/**
	 * 推送服务下发新的 clientid 时保存
	 */
	public static void saveClientId(Context context, String clientId) {
		sClientId = clientId;
		// commit writes synchronously, so the id is on disk before this method returns.
		context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putString(KEY_CLIENT_ID, clientId).commit();
	}

	/**
	 * 把当前 clientid 写入字典 getui/client_id（在 Lua 线程调用）
	 */
	public static void getCurrentGetuiClientIdForLua() {
		// SP_NAME and KEY_CLIENT_ID are reused as the dictionary name and key, so preferences and
		// dictionary share the pair getui/client_id.
		AppActivity.dict_set_string(SP_NAME, KEY_CLIENT_ID, sClientId);
	}

	/**
	 * 显示透传消息：JSON {"tips","title","content"} 用 TYPE_GETUI_PAYLOAD_JSON，其它文本用
	 * TYPE_GETUI_PAYLOAD_STRING（同时作通知 id），空 payload 不显示
	 */
	public static void showPayload(Context context, String payload) {
		if (TextUtils.isEmpty(payload)) {
			return;
		}
		String appName = context.getString(R.string.lanveria_app_name);
		try {
			JSONObject jo = new JSONObject(payload);
			// A JSON object without content throws here and falls through to the plain-text
			// branch, just like any text that is not a JSON object.
			String content = jo.getString(AlarmConstants.BUNDLE_KEY_CONTENT);
			// Missing tips default to the content, and a missing title defaults to the app name.
			NotificationHelper.notifyDefaultGetuiPayload(context,
					jo.optString(AlarmConstants.BUNDLE_KEY_TIPS, content),
					jo.optString(AlarmConstants.BUNDLE_KEY_TITLE, appName), content,
					AlarmConstants.TYPE_GETUI_PAYLOAD_JSON);
		} catch (Exception e) {
			NotificationHelper.notifyDefaultGetuiPayload(context, payload, appName, payload,
					AlarmConstants.TYPE_GETUI_PAYLOAD_STRING);
		}
	}
}
