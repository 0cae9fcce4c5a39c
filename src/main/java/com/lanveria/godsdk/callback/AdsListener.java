/*
 * Single callback through which an ad channel reports its result.
 */
package com.lanveria.godsdk.callback;

public interface AdsListener {
	/**
	 * @param adsChannel the ad channel that answers
	 */
	void onCallBack(CallbackStatus status, String adsChannel);
}
