/*
 * Connects the game's Lua layer to the GodSDK account, payment, ads, push and analytics modules
 * through one lazily created singleton. init() registers the listener fields with each module,
 * sets debug modes, starts the SDK, and caches whether quit handling and a float view are
 * required. The activity lifecycle methods forward to ActivityAgent. Lua requests go straight to
 * the SDK, and its asynchronous results return through the listeners, which build a JSON payload
 * and post a named Lua event onto the Lua thread via Game.mActivity. A confirmed quit sets a flag
 * that onDestroy reads to release the SDK and kill the process.
 */
package com.lanveria.entity.godsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.engineddz.Game;
import com.lanveria.godsdk.callback.AccountListener;
import com.lanveria.godsdk.callback.AdsListener;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.IAPListener;
import com.lanveria.godsdk.callback.PushListener;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.core.ActivityAgent;
import com.lanveria.godsdk.core.AdsMode;
import com.lanveria.godsdk.core.AdsType;
import com.lanveria.godsdk.core.GodSDK;
import com.lanveria.godsdk.core.GodSDKAccount;
import com.lanveria.godsdk.core.GodSDKAds;
import com.lanveria.godsdk.core.GodSDKAnalytics;
import com.lanveria.godsdk.core.GodSDKIAP;
import com.lanveria.godsdk.core.GodSDKPush;
import com.lanveria.made.AppActivity;
import com.lanveria.push.getui.GeTuiHelper;
import com.lanveria.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GodSDKHelper {

	/**
	 * Cached by checkIsQuitRequired during init. quit() asks the SDK for its quit flow only when
	 * this is true.
	 */
	private boolean mIsQuitRequired = false;
	/**
	 * Cached during init. When true, the float view is shown on login success and on resume, and
	 * hidden on pause.
	 */
	private boolean mIsFloatViewRequired = false;
	/**
	 * Set true only by onQuitSuccess just before the activity finishes, so onDestroy can tell an
	 * SDK-confirmed quit from an ordinary destroy. onQuitCancel resets it.
	 */
	private boolean mShouldDestoryAndKillProcess = false;
	private static GodSDKHelper instance;

	/**
	 * Passed to setDebugMode on every module except ads, which uses mDebugADS instead.
	 */
	private static boolean mDebugSwitch = false;
	private static boolean mDebugADS = false;

	private GodSDKHelper() {
	}

	private void checkIsFloatViewRequired() {
		mIsFloatViewRequired = GodSDKAccount.getInstance().isFloatViewRequired();
	}

	private void checkIsQuitRequired() {
		mIsQuitRequired = GodSDK.getInstance().isQuitRequired();
	}

	/**
	 * Creation goes through synchronized initInstance, which checks for null again under the lock
	 * so that racing first calls don't each build a helper.
	 */
	public static GodSDKHelper getInstance() {
		if (instance == null) {
			initInstance();
		}
		return instance;
	}

	/**
	 * Sends godsdkSDKLogout with loginTag and a flag chosen by the account listener. The flag is 1
	 * for SDK logout success, -1 for failure, and 0 for onSDKLogout and onLogoutSuccess. The JSON
	 * is built on the calling thread and delivered on the Lua thread.
	 */
	private void godsdkSDKLogoutCallLuaBack(String loginTag, int flag) {
		Map map2log = new HashMap();
		map2log.put("loginTag", loginTag);
		map2log.put("flag", flag);
		Game.mActivity.runOnLuaThread(new Runnable() {
			public void run() {
				HandlerManager.getHandlerManager().luaCallEvent(
						"godsdkSDKLogout",
						new JsonUtil(map2log).toString());
			}
		});
	}

	/**
	 * Works like the logout callback but sends godsdkSDKSwitchAccount. userId is added only for a
	 * non-empty id, so failure and plain-notice payloads carry just loginTag and flag.
	 */
	private void godsdkSDKSwitchAccountCallLuaBack(String loginTag, int flag,
			String openid) {
		Map map2log = new HashMap();
		map2log.put("loginTag", loginTag);
		map2log.put("flag", flag);
		if (!TextUtils.isEmpty(openid)) {
			map2log.put("userId", openid);
		}

		Game.mActivity.runOnLuaThread(new Runnable() {
			public void run() {
				HandlerManager.getHandlerManager().luaCallEvent(
						"godsdkSDKSwitchAccount",
						new JsonUtil(map2log).toString());
			}
		});
	}

	private static synchronized void initInstance() {
		if (instance == null) {
			instance = new GodSDKHelper();
		}
	}

	/**
	 * Posts startThirdPartyLogin. Lua receives the tag under the key guidTag, not loginTag.
	 */
	private void loginCallLuaBack(int flag, String loginTag, String openid) {
		Map map2log = new HashMap();
		map2log.put("flag", flag); // 0 失败 1 成功
		map2log.put("guidTag", loginTag);
		if (!TextUtils.isEmpty(openid)) {
			// 登录成功,有loginid,登录取消不带loginid
			map2log.put("open_id", openid);
		}

		Game.mActivity.runOnLuaThread(new Runnable() {
			public void run() {
				HandlerManager.getHandlerManager().luaCallEvent(
						"startThirdPartyLogin",
						new JsonUtil(map2log).toString());
			}
		});

	}

	/**
	 * result is forwarded unchanged as the body of the payResult event, for example {"ret":0}.
	 */
	private void payResultCallLua(final String result) {
		Game.mActivity.runOnLuaThread(new Runnable() {
			public void run() {
				HandlerManager.getHandlerManager().luaCallEvent("payResult",
						result);
			}
		});
	}

	/**
	 * Maps payment outcomes to a ret code for Lua: 0 for success, 2 for sub-status 20101, and 1
	 * for 20100 and every other failure.
	 */
	private IAPListener mIAPListener = new IAPListener() {

		public void onPaySuccess(CallbackStatus status, String pmode) {
			
			Log.i("onPaySuccess", "00000000000000000000000000");
			try {
				// On success the SDK's own extras map gets ret added, so Lua receives the SDK
				// fields plus ret; with no extras only {"ret":0} is sent. If building or posting
				// throws, the exception is only printed and Lua gets no payResult.
				Map extras = status.getExtras();
				if (extras != null) {
					Log.i("onPaySuccess", "000000000000000000000000001");
					extras.put("ret", 0);
					payResultCallLua((new JsonUtil(extras)).toString());
				} else {
					Log.i("onPaySuccess", "000000000000000000000000002");
					payResultCallLua("{\"ret\":0}");
				}
			} catch (Exception e) {
				Log.i("onPaySuccess", "000000000000000000000000003");
				e.printStackTrace();
			}
		}

		public void onPayFailed(CallbackStatus status, String pmode) {
			
			Log.i("onPayFailed", "00000000000000000000000000");
			try{
				// Hides the soft keyboard before reporting. Any exception here, such as when no
				// view holds focus, is printed and does not stop the result from being sent.
				final InputMethodManager imm = (InputMethodManager) Game. mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				com.lanveria.util.Log.i("tag", "active:" + imm.isActive());
				imm.hideSoftInputFromWindow(Game. mActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}catch(Exception e){
				e.printStackTrace();
			}
			if (status.getSubStatus() == 20100) {
				// 20100 支付过程中用户取消
				Log.i("onPayFailed", "000000000000000000000000001");
				payResultCallLua("{\"ret\":1}");
			} else if (status.getSubStatus() == 20101) {
				// 20101 支付过程中关闭
				Log.i("onPayFailed", "000000000000000000000000002");
				payResultCallLua("{\"ret\":2}");
			} else {
				// 其它失败
				Log.i("onPayFailed", "000000000000000000000000003");
				payResultCallLua("{\"ret\":1}");
			}
		}
	};
	
	
	private AccountListener mAccountListener = new AccountListener() {

		@Override
		public void onSDKLogout(CallbackStatus status, String loginTag) {
			godsdkSDKLogoutCallLuaBack(loginTag, 0);
		}

		@Override
		public void onSDKLogoutSuccess(CallbackStatus status, String loginTag) {
			godsdkSDKLogoutCallLuaBack(loginTag, 1);
		}

		@Override
		public void onSDKLogoutFailed(CallbackStatus status, String loginTag) {
			godsdkSDKLogoutCallLuaBack(loginTag, -1);
		}

		@Override
		public void onSwitchAccountSuccess(CallbackStatus status, String loginTag) {
			// The user id for the tag is fetched from the SDK and sent as open_id on
			// startThirdPartySwitchAccount. The failure path sends no id.
			String userId = GodSDKAccount.getInstance().getUserId(Game.mActivity, loginTag);
			switchAccountCallLuaback(1, loginTag, userId);
		}

		@Override
		public void onSwitchAccountFailed(CallbackStatus status, String loginTag) {
			switchAccountCallLuaback(0, loginTag, null);
		}

		@Override
		public void onLogoutSuccess(CallbackStatus status, String loginTag) {
			// A normal logout reports flag 0, the same value as onSDKLogout. Failures of this kind
			// send nothing to Lua.
			godsdkSDKLogoutCallLuaBack(loginTag, 0);
		}

		@Override
		public void onLogoutFailed(CallbackStatus status, String loginTag) {
		}

		@Override
		public void onLoginSuccess(CallbackStatus status, String loginTag) {
			// The float view appears once the user is logged in, and onPause and onResume toggle
			// it afterwards.
			if (mIsFloatViewRequired) {
				GodSDKAccount.getInstance().showFloatView(Game.mActivity);
			}

			String openid = GodSDKAccount.getInstance().getUserId(Game.mActivity, loginTag);

			loginCallLuaBack(1, loginTag, openid);
		}

		@Override
		public void onLoginFailed(CallbackStatus status, String loginTag) {
			// 登录失败或者取消不带loginid
			loginCallLuaBack(0, loginTag, null);
		}

		@Override
		public void onSDKSwitchAccountSuccess(CallbackStatus status,
				String loginTag) {
			String userId = GodSDKAccount.getInstance().getUserId(Game.mActivity, loginTag);

			godsdkSDKSwitchAccountCallLuaBack(loginTag, 1, userId);
		}

		@Override
		public void onSDKSwitchAccountFailed(CallbackStatus status,
				String loginTag) {
			godsdkSDKSwitchAccountCallLuaBack(loginTag, -1, null);
		}

		@Override
		public void onSDKSwitchAccount(CallbackStatus status, String loginTag) {
			godsdkSDKSwitchAccountCallLuaBack(loginTag, 0, null);
		}
	};

	private SDKListener mSDKListner = new SDKListener() {

		@Override
		public void onQuitSuccess(CallbackStatus status) {
			// The flag must be set before finish(), because the onDestroy that follows reads it to
			// decide whether to release the SDK and kill the process.
			mShouldDestoryAndKillProcess = true;
			Game.mActivity.finish();
		}

		@Override
		public void onQuitCancel(CallbackStatus status) {
			mShouldDestoryAndKillProcess = false;
		}

		@Override
		public void onInitSuccess(CallbackStatus status) {

		}

		@Override
		public void onInitFailed(CallbackStatus status) {

		}
	};

	public void init() {

		// Listeners are registered before initSDK so that callbacks raised during initialization
		// already have a receiver.
		GodSDK.getInstance().setSDKListener(mSDKListner);

		GodSDKIAP.getInstance().setIAPListener(mIAPListener);
		GodSDKAccount.getInstance().setAccountListener(mAccountListener);
		GodSDKPush.getInstance().setPushListener(mPushListener);

		GodSDK.getInstance().setDebugMode(mDebugSwitch);
		GodSDKIAP.getInstance().setDebugMode(mDebugSwitch);
		GodSDKAccount.getInstance().setDebugMode(mDebugSwitch);
		GodSDKPush.getInstance().setDebugMode(mDebugSwitch);
		GodSDKAnalytics.getInstance().setDebugMode(mDebugSwitch);

		GodSDKAds.getInstance().setAdsListener(mAdsListener);
		GodSDKAds.getInstance().setDebugMode(mDebugADS);

		 // The iterator passed to initSDK yields 20001 through 20100, which is 100 values, because
		 // next() pre-increments from 20000 and hasNext stops at 20100.
		 GodSDK
		 .getInstance()
		 .initSDK(
		 Game.mActivity,
		 new GodSDK.IGodSDKIterator<Integer>() {
		 private int current = 20000;
		 private final int end = 20100;
		
		 @Override
		 public boolean hasNext() {
		 return current < end;
		 }
		
		 @Override
		 public Integer next() {
		 return ++current;
		 }
		 });

		// Both queries run after initSDK and their results are cached. quit, onPause, onResume and
		// onLoginSuccess later read these cached values rather than asking the SDK again.
		checkIsQuitRequired();
		checkIsFloatViewRequired();
		
		GeTuiHelper.loadLastClientId(Game.mActivity);

		// 在启动时
		GodSDKPush.getInstance().turnOnPush(Game.mActivity);

		// 设置会话的间隔时间为60秒
		GodSDKAnalytics.getInstance().setSessionContinueMillis(1 * 60 * 1000);

		// 自动捕获异常
		GodSDKAnalytics.getInstance().setCatchUncaughtExceptions(Game.mActivity,
				true);

	}

	public boolean isQuitRequired() {
		return mIsQuitRequired;
	}

	/**
	 * 是否支持切换账号
	 * 
	 * @param channelId
	 */
	public void isSupportSwitchAccountForLua(String channelId) {
		// Unlike the callback paths, this calls luaCallEvent directly on the calling thread
		// instead of posting to the Lua thread. The answer is sent as isSupport 1 or 0.
		boolean isSupport = GodSDKAccount.getInstance().isSupportSwitchAccount(
				channelId);
		int isSupportValue = isSupport ? 1 : 0;
		Map map2log = new HashMap();
		map2log.put("isSupport", isSupportValue);

		HandlerManager.getHandlerManager().luaCallEvent(
				"isGodSDKSupportSwitchAccount",
				new JsonUtil(map2log).toString());
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ActivityAgent.onActivityResult(Game.mActivity, requestCode, resultCode,
				data);
	}

	public void onCreate() {
		ActivityAgent.onCreate(Game.mActivity);
	}

	public void onDestroy() {
		ActivityAgent.onDestroy(Game.mActivity);
		// Only a quit confirmed through onQuitSuccess reaches the release. Ordinary destroys skip
		// it and leave the process running.
		if (mShouldDestoryAndKillProcess) {
			// 显式退出
			GodSDK.getInstance().release(Game.mActivity);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	public void onNewIntent(Intent intent) {
		ActivityAgent.onNewIntent(Game.mActivity, intent);
	}

	public void onPause() {
		ActivityAgent.onPause(Game.mActivity);
		if (mIsFloatViewRequired) {
			GodSDKAccount.getInstance().hideFloatView(Game.mActivity);
		}
	}

	public void onRestart() {
		ActivityAgent.onRestart(Game.mActivity);
	}

	public void onResume() {
		ActivityAgent.onResume(Game.mActivity);
		if (mIsFloatViewRequired) {
			GodSDKAccount.getInstance().showFloatView(Game.mActivity);
		}
	}

	public void onStart() {
		ActivityAgent.onStart(Game.mActivity);
	}

	public void onStop() {
		ActivityAgent.onStop(Game.mActivity);
	}

	/**
	 * Does nothing when the SDK reported no quit requirement. requestGodSDKQuit, by contrast,
	 * calls quit unconditionally.
	 */
	public void quit() {
		if (mIsQuitRequired) {
			GodSDK.getInstance().quit(Game.mActivity);
		}
	}

	/**
	 * If ad channels are available, an exit-mode fullscreen ad is shown and the exit decision
	 * arrives later through mAdsListener. If there are none, Lua is sent requestExitGame with
	 * {"state":1} at once.
	 */
	public void requestGodSDKADS() {

		Set<String> ads = GodSDKAds.getInstance().getSupportingAdsChannels();

		if (ads != null && !ads.isEmpty()) {
			JSONObject jo = new JSONObject();
			// If adding an option throws, the exception is printed and the ad is still requested
			// with whatever fields were already set.
			try {
				jo.put("AdsChannel", GodSDKAds.getInstance()
						.getDefaultAdsChannel());
				jo.put("desc", "single");
				jo.put("isCancel", true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			GodSDKAds.getInstance().showAds(Game.mActivity,
					AdsType.AD_TYPE_FULLSCREEN, AdsMode.ADS_MODE_EXIT,
					jo.toString());
		} else {
			Game.mActivity.runOnLuaThread(new Runnable() {
				public void run() {
					HandlerManager.getHandlerManager().luaCallEvent(
							"requestExitGame", "{\"state\":" + 1 + "}");
				}
			});
		}

	}

	public void requestGodSDKPay(String pmode, String payInfo) {
		GodSDKIAP.getInstance().requestPay(Game.mActivity, pmode, payInfo);
	}

	public void requestGodSDKQuit() {
		GodSDK.getInstance().quit(Game.mActivity);
	}

	public void requestLogin(String loginTag) {
		GodSDKAccount.getInstance().requestLogin(Game.mActivity, loginTag);
	}

	private void switchAccountCallLuaback(int flag, String loginTag,
			String openid) {
		Map map2log = new HashMap();
		map2log.put("flag", flag); // 0 失败 1 成功
		map2log.put("guidTag", loginTag);
		if (!TextUtils.isEmpty(openid)) {
			// 登录成功,有loginid,登录取消不带loginid
			map2log.put("open_id", openid);
		}

		Game.mActivity.runOnLuaThread(new Runnable() {
			public void run() {
				HandlerManager.getHandlerManager().luaCallEvent(
						"startThirdPartySwitchAccount",
						new JsonUtil(map2log).toString());
			}
		});
	}

	public void requestSwitchAccount(String loginTag) {
		GodSDKAccount.getInstance().requestSwitchAccount(Game.mActivity,
				loginTag);
	}

	private AdsListener mAdsListener = new AdsListener() {

		@Override
		public void onCallBack(CallbackStatus status, String s) {
			GodSDK.getInstance().getDebugger().i("quit ....");
			// Only main status 50900 triggers the requestExitGame event; every other ad callback
			// is just logged.
			if (status.getMainStatus() == 50900) {
				Game.mActivity.runOnLuaThread(new Runnable() {
					public void run() {
						HandlerManager.getHandlerManager().luaCallEvent(
								"requestExitGame", "{\"state\":" + 1 + "}");
					}
				});
			}
		}

	};

	/**
	 * Runs only when the IAP module reports support for checkAccount on pmode "265". The activity
	 * is passed in the map under the key "activity".
	 */
	public void AlipaySimpleCheckAccount(Activity act) {
		if (GodSDKIAP.getInstance().isSupportMethod("265",
				"checkAccount")) {
			Map map = new HashMap();
			map.put("activity", act);
			GodSDKIAP.getInstance().callSpecialMethod("265",
					"checkAccount", map,
					new SpecialMethodListener() {
						public void onCallSuccess(CallbackStatus status, Map map) {
							try {
								// The Boolean result becomes "1" or "0" and is stored in the Lua
								// dictionary _AlixCheckAccountResult under the key result. A
								// missing or non-Boolean result throws, is printed, and stores
								// nothing. The failure callback stores nothing either.
								final String result = ((Boolean) (map)
										.get("result")).booleanValue() ? "1" : "0";
								AppActivity.mActivity
										.runOnLuaThread(new Runnable() {
											public void run() {
												AppActivity.dict_set_string(
														"_AlixCheckAccountResult",
														"result", result);
											}
										});
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onCallFailed(CallbackStatus status, Map map) {

						}

					});
		}
	}

	/**
	 * Reads the method name from the JSON params; for example, {"method":"foo"} calls foo. Empty,
	 * unparsable or method-less params make no SDK call and send nothing to Lua. The SDK receives
	 * the activity under "Activity" and the raw string under "params".
	 */
	public void callSpecialMethod(String pamams){
		Map map = new HashMap();
		map.put("Activity", Game.mActivity);
		map.put("params", pamams);
		String methodName = "";
		if (!TextUtils.isEmpty(pamams)) {
			try {
				JSONObject jo = new JSONObject(pamams);
				methodName = jo.optString("method", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		if (!"".equals(methodName)) {
			GodSDKAccount.getInstance().callSpecialMethod(methodName, map, new SpecialMethodListener(){

				@Override
				public void onCallSuccess(CallbackStatus status, Map map) {
					// This methodName is read from the result map only for logging. Lua receives
					// the whole result map as godsdkSDKSpecialMethodCall.
					String methodName = (String) map.get("method");
					GodSDK.getInstance().getDebugger().d("---- godsdkHelper---->callSpecialMethod suc content:;methodName:" + methodName);
					Game.mActivity.runOnLuaThread(new Runnable() {
						public void run() {
							
							HandlerManager.getHandlerManager().luaCallEvent("godsdkSDKSpecialMethodCall",
									new JsonUtil(map).toString());
							
						}
					});
		
				}

				@Override
				public void onCallFailed(CallbackStatus status, Map map) {
					// Failures are only logged; Lua receives no event.
					String methodName = (String) map.get("method");
					GodSDK.getInstance().getDebugger().d("---- godsdkHelper-------->callSpecialMethod failed content:;methodName:" + methodName);
				}
			});
		}		
		
	}
	
	public String getDefaultLoginTagsForLua(){
		return GodSDKAccount.getInstance().getDefaultLoginTag();
	}
	
	public Set<String> getSupportLoginTagsForLua(){
		return GodSDKAccount.getInstance().getSupportLoginTags();
	}
	
	public Set<String> getSupportingPmodesForLua(){
		return GodSDKIAP.getInstance().getSupportingPmodes();
	}
	
	public String getChannelSymbol(Context ctx){
		return GodSDK.getChannelSymbol(ctx);
	}
	
	/**
	 * Every push callback is empty. The listener is registered in init, but its results are not
	 * forwarded to Lua.
	 */
	private PushListener mPushListener = new PushListener() {

		@Override
		public void onAddAliasSuccess(CallbackStatus status, String loginTag) {
			
		}

		@Override
		public void onAddAliasFailed(CallbackStatus status, String errorMsg) {
			
		}

		@Override
		public void onRemoveAliasSuccess(CallbackStatus status, String extras) {
			
		}

		@Override
		public void onRemoveAliasFailed(CallbackStatus status, String extras) {
			
		}

		@Override
		public void onSetTagsSuccess(CallbackStatus status, String extras) {
			
		}

		@Override
		public void onSetTagsFailed(CallbackStatus status, String extras) {
			
		}

		@Override
		public void onRemoveTagsSuccess(CallbackStatus status, String extras) {
			
		}

		@Override
		public void onRemoveTagsFailed(CallbackStatus status, String extras) {
			
		}
		
	};
}
