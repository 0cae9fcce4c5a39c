/*
 * Connects the UCGameSdk and SDKCore payment library to the GodSDK plugin protocols. initSDK
 * registers initCallBack and payCallBack and then starts init, and the init result sets
 * isInitSuccess, which the inner UCPay checks before every pay. A pay turns its JSON parameters
 * into Intent extras for SDKCore.pay, and its result flows through payCallBack to responsePay. The
 * special calls reset the shared paramsMap, record specialMethodTag and call exec, and
 * specialCallBack fills the map for responseSpecialMethod. Each response runs on the main thread
 * and clears its listener after reporting.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.uc.gamesdk.sa.UCGameSdk;
import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;
import cn.uc.paysdk.SDKCore;
import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.face.commons.SDKError;

import com.lanveria.godsdk.callback.ActivityLifeCycleListener;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.IAPListener;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.protocol.IAPPluginProtocol;
import com.lanveria.godsdk.protocol.SDKPluginProtocol;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UCIAPSdk implements SDKPluginProtocol {
	/**
	 * The pay mode returned by getPmode and attached to every pay result and special-method
	 * result.
	 */
	private static final String UC_PMODE = "617";
	private UCPay mPay;
	private SDKListener mInitListener;
	private IAPListener mIapListener;
	/**
	 * Stays false until initCallBack receives status 0; while it is false, pay fails at once.
	 */
	private boolean isInitSuccess;
	private ActivityLifeCycleListener mActivityLifeCycleListener;
	private SpecialMethodListener mSpecialListener;
	/**
	 * Holds the name of the latest special call; specialCallBack reads it for its log and for the
	 * "method" entry, so a second call made before the first answers overwrites it.
	 */
	private String specialMethodTag;
	/**
	 * A single result map shared by all special calls, created or emptied by checkMap at the start
	 * of each call.
	 */
	private Map<String, Object> paramsMap;
	/**
	 * Registered as callback 1 in initSDK and also passed to SDKCore.pay; response type 100 only
	 * logs, type 101 reports success, and any other type is ignored.
	 */
	private SDKCallbackListener payCallBack = new SDKCallbackListener() {

		@Override
		public void onSuccessful(int status, Response sucessResponse) {

			if (sucessResponse.getType() == 100) {
				// 初始化SDK成功
				GodSDK.getInstance().getDebugger().i("UCPAY init success");
			} else if (sucessResponse.getType() == 101) {
				// 支付成功
				GodSDK.getInstance().getDebugger().i("UCIAP pay success");
				sucessResponse.setMessage("00");
				responsePay(20000, 20000, "支付成功！");
			}
		}

		@Override
		public void onErrorResponse(SDKError result) {
			GodSDK.getInstance().getDebugger()
					.i("UCIAP pay failed: " + result.getMessage());
			// Main status 20100 routes this to onPayFailed, and the library's own error code
			// becomes the sub status.
			responsePay(20100, result.getCode(),
					result.getMessage());
		}
	};

	/**
	 * The IAP plugin that getPluginByType(IAP) returns; it reads and writes the outer instance's
	 * listeners and state.
	 */
	public class UCPay implements IAPPluginProtocol {

		@Override
		public String isLoginRequired() {
			return null;
		}

		@Override
		public String getPmode() {
			return UC_PMODE;
		}

		@Override
		public void pay(Activity activity, String params, IAPListener listener) {
			GodSDK.getInstance().getDebugger()
					.i("UCPAY do pay,params: " + params);
			// Only an empty slot takes the new listener. responsePay clears the slot after
			// reporting, but a pay started before the earlier one reports sends its result to the
			// earlier listener.
			if (null == mIapListener) {
				mIapListener = listener;
			}
			// Before init has succeeded the pay fails at once.
			if (isInitSuccess == false) {
				GodSDK.getInstance().getDebugger()
						.i("UCIAPSdk init failed.");
				responsePay(20100, 20100, "UCIAPSdk init failed.");
			} else {
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(params);
					// getString throws when appName, amount or productName is missing, which lands
					// in the catch with status 20103; the other keys default to "".
					String appName = jsonObj.getString("appName");
					String amount = jsonObj.getString("amount");
					String productName = jsonObj.getString("productName");
					String orderId = jsonObj.optString("orderId", "");
					String attachInfo = jsonObj.optString("attachInfo", "");
					String notifyURL = jsonObj.optString("notifyURL", "");
					String payCode = jsonObj.optString("payCode", "");
					String toolsDesc = jsonObj.optString("toolsDesc", "");

					Intent intent = new Intent();
					intent.putExtra("app_name", appName);
					intent.putExtra("order_amount", amount);
					intent.putExtra("product_name", productName);
					intent.putExtra("cp_order_id", orderId);
					intent.putExtra("attach_info", attachInfo);
					intent.putExtra("notify_url", notifyURL);
					// pay_code and tools_des are added only when non-empty, while the other extras
					// are always set, even to "".
					if (!"".equals(payCode)) {
						intent.putExtra("pay_code", payCode);
					}
					if (!"".equals(toolsDesc)) {
						intent.putExtra("tools_des", toolsDesc);
					}
					SDKCore.pay(activity, intent, payCallBack);

				} catch (Exception e) {
					GodSDK.getInstance().getDebugger()
							.i("UCIAP pay params error.");
					responsePay(20103, 20103,
							"参数有误");
					e.printStackTrace();
				}
			}
		}

		public void uploadScore(Map<String, Object> map, SpecialMethodListener listener) {
			if (mSpecialListener == null) {
				mSpecialListener = listener;
			}
		
			checkMap();
			String score = null;
			if (map != null) {
				// With a null map, score stays null, and JSONObject.put with a null value leaves
				// the key out, so the bundle carries "{}".
				score = (String) map.get("score");
			}
			specialMethodTag = "uploadScore";
			JSONObject jsonObject = new JSONObject();

			try {
				GodSDK.getInstance().getDebugger()
				.i("UCPAY do uploadScore.");
				jsonObject.put("score", score);
				Bundle bundle = new Bundle();
				bundle.putString("key_upload_board_data_json",
						jsonObject.toString());
				// The outcome arrives through specialCallBack, not through a return value.
				UCGameSdk.defaultSdk().exec("exec_upload_board_data", bundle,
						specialCallBack);
			} catch (Exception e) {
				GodSDK.getInstance().getDebugger()
						.i("UCPAY uploadScore params error.");
				e.printStackTrace();
			}
		}

		public void openBroad(Map<String, Object> map, SpecialMethodListener listener) {
			if (mSpecialListener == null) {
				mSpecialListener = listener;
			}
			checkMap();
			specialMethodTag = "openBroad";

			GodSDK.getInstance().getDebugger()
			.i("UCPAY do openBroad.");
			// The map is not used here, and exec receives no bundle.
			UCGameSdk.defaultSdk().exec("exec_open_board", null, specialCallBack);
		}

		public void submitUserInfo(Map<String, Object> map, SpecialMethodListener listener) {
			if (mSpecialListener == null) {
				mSpecialListener = listener;
			}
			checkMap();
			String nickname = null;
			if (map != null) {
				nickname = (String) map.get("nickname");
			}
			specialMethodTag = "submitUserInfo";
			JSONObject jsonObject = new JSONObject();

			try {
				GodSDK.getInstance().getDebugger()
				.i("UCPAY do submitUserInfo.");
				jsonObject.put("nickname", nickname);
				Bundle bundle = new Bundle();
				bundle.putString("key_submit_userinfo_json",
						jsonObject.toString());
				UCGameSdk.defaultSdk().exec("exec_submit_userinfo", bundle,
						specialCallBack);
			} catch (Exception e) {
				GodSDK.getInstance().getDebugger()
						.i("UCPAY submitUserInfo params error.");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Registered as callback 0. Statuses other than -100 and 0 leave isInitSuccess unchanged, and
	 * responseInit is called in every case with the data string as its message.
	 */
	private UCCallbackListener<String> initCallBack = new UCCallbackListener<String>() {
		@Override
		public void callback(int statuscode, String data) {
			// -100: init failed, 0: init succeeded
			switch (statuscode) {
			case -100:
				isInitSuccess = false;
				break;
			case 0:
				isInitSuccess = true;
				break;
			}
			GodSDK.getInstance().getDebugger()
					.i("UCIAPSDK initSDK result: " + isInitSuccess);
			responseInit(data);
		}
	};
	/**
	 * Status 0 writes code and flag 1; any other status writes code -1 and flag 0. The map itself,
	 * not a copy, is then passed on, so the next special call's checkMap empties the same object.
	 */
	private UCCallbackListener<String> specialCallBack = new UCCallbackListener<String>() {
		@Override
		public void callback(int statuscode, String data) {
			switch (statuscode) {
			case 0:
				GodSDK.getInstance().getDebugger()
						.i("UCPAY do " + specialMethodTag + " success");
				paramsMap.put("code", UCPAYConstant.SPECIAL_METHOD_SUCCESS_CALL);
				paramsMap.put("flag", UCPAYConstant.SPECIAL_METHOD_SUCCESS_CALL);
				break;

			default:
				GodSDK.getInstance().getDebugger()
						.i("UCPAY do " + specialMethodTag + " failed");
				paramsMap.put("code", UCPAYConstant.SPECIAL_METHOD_FAILED_CALL);
				paramsMap.put("flag", UCPAYConstant.kFalse);
				break;
			}
			paramsMap.put("method", specialMethodTag);
			paramsMap.put("pmode", UC_PMODE);
			responseSpecialMethod(paramsMap);
		}
	};

	/**
	 * Main status 20000 calls onPaySuccess and any other value calls onPayFailed; for example,
	 * (20103, 20103, msg) reaches onPayFailed. The listener is cleared even when it was already
	 * null, so each listener gets at most one result.
	 */
	private void responsePay(int main, int sub, String msg) {
		final int mainStatus = main;
		final int subStatus = sub;
		final String info = msg;
		GodSDK.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (mIapListener != null) {
					CallbackStatus status = CallbackStatus.obtain();
					status.setMainStatus(mainStatus);
					status.setSubStatus(subStatus);
					status.setMsg(info);
					if (mainStatus == 20000) {
						mIapListener.onPaySuccess(status, UC_PMODE);
					} else {
						mIapListener.onPayFailed(status, UC_PMODE);
					}
				}
				mIapListener = null;
			}
		});
	}

	/**
	 * isInitSuccess is read when the runnable runs on the main thread. Success reports 0/0 and
	 * failure reports 100/100, and the listener is then cleared, so later init callbacks report
	 * nothing until initSDK sets a new one.
	 */
	private void responseInit(final String msg) {
		GodSDK.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (mInitListener != null) {
					CallbackStatus status = CallbackStatus.obtain();
					status.setMsg(msg);
					if (isInitSuccess) {
						status.setMainStatus(0);
						status.setSubStatus(0);
						mInitListener.onInitSuccess(status);
					} else {
						status.setMainStatus(100);
						status.setSubStatus(100);
						mInitListener.onInitFailed(status);
					}
					mInitListener = null;
				}
			}
		});
	}

	/**
	 * The sub status is the code from the map: 1 gives main status 30000 and onCallSuccess, and -1
	 * gives 30100 and onCallFailed.
	 */
	private void responseSpecialMethod(final Map<String, Object> map) {
		GodSDK.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (mSpecialListener != null) {
					CallbackStatus status = CallbackStatus.obtain();
					int code = (Integer) map.get("code");
					status.setSubStatus(code);
					status.setMsg("PP do SpecialMethod: " + code);
					
					if (code == UCPAYConstant.SPECIAL_METHOD_SUCCESS_CALL) {
						status.setMainStatus(30000);
						mSpecialListener.onCallSuccess(status, map);
					} else {
						status.setMainStatus(30100);
						mSpecialListener.onCallFailed(status, map);
					}
					mSpecialListener = null;
				}
			}
		});
	}
	/**
	 * Creates the pay plugin and a lifecycle listener whose only action is calling UCGameSdk exit
	 * in onDestroy.
	 */
	public UCIAPSdk(){
		GodSDK.getInstance().getDebugger()
		.i("UCIAPSdk constructor.");
		
		
		mPay = new UCPay();
		
		mActivityLifeCycleListener = new ActivityLifeCycleListener() {
			
			@Override
			public void onStop(Activity activity) {
				
			}
			
			@Override
			public void onStart(Activity activity) {
				
			}
			
			@Override
			public void onResume(Activity activity) {
				
			}
			
			@Override
			public void onRestart(Activity activity) {
				
			}
			
			@Override
			public void onPause(Activity activity) {
				
			}
			
			@Override
			public void onNewIntent(Activity activity, Intent intent) {
				
			}
			
			@Override
			public void onDestroy(Activity activity) {
				UCGameSdk.defaultSdk().exit(null);
			}
			
			@Override
			public void onCreate(Activity activity) {
				
			}
			
			@Override
			public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
				
			}
		};
	}
	private void checkMap() {
		if (paramsMap == null) {
			paramsMap = new HashMap<String, Object>();
		} else {
			paramsMap.clear();
		}
	}
	@Override
	public ActivityLifeCycleListener getActivityLifeCycleListener() {
		return mActivityLifeCycleListener;
	}

	@Override
	public Object getPluginByType(PluginType type) throws Exception {
		Object plugin = null;
		switch (type) {
		case IAP:
			plugin = mPay;
			break;
		case SDK:
			plugin = this;
			break;

		}
		return plugin;
	}

	/**
	 * Both callbacks are registered before init so that its result reaches them. The parameters
	 * are only logged, init gets an empty bundle, and the true returned means only that init was
	 * started; the outcome comes later through initCallBack.
	 */
	@Override
	public boolean initSDK(Activity activity, Map<String, String> parameters,
			SDKListener initListener) {
		GodSDK.getInstance().getDebugger()
				.i("UCIAPSDK initSDK params: " + parameters);

		mInitListener = initListener;

		UCGameSdk.defaultSdk().setCallback(0, initCallBack);
		UCGameSdk.defaultSdk().setCallback(1, payCallBack);

		Bundle bundle = new Bundle();

		UCGameSdk.defaultSdk().init(activity, bundle);
	
		return true;
	}

	@Override
	public boolean isQuitRequired() {
		return false;
	}

	@Override
	public void quit(Activity activity, SDKListener quitListener) {
		// 可以不实现次方法
	}

	@Override
	public void release(Activity activity) {
		// 可以不实现次方法
	}	
}
