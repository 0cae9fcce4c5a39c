/*
 * Preloads music and sound effects on a background ThreadTask from JSON holding "music" and
 * "effect" arrays. It then tells Lua through the "preloadSound" event and asks the game handler to
 * close the start dialog.
 */
package com.lanveria.util;

import android.content.Context;

import com.lanveria.app.common.OnThreadTask;
import com.lanveria.app.common.ThreadTask;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.engineddz.Game;
import com.lanveria.made.AppActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThreadUtil{	
	public Context context;
	
	public ThreadUtil(){
		
	}
	
	public ThreadUtil(Context context){
		this.context = context;	
	}
	
	/**
	 * 
	 * 功能描述  在后台线程去预加载音频文件
	 * 参数说明 audioData 音频文件列表，json格式，包含music和effect数组
	 */
	public void doPreloadSound(final String audioData) {
		ThreadTask.start(Game.mActivity, "", false, new OnThreadTask() {
			@Override
			public void onUIBackPressed() {
			}
			@Override
			public void onThreadRun() {			    
				JSONObject json;
				try {
					// Malformed JSON ends the task silently, with nothing preloaded.
					json = new JSONObject(audioData);
				} catch (JSONException e1) {
					return;
				}
				JSONArray musicArray;
				try {
					// A missing "music" array throws and skips the effects as well. Entries whose
					// text is "null" are skipped in both arrays.
					musicArray = json.getJSONArray("music");
					for(int i = 0 ;i < musicArray.length() ;i++){
						String audioName = musicArray.getString(i);
						if(!audioName.equals("null")){
							AppActivity.preloadBackgroundMusic(audioName);
						}
					}
					
					JSONArray effect = json.getJSONArray("effect");
					for(int i = 0 ;i < effect.length() ;i++){
						String audioName = effect.getString(i);
						if(!audioName.equals("null")){
							AppActivity.preloadEffect(audioName);
						}
					}
				} catch (JSONException e) {
				}
			}
			@Override
			public void onAfterUIRun() {
			     // The Lua event is posted to the Lua thread, while the close message goes through
			     // Game's handler.
			     Game.mActivity.runOnLuaThread(new Runnable() {
					@Override
					public void run() {
						HandlerManager.getHandlerManager().luaCallEvent("preloadSound", "");
					}
                 });
				Game.getGameHandler().sendEmptyMessage(Game.HANDLER_CLOSE_START_DIALOG);
			}
		});
	}	
}
