/*
 * Lets Lua query WeChat capabilities and send text, web pages and images through GodSDKIAP's
 * special-method channel, with PMODE as the channel key on every call. The query methods reply at
 * once with a flag event of 1 or 0. The send methods parse a JSON argument from Lua, build a
 * parameter map and hand it to the SDK with the shared SEND_MSG_CALLBACK, which later reports the
 * result as a WeChatCallback event. Each send method swallows every exception, so malformed JSON
 * or a missing key sends nothing and emits no event.
 */
package com.lanveria.entity.godsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.engineddz.Game;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.core.GodSDKIAP;
import com.lanveria.iloveddz.uc.R;
import com.lanveria.util.JsonUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GodSDKWechatHelper {
	public static final String PMODE = "171"; //微信的 pmode 值
	private static final int kFalse = 0;
	private static final int kTrue = 1;
	private static final int kNone = -1;
	
	/**
	 * A single listener with no fields serves every send call, so a result cannot be matched to a
	 * particular request.
	 */
	private static final SpecialMethodListener SEND_MSG_CALLBACK = new GodSDKWechatSendMsgCallback();
	
	/**
	 * 检查微信版本
	 * @return 是否支持微信支付功能
	 */
	public static boolean isWXAppSupportPayment()
	{
		boolean WXPaySupport = false;
		try{
			// A null or non-Boolean result throws during the cast or unboxing, and the empty catch
			// leaves the answer false.
			WXPaySupport = (Boolean) GodSDKIAP.getInstance().callSpecialMethod(PMODE, "isWXAppSupportPayment", null, null);
		}catch(Exception e)
		{
		}
		return WXPaySupport;
	}
	
	public static void isWXAppSupportPaymentForLua()
	{
		// isWXAppSupportPayment answers false when the SDK call throws, so Lua always gets an event.
		try{
			boolean WXPaySupport = isWXAppSupportPayment();
			Map<String, Object> map = new HashMap<String,Object>();
		    map.put("flag", WXPaySupport==true?kTrue:kFalse);
		    HandlerManager.getHandlerManager().luaCallEvent("isWXAppSupportPaymentForLua", new JsonUtil(map).toString());
		}catch(Exception e)
		{
		}
	}
	
	/**
	 * 检查是否支持分享到朋友圈，结果回调给 Lua
	 */
	public static void isSupportSendToFriendsCirCleForLua()
	{
		boolean friendsCircleSupport = false;
		try{
			// Any exception, including a null or non-Boolean result, leaves the flag false, and
			// the event below is still sent.
			friendsCircleSupport = (Boolean) GodSDKIAP.getInstance().callSpecialMethod(PMODE, "isSupportSendToFriendsCircle", null, null);
		}catch(Exception e)
		{
		}
		Map<String, Object> map = new HashMap<String,Object>();
	    map.put("flag", friendsCircleSupport==true?kTrue:kFalse);
	    HandlerManager.getHandlerManager().luaCallEvent("weixinCheckSupportSendToFriendsCirCleForLua", new JsonUtil(map).toString());
	}
	
	/**
	 * 通过参数来判断是发送到朋友圈还是好友
	 * "isSendToFriendsCircle":true为朋友圈，false为好友
	 * @param param
	 */
	public static void sendTextForLua(String param)
	{
		try {
			JSONObject object = new JSONObject(param);
			// getString and getBoolean throw JSONException when a key is missing or has the wrong
			// type, which ends the method with nothing sent. Unlike the opt methods, they supply
			// no default.
			String strText = object.getString("text");
			boolean isSendToFriendsCircle = object.getBoolean("isSendToFriendsCircle");
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("text", strText);
			map.put("openId", "");
			map.put("circleOfFriends", isSendToFriendsCircle); //分享朋友圈 false为好友。
			GodSDKIAP.getInstance().callSpecialMethod(PMODE, "sendText", map, SEND_MSG_CALLBACK);
		}catch(Exception e)
		{
		}
	}
	
	public static void sendWebPageForLua(String param)
	{
		try {
			JSONObject object = new JSONObject(param);
			String strUrl = object.getString("url");
			String strTitle = object.getString("title");
			String strDescription = object.getString("desc");
			String strHeadPath = object.getString("headPath");
			boolean isSendToFriendsCircle = object.getBoolean("isSendToFriendsCircle");
			Bitmap thumb = null;
			// If headPath does not name an existing file, the app icon drawable becomes the
			// thumbnail. decodeFile returns null for a file it cannot decode, and that null is
			// passed on as the thumb.
			if(!(new File(strHeadPath).exists())){
				thumb = BitmapFactory.decodeResource(Game.mActivity.getResources(), R.drawable.icon);
			}else{
				thumb = BitmapFactory.decodeFile(strHeadPath);
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("url", strUrl);
			map.put("title", strTitle);
			map.put("desc", strDescription);
			map.put("openId", "");
			map.put("thumb", thumb);
			map.put("circleOfFriends", isSendToFriendsCircle); //分享朋友圈 false为好友。
			GodSDKIAP.getInstance().callSpecialMethod(PMODE, "sendWebPageWithThumb", map, SEND_MSG_CALLBACK);
		}catch(Exception e)
		{
		}
	}
 	/**
 	 * The caller supplies the bitmap, and only isSendToFriendsCircle is read from param.
 	 */
 	public static void takeScreenShotAndSendImageForLua(String param, Bitmap bitmap)
	{
		try {
			JSONObject object = new JSONObject(param);
			boolean isSendToFriendsCircle = object.getBoolean("isSendToFriendsCircle");
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("bitmap", bitmap);
			map.put("openId", "");
			map.put("circleOfFriends", isSendToFriendsCircle); //分享朋友圈 false为好友。
			GodSDKIAP.getInstance().callSpecialMethod(PMODE, "sendImage", map, SEND_MSG_CALLBACK);
		}catch(Exception e)
		{
		}
	}
	
	public static void takeScreenShotAndSendWebPageForLua(String param, Bitmap bitmap)
	{
		try {
			JSONObject object = new JSONObject(param);
			String strUrl = object.getString("url");
			String strTitle = object.getString("title");
			String strDescription = object.getString("desc");
			boolean isSendToFriendsCircle = object.getBoolean("isSendToFriendsCircle");
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("url", strUrl);
			map.put("title", strTitle);
			map.put("desc", strDescription);
			// The given bitmap is used directly as thumb, with no file lookup or fallback icon,
			// and this map has no openId entry.
			map.put("thumb", bitmap);
			map.put("circleOfFriends", isSendToFriendsCircle); //分享朋友圈 false为好友。
			GodSDKIAP.getInstance().callSpecialMethod(PMODE, "sendWebPageWithThumb", map, SEND_MSG_CALLBACK);
		}catch(Exception e)
		{
		}
	}
}
