/*
 * Forwards payment results to JsonUtil as string-keyed maps. onPayResponse builds its map on the
 * Lua thread, while savePayInfo builds one immediately and remembers the last order id it was
 * given.
 */
package com.lanveria.entity.pay.smspay;

import com.lanveria.made.AppActivity;
import com.lanveria.util.JsonUtil;

import java.util.TreeMap;

public class IapResponse 
{
	private int state;
	public static IapResponse mInstance = null;
	private String orderId = "";
	
	private String mResult;
	private String mMsg;
	
	public static IapResponse instance() 
	{
		if (mInstance == null)
		{
			mInstance = new IapResponse();
		}
		return mInstance;
	}
	
	//收到付费响应的时候应该调用此函数
	public void onPayResponse(String ret, String orderid, String msg, final int report, final String pmode) {
		// The values pass through fields, so the posted Runnable reads whatever the latest call
		// has stored by the time it runs.
		mResult = ret;
		orderId = orderid;
		mMsg = msg;
		AppActivity.mActivity.runOnLuaThread(new Runnable() {
			@Override
			public void run() {
		        TreeMap treemap=new TreeMap();
		        treemap.put("result", mResult);
		        treemap.put("serialNumber", orderId);
		        treemap.put("msg", mMsg);
		        treemap.put("report", report);
		        treemap.put("pmode", pmode);
				new JsonUtil(treemap);
			}
		});
	}
	
	//检测是否已经上报, 数据是否已经上报在这里返回
	public boolean savePayInfo(int pstate, String orderid, String pmode) {
		// Returns false without forwarding when the id is the one stored by the previous call.
		if(orderId == orderid) {
			return false;
		}
		state = pstate;
        orderId = orderid;
        TreeMap treemap=new TreeMap();
        treemap.put("pstate", state);
        treemap.put("serialNumber", orderId);
        treemap.put("pmode", pmode);
		new JsonUtil(treemap);
		return true;
	}
	
}
