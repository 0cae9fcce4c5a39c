/*
 * Payment results, each with the status and the pmode string.
 */
package com.lanveria.godsdk.callback;

public interface IAPListener {
	void onPaySuccess(CallbackStatus status, String pmode);

	void onPayFailed(CallbackStatus status, String pmode);
}
