/*
 * Share outcome as error, completion or cancel, each with an event name and code.
 */
package com.lanveria.godsdk.callback;

public interface ShareListener {
	void onError(CallbackStatus status, String event, int eventCode);

	void onComplete(CallbackStatus status, String event, int eventCode);

	void onCancel(CallbackStatus status, String event, int eventCode);
}
