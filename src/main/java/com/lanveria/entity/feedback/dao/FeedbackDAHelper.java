/*
 * Keeps feedback state in static fields shared across the program and pulls HTML out of the stored
 * info JSON. Each getter parses Feedback_InfoJson again and returns the named field. It returns an
 * empty string when the JSON is unset, cannot be parsed, or lacks the key.
 */
package com.lanveria.entity.feedback.dao;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackDAHelper {
	public static String Feedback_InfoJson = "";
	public static boolean Feedback_IsUpdate = true;
	public static String actionType = "";
	public static String FeedbackResult_GetJson = "";
	public static String FeedbackResult_SendJson = "";
	public static String FeedbackResult_CloseTicketJson = "";

	public static String getFaqHtml() {
		String faqhtml = "";
		if (Feedback_InfoJson != "") {
			try {
				JSONObject jsonObject = new JSONObject(Feedback_InfoJson);
				if (jsonObject != null) {
					faqhtml = jsonObject.optString("faqhtml");
				}
			} catch (JSONException e) {
			}
		}
		return faqhtml;
	}
	
	public static String getHelpHtml() {
		String helphtml = "";
		if (Feedback_InfoJson != "") {
			try {
				JSONObject jsonObject = new JSONObject(Feedback_InfoJson);
				if (jsonObject != null) {
					helphtml = jsonObject.optString("helphtml");
				}
			} catch (JSONException e) {
			}
		}
		return helphtml;
	}
}
