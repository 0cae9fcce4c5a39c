/*
 * Mutable result holder passed to every listener callback; plugins and GodSDK fill it through
 * setters after obtain.
 */
package com.lanveria.godsdk.callback;

import java.util.Map;

/**
 * Result of a GodSDK call: a main status (e.g. 20000 pay success, 20100 pay failure, 30000/30100
 * special method success/failure, 50900 exit ad finished), a sub status, a message and optional
 * extras from the plugin.
 */
public class CallbackStatus {
	private int mMainStatus;
	private int mSubStatus;
	private String mMsg;
	private Map<String, Object> mExtras;

	/**
	 * Returns a new instance on every call, with both statuses 0 and the message and extras null.
	 */
	public static CallbackStatus obtain() {
		return new CallbackStatus();
	}

	public int getMainStatus() {
		return mMainStatus;
	}

	public void setMainStatus(int mainStatus) {
		mMainStatus = mainStatus;
	}

	public int getSubStatus() {
		return mSubStatus;
	}

	public void setSubStatus(int subStatus) {
		mSubStatus = subStatus;
	}

	public void setMsg(String msg) {
		mMsg = msg;
	}

	/**
	 * Null when the plugin gave no extras; otherwise a mutable map.
	 */
	public Map<String, Object> getExtras() {
		return mExtras;
	}

	public void setExtras(Map<String, Object> extras) {
		mExtras = extras;
	}

	@Override
	public String toString() {
		// For example, main 0, sub 0 and no message give "0/0 null".
		return mMainStatus + "/" + mSubStatus + " " + mMsg;
	}
}
