/*
 * Shares one instance that is created on first use; validate reads the text as a stream with the
 * platform JsonReader and does not build objects.
 */
package com.lanveria.util;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.StringReader;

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
			// 严格模式读取：整段文本只能是一个对象或数组，其后只允许空白
			JsonReader reader = new JsonReader(new StringReader(data));
			JsonToken first = reader.peek();
			// A bare top-level value such as 5 or a quoted string is rejected here.
			if (first != JsonToken.BEGIN_OBJECT && first != JsonToken.BEGIN_ARRAY) {
				return 0;
			}
			// skipValue reads the whole first value, so text like {}[] fails the end check and
			// returns 0, while {} with spaces around it passes.
			reader.skipValue();
			return reader.peek() == JsonToken.END_DOCUMENT ? 1 : 0;
		} catch (Exception e) {
			return 0;
		}
	}
}
