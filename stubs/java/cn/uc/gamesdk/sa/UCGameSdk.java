package cn.uc.gamesdk.sa;

import android.app.Activity;
import android.os.Bundle;

import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;
import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKCallbackListener;

/**
 * Stand-in for the UC game SDK (standalone edition): init answers success to both callbacks
 * unless a test's own call sets initStatus, exec refuses (-1) unless a test's own call sets
 * acceptExec, exit answers 0. It keeps the last exec call for a test to read.
 */
public class UCGameSdk {
	private static final UCGameSdk sdk = new UCGameSdk();

	/** What init answers the SDK init listener: 0 (done) or -100 (failed). */
	public static int initStatus = 0;
	/** When true, exec answers 0 (done). */
	public static boolean acceptExec = false;
	/** The last exec call's action and bundle. */
	public static String lastExecAction;
	public static Bundle lastExecBundle;

	private UCCallbackListener<String> mInitListener;
	private SDKCallbackListener mPayInitListener;

	public static UCGameSdk defaultSdk() {
		return sdk;
	}

	/**
	 * 0: the SDK init listener (UCCallbackListener<String>); 1: the pay init listener
	 * (SDKCallbackListener).
	 */
	@SuppressWarnings("unchecked")
	public void setCallback(int type, Object listener) {
		if (type == 0) {
			mInitListener = (UCCallbackListener<String>) listener;
		} else if (type == 1) {
			mPayInitListener = (SDKCallbackListener) listener;
		}
	}

	/**
	 * The activity and params are ignored. Both listeners are called synchronously, the pay
	 * listener first, so a listener set after init hears nothing.
	 */
	public void init(Activity activity, Bundle params) {
		if (mPayInitListener != null) {
			mPayInitListener.onSuccessful(0, new Response(Response.LISTENER_TYPE_INIT));
		}
		if (mInitListener != null) {
			mInitListener.callback(initStatus, initStatus == 0 ? "init success" : "init failed");
		}
	}

	/**
	 * Records the call even when listener is null; no action is carried out.
	 */
	public void exec(String action, Bundle params, UCCallbackListener<String> listener) {
		lastExecAction = action;
		lastExecBundle = params;
		if (listener != null) {
			if (acceptExec) {
				listener.callback(0, action + " done");
			} else {
				listener.callback(-1, action + " refused");
			}
		}
	}

	public void exit(UCCallbackListener<String> listener) {
		if (listener != null) {
			listener.callback(0, "exit");
		}
	}
}
