package com.lanveria.standin.godsdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.lanveria.godsdk.callback.ActivityLifeCycleListener;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.IAPListener;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.core.GodSDK;
import com.lanveria.godsdk.protocol.SDKPluginProtocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in base of the channel plugins that GodSDK loads besides UCIAPSdk (their channels' SDKs
 * are not to be had): init answers success, no quit step, every lifecycle call and release is
 * kept in {@link #told} ("Name call"), and a channel's app counts as installed only when the
 * package manager has it (a test installs it with its own call).
 */
public abstract class StandInPlugin implements SDKPluginProtocol {
	/** What the stand-in plugins were told, in order. */
	public static final List<String> told = Collections.synchronizedList(new ArrayList<String>());

	protected Activity mActivity;
	private final String mName;

	StandInPlugin(String name) {
		mName = name;
	}

	void tell(String call) {
		told.add(mName + " " + call);
		Log.i("StandIn", mName + " " + call);
	}

	/**
	 * Needs initSDK to have set mActivity. Before that, the null activity throws inside the try,
	 * so the app counts as not installed.
	 */
	boolean isInstalled(String packageName) {
		try {
			return mActivity.getPackageManager().getPackageInfo(packageName, 0) != null;
		} catch (Exception e) {
			return false;
		}
	}

	/** Answers a special method on the main thread: 30000/1 with the map, or 30100/-1. */
	static void answer(final SpecialMethodListener listener, final String method, final boolean ok,
			final Map<String, Object> map) {
		if (listener == null) {
			return;
		}
		GodSDK.runOnMainThread(new Runnable() {
			public void run() {
				// The caller's map is reused and gains a "method" entry; a null map is replaced by
				// a fresh one.
				Map<String, Object> result = map == null ? new HashMap<String, Object>() : map;
				result.put("method", method);
				CallbackStatus status = CallbackStatus.obtain();
				status.setMainStatus(ok ? 30000 : 30100);
				status.setSubStatus(ok ? 1 : -1);
				if (ok) {
					listener.onCallSuccess(status, result);
				} else {
					listener.onCallFailed(status, result);
				}
			}
		});
	}

	/** Answers a pay on the main thread: 20000 paid, otherwise failed with main 20100 and the answer as sub status. */
	static void answerPay(final IAPListener listener, final String pmode, final int answer) {
		GodSDK.runOnMainThread(new Runnable() {
			public void run() {
				if (listener == null) {
					return;
				}
				CallbackStatus status = CallbackStatus.obtain();
				// Example: answer 20102 gives main status 20100, sub status 20102 and onPayFailed.
				// Only 20000 counts as paid.
				status.setMainStatus(answer == 20000 ? 20000 : 20100);
				status.setSubStatus(answer);
				if (answer == 20000) {
					listener.onPaySuccess(status, pmode);
				} else {
					listener.onPayFailed(status, pmode);
				}
			}
		});
	}

	@Override
	public boolean initSDK(Activity activity, Map<String, String> parameters, final SDKListener initListener) {
		mActivity = activity;
		tell("initSDK");
		GodSDK.runOnMainThread(new Runnable() {
			public void run() {
				initListener.onInitSuccess(CallbackStatus.obtain());
			}
		});
		return true;
	}

	@Override
	public boolean isQuitRequired() {
		return false;
	}

	/**
	 * There is no quit step: quitListener is never called, matching isQuitRequired returning
	 * false.
	 */
	@Override
	public void quit(Activity activity, SDKListener quitListener) {
	}

	@Override
	public void release(Activity activity) {
		tell("release");
	}

	@Override
	public ActivityLifeCycleListener getActivityLifeCycleListener() {
		return mLifeCycle;
	}

	private final ActivityLifeCycleListener mLifeCycle = new ActivityLifeCycleListener() {
		public void onCreate(Activity activity) {
			tell("onCreate");
		}

		public void onStart(Activity activity) {
			tell("onStart");
		}

		public void onResume(Activity activity) {
			tell("onResume");
		}

		public void onRestart(Activity activity) {
			tell("onRestart");
		}

		public void onPause(Activity activity) {
			tell("onPause");
		}

		public void onStop(Activity activity) {
			tell("onStop");
		}

		public void onDestroy(Activity activity) {
			tell("onDestroy");
		}

		public void onNewIntent(Activity activity, Intent intent) {
			tell("onNewIntent " + (intent == null ? null : intent.getAction()));
		}

		public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
			tell("onActivityResult " + requestCode + " " + resultCode);
		}
	};
}
