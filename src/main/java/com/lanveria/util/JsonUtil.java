/*
 * Wraps a JSONObject, built from a Map or filled through put, so results for Lua can be sent as
 * one JSON string.
 */
package com.lanveria.util;

import org.json.JSONObject;

import java.util.Map;

/**
 * 把Map转换成JSON对象字符串，交给Lua解析。
 */
public class JsonUtil {
	private JSONObject mJson;

	public JsonUtil() {
		mJson = new JSONObject();
	}

	@SuppressWarnings("rawtypes")
	public JsonUtil(Map map) {
		mJson = new JSONObject(map);
	}

	public void put(String key, Object value) {
		try {
			mJson.put(key, value);
		} catch (Exception e) {
			// When put fails, for example on a non-finite double, the failure is logged and the
			// key stays unset.
			Log.e("JsonUtil", "put " + key + " failed: " + e);
		}
	}

	@Override
	public String toString() {
		return mJson.toString();
	}
}
