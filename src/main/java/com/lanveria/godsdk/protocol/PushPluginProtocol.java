/*
 * Contract for a push plugin, which GodSDKPush turns on with the app's single PushListener.
 */
package com.lanveria.godsdk.protocol;

import android.app.Activity;

import com.lanveria.godsdk.callback.PushListener;

/**
 * A push channel. Once turned on it hands its client id and the payloads it receives to the
 * app's push receiver.
 */
public interface PushPluginProtocol {
	void turnOnPush(Activity activity, PushListener listener);
}
