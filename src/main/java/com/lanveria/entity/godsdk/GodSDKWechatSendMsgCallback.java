/*
 * Turns the outcome of a WeChat special-method call into a WeChatCallback event for Lua, posted
 * through runOnLuaThread. errCode is 1 on success and 0 on failure, the reverse of the QQ share
 * events. The status and the SDK's result map are ignored.
 */
package com.lanveria.entity.godsdk;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.engineddz.Game;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

class GodSDKWechatSendMsgCallback implements SpecialMethodListener {
	/**
	 * param is final so the Runnable can read it when it runs later on the Lua thread.
	 */
	public void onCallFailed(CallbackStatus status, Map map) {//分享失败
		final Map<String, Object> param = new HashMap<String, Object>();
		param.put("errCode", 0);
		Game.mActivity.runOnLuaThread(new Runnable() {	    			
	    		    @Override
	    		    public void run() {
	    				HandlerManager.getHandlerManager().luaCallEvent(
	    					     "WeChatCallback",
	    					     new JsonUtil(param).toString());
	    		    }
	    		   });
			}
	public void onCallSuccess(CallbackStatus status, Map map) {//分享成功
		final Map<String, Object> param = new HashMap<String, Object>();
		param.put("errCode", 1);
		Game.mActivity.runOnLuaThread(new Runnable() {	    			
	    		    @Override
	    		    public void run() {
	    				HandlerManager.getHandlerManager().luaCallEvent(
	    					     "WeChatCallback",
	    					     new JsonUtil(param).toString());
	    		    }
	    		   });
	}
}
