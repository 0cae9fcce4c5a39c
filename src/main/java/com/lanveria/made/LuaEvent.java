/*
 * Static entry points that start HTTP post and update requests, cancel update downloads, forward a
 * call to the activity, and set the frame rate from the "SETFPS" dictionary (default 60).
 */
package com.lanveria.made;

import com.lanveria.entity.common.FPSController;

public class LuaEvent {
	public static void HttpPost()
	{
		new AppHttpPost().Execute();
	}
	
	public static void HttpGetUpdate()
	{		
		new AppHttpGetUpdate().Execute();
	}
	
	public static void HttpCancelUpdate()
	{
		AppHttpGetUpdate.cancelUpdateDownloadById();
	}
	
	public static void OnLuaCall()
	{
		AppActivity.mActivity.OnLuaCall();
	}

	public static void setFPS()
	{
		int fps = AppActivity.dict_get_int("SETFPS", "fps", 60);
		FPSController.setFPS(fps);
	}
}
