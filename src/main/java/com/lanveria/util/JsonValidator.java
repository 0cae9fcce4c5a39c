package com.lanveria.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 检查字符串是否为合法的 JSON 对象或数组：合法返回 1，否则返回 0。
 */
public class JsonValidator {
	private static JsonValidator sInstance;

	public static synchronized JsonValidator instance() {
		if (sInstance == null) {
			sInstance = new JsonValidator();
		}
		return sInstance;
	}

	public int validate(String data) {
		if (data == null) {
			return 0;
		}
		try {
			JSONTokener tokener = new JSONTokener(data);
			Object value = tokener.nextValue();
			// 整段文本必须只有一个对象或数组
			if ((value instanceof JSONObject || value instanceof JSONArray) && !tokener.more()) {
				return 1;
			}
		} catch (JSONException e) {
		}
		return 0;
	}
}
