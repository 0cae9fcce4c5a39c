/*
 * Bridges QQ sharing between the game's Lua side and the GodSDKShare singleton. isSupportQQShare
 * asks the SDK's "qq" channel whether QQ is available and always answers Lua with a
 * QQisSupportForLua event. sendTextForLua passes the Lua JSON to the SDK unchanged. Lua receives
 * share results through the listener that setQQshareListener installs on the same singleton.
 */
package com.lanveria.entity.godsdk;

import android.util.Log;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.engineddz.Game;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.ShareListener;
import com.lanveria.godsdk.core.GodSDKShare;
import com.lanveria.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

public class GodSDKQQshareHelper {
	private static final int kFalse = 0;
	private static final int kTrue = 1;
	@SuppressWarnings("unchecked")
	public static void isSupportQQShare(){
		boolean flag = false;	
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("Activity", Game.mActivity);
			// The SDK returns an Object. A null or non-Boolean result makes the cast or unboxing
			// throw, which is caught and leaves flag false, so Lua still gets an event.
			flag = (Boolean) GodSDKShare.getInstance().callSpecialMethod("qq", "isSupportQQ",  params, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Map<String,Object> map = new HashMap<String,Object>();
		// Lua receives an integer rather than a boolean: flag is 1 when supported and 0 otherwise.
		map.put("flag", flag == true ? kTrue : kFalse);
		if(flag==true)
		{
			Log.i("isSupportQQShare", "true");
		}else
		{
			Log.i("isSupportQQShare", "false");
		}
		HandlerManager.getHandlerManager().luaCallEvent("QQisSupportForLua", new JsonUtil(map).toString());
	}
	public static void sendTextForLua(String json)
	{
		try {
		    // Exceptions are only printed, so a failed call sends no event to Lua from this
		    // method.
		    GodSDKShare.getInstance().share(Game.mActivity, json, "qq");	
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	public static void setQQshareListener()
	{
		// Each outcome is posted to the Lua thread as QQshareCallback. errCode is 0 for complete
		// and 1 for both error and cancel, so Lua cannot tell those two apart.
		GodSDKShare.getInstance().setShareListener( new ShareListener(){
			
			@Override
			public void onError(CallbackStatus status, String event, int eventCode) {
				// The map is final so the Runnable can read it later, when it runs on the Lua
				// thread.
				final Map<String, Object> map = new HashMap<String, Object>();
				map.put("errCode", 1);
				Game.mActivity.runOnLuaThread(new Runnable() {
					@Override
					public void run() {
						HandlerManager.getHandlerManager().luaCallEvent("QQshareCallback", new JsonUtil(map).toString());
					}
				});						
			}
			
			@Override
			public void onComplete(CallbackStatus status, String event, int eventCode) {
				final Map<String, Object> map = new HashMap<String, Object>();
				map.put("errCode", 0);
				Game.mActivity.runOnLuaThread(new Runnable() {
					@Override
					public void run() {
						HandlerManager.getHandlerManager().luaCallEvent("QQshareCallback", new JsonUtil(map).toString());
					}
				});					
				
			}
			
			@Override
			public void onCancel(CallbackStatus status, String event, int eventCode) {
				final Map<String, Object> map = new HashMap<String, Object>();
				map.put("errCode", 1);
				Game.mActivity.runOnLuaThread(new Runnable() {
					@Override
					public void run() {
						HandlerManager.getHandlerManager().luaCallEvent("QQshareCallback", new JsonUtil(map).toString());
					}
				});					
			}
		});
	}
}
