/*
 * Hosts a game whose logic runs in native code with Lua, and bridges Android services to it.
 * CreateApp sets up the window, the audio players, the accelerometer, the GL view, the message
 * handler and the network monitor. OnSetEnv then pushes app, device and GodSDK data into native
 * dictionaries. The public native wrappers run only on the GL view's thread and otherwise return a
 * default. Other threads post messages to AppHandler to show dialogs and edit boxes, and the
 * lifecycle callbacks pause and resume the receiver, the accelerometer and the GL view.
 */
package com.lanveria.made;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import cn.uc.gamesdk.sa.activity.UCSdkActivity;

import com.lanveria.app.common.IUnderControlDialog;
import com.lanveria.app.common.IUnderControlDialogMaster;
import com.lanveria.app.common.UnderControlDialogMasterImpl;
import com.lanveria.entity.godsdk.GodSDKHelper;
import com.lanveria.entity.godsdk.GodSDKWechatHelper;

import java.io.File;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;

public class AppActivity extends UCSdkActivity implements IUnderControlDialogMaster{
	/**
	 * Integer booleans written into native dictionaries, as setOtherInfos does for the "quit"
	 * flag; kNone is not used by any shown method.
	 */
	public static final int kFalse = 0;
	public static final int kTrue = 1;
	public static final int kNone = -1;
	/**
	 * Message codes for AppHandler; HANDLER_BACKGROUND_REMAIN is only posted by onPause and
	 * removed by onResume, and it reaches the default branch in handleMessage.
	 */
	public static final int HANDLER_OPENGL_NOT_SUPPORT = 2;
	public static final int HANDLER_HTTPPOST_TIMEOUT = 4;
	public static final int HANDLER_HTTPGET_UPDATE_TIMEOUT = 5;
	public static final int HANDLER_BACKGROUND_REMAIN = 3;
	private static final int HANDLER_SHOW_DIALOG=0;
	private static final int HANDLER_SHOW_EDIT=1;
	
	private static final int BACKGROUND_MAX_MS = 300000;//5分钟，5*60*1000
	
	/**
	 * The instance that last ran CreateApp; every static method that reaches the activity, GL view
	 * or edit box goes through it, so it must be set before they are called.
	 */
	public static AppActivity mActivity=null;
	private static AppMusic mBackgroundMusicPlayer = null;
	private static AppSound mSoundPlayer = null;
	private static AppAccelerometer mAccelerometer = null;
	/**
	 * Remembers whether the accelerometer was enabled through enableAccelerometer, so onPause and
	 * onResume only toggle the sensor when it was turned on.
	 */
	private static boolean mAccelerometerEnabled = false;
	private static Handler mHandler = null;
	private static NetworkType mNetworkType = null;
	public AppGLSurfaceView mGLView = null;
	public int mWidth = 0;
	public int mHeight = 0;
	private AppEditBoxDialog mEdit=null;
	private IUnderControlDialogMaster mDialogMaster;
	/**
	 * Filled by OnBeforeLuaLoad with a trailing separator, or left null or empty if the native
	 * store has no value.
	 */
	private String mImagePath = "";
	private String mAudioPath = "";
	
	static{
		System.loadLibrary("lua");
		System.loadLibrary("lanveria15");
	}
	
	/**
	 * Each wrapper below throws this and catches it straight away, so it never leaves the class;
	 * getError returns the given message or the default text.
	 */
	public static class IllegalThreadException extends Exception {
		private static final long serialVersionUID = 5014653039158031528L;
		private String mistake;
		public IllegalThreadException() {
			mistake = "can't call this function by current thread";
		}

		public IllegalThreadException(String message) {
			super(message);
			mistake = message;
		}

		public String getError() {
			return mistake;		
		}		
	}
	
	private static native int callLua(String functionCall);
	
	/**
	 * Every wrapper follows this pattern: if checkThread is false the native call is skipped and a
	 * fallback is returned, here -1, the passed default for getters, or null for string getters.
	 */
	public static int call_lua(String functionCall) {
		try {
			if (!checkThread())
				throw new IllegalThreadException();
		} catch (IllegalThreadException e) {
			return -1;
		}	
		return callLua(functionCall);
	}
	
	private static native int dictGetInt(String section,String key,int nDefault);
	
	public static int dict_get_int(String section,String key,int nDefault){
		try {
			if (!checkThread())
				throw new IllegalThreadException();
		} catch (IllegalThreadException e) {
			return nDefault;
		}	
		return dictGetInt(section,key,nDefault);
	}
	
	private static native double dictGetDouble(String section,String key,double fDefault);
	
	public static double dict_get_double(String section,String key,double fDefault){
		try {
			if (!checkThread())
				throw new IllegalThreadException();
		} catch (IllegalThreadException e) {
			return fDefault;
		}	
		return dictGetDouble(section,key,fDefault);
	}
	
	private static native String dictGetString(String section,String key);
	
	public static String dict_get_string(String section,String key) {
		try {
			if (!checkThread())
				throw new IllegalThreadException();
		} catch (IllegalThreadException e) {
			return null;
		}		
		return dictGetString(section,key);
	}
	
	private static native int dictSetInt(String section,String key,int value);
	
	public static int dict_set_int(String section,String key,int value){
		try {
			if (!checkThread())
				throw new IllegalThreadException();
		} catch (IllegalThreadException e) {
			return -1;
		}	
		return dictSetInt(section,key,value);
	}
	
	private static native int dictSetDouble(String section,String key, double value);
	
	public static int dict_set_double(String section,String key,double value){
		try {
			if (!checkThread())
				throw new IllegalThreadException();
		} catch (IllegalThreadException e) {
			return -1;
		}	
		return dictSetDouble(section,key,value);
	}
	
	private static native int dictSetString(String section,String key,String value);
	
	public static int dict_set_string(String section,String key,String value){
		try {
			if (!checkThread())
				throw new IllegalThreadException();
		} catch (IllegalThreadException e) {
			return -1;
		}	
		return dictSetString(section,key,value);
	}
	
	private static native int dictDelete(String section);
	
	public static int dict_delete(String section) {
		try {
			if (!checkThread())
				throw new IllegalThreadException();
		} catch (IllegalThreadException e) {
			return -1;
		}
		return dictDelete(section);
	}
	
	private static native int sysSetInt(String section,int value);
	
	public static int sys_set_int(String section,int value){
		try {
			if (!checkThread())
				throw new IllegalThreadException();
		} catch (IllegalThreadException e) {
			return -1;
		}
		return sysSetInt(section,value);
	}
	
	private static native int sysSetString(String section,String value);
	
	public static int sys_set_string(String section,String value){
		try {
			if (!checkThread())
				throw new IllegalThreadException();
		} catch (IllegalThreadException e) {
			return -1;
		}		
		return sysSetString(section,value);
	}
	
	private static native int sysSetDouble(String section,double value);
	
	public static int sys_set_double(String section,double value){
		try {
			if (!checkThread())
				throw new IllegalThreadException();
		} catch (IllegalThreadException e) {
			return -1;
		}
		
		return sysSetDouble(section,value);
	}
	
	private static native int sysGetInt(String section,int defaultValue);
	
	public static int sys_get_int(String section,int value){
		try {
			if (!checkThread())
				throw new IllegalThreadException();
		} catch (IllegalThreadException e) {
			return value;
		}	
		return sysGetInt(section,value);
	}
	
	private static native String sysGetString(String section);
	
	public static String sys_get_string(String section){
		try {
			if (!checkThread())
				throw new IllegalThreadException();
		} catch (IllegalThreadException e) {
			return null;
		}	
		return sysGetString(section);
	}
	
	private static native double sysGetDouble(String section,double defaultValue);
	
	public static double sys_get_double(String section,double value){
		try {
			if (!checkThread())
				throw new IllegalThreadException();
		} catch (IllegalThreadException e) {
			return value;
		}	
		return sysGetDouble(section,value);
	}
	
	/**
	 * Needs mActivity and its mGLView to be set, which CreateApp does; called earlier it throws a
	 * NullPointerException.
	 */
	public static boolean checkThread(){
		return mActivity.mGLView.isGLThread();
	}

	public static native void nativeCloseIme(String replaceString,int length);
	
	/**
	 * Uses the private native setters directly, so unlike the public wrappers it makes no thread
	 * check. Each value goes under the "android_app_info" section. The uuid value comes from
	 * getIdentity, which keeps one id across launches.
	 */
	public void OnSetEnv(){
		String pkg = getPackageName();
	    PackageManager pm = getApplication().getPackageManager();
	    ApplicationInfo ai = null;
	    PackageInfo pi = null;
	    try {
	      ai = pm.getApplicationInfo(pkg, 0);
	      pi = pm.getPackageInfo(pkg, 0);
	    } catch (PackageManager.NameNotFoundException e) {
	      //shouldn't happen.
	    }
	    

	    String appinfoSection= "android_app_info";
	    //version code
	    int version_code = pi.versionCode;
	    dictSetInt(appinfoSection, "version_code", version_code);
	    
	    //version name
	    String version_name = pi.versionName;
	    dictSetString(appinfoSection, "version_name", version_name);
	    
	    //packages
	    dictSetString(appinfoSection, "packages", pkg);
	    
	    //apk path
	    String apk_path = ai.sourceDir;
	    dictSetString(appinfoSection, "apk_path", apk_path);

	    //lib path
	    String lib_path = getApplicationInfo().dataDir + "/lib";
	    dictSetString(appinfoSection, "lib_path", lib_path);
	    
	    //files path
	    String files_path = getApplication().getFilesDir().toString();
	    dictSetString(appinfoSection, "files_path", files_path);
	    
	    //sd path
	    String sd_path = Environment.getExternalStorageDirectory().getAbsolutePath();
	    dictSetString(appinfoSection, "sd_path", sd_path);
	    
	    //lang
	    String lang = Locale.getDefault().getLanguage();
	    dictSetString(appinfoSection, "lang", lang);
	    
	    //country
	    String country = Locale.getDefault().getCountry();
	    dictSetString(appinfoSection, "country", country);
	    
	    //uuid
		String identity = UUID.randomUUID().toString();
		identity = getIdentity();
	    dictSetString(appinfoSection, "uuid",identity);
		
	    //device_id
	    String device_id = "";
	    try {
	    	// A SecurityException from reading the device id is caught, and device_id keeps
	    	// whatever value it had, so the key is still written.
	    	TelephonyManager tm = (TelephonyManager)mActivity.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null)
            	device_id = tm.getDeviceId();
        } catch (java.lang.SecurityException e) {
			e.printStackTrace();
		}
		dictSetString(appinfoSection, "device_id", device_id);
		
		//将SD卡中脚本和声音等文件夹清理掉
		clearAllExternalStorageWhenInstall();
		
		// The eight storage-clear flags are set just before this call, on every run of OnSetEnv.
		setGodSDKInfoForLua();
	}
	
	//更新时清理SD卡资源
	private void clearAllExternalStorageWhenInstall() {
        // Writes the value 1 to eight system keys, one per storage folder type, each time it runs.
        int isClearWhenInstall = 1;
        sysSetInt("clear_storage_scripts_when_app_install", isClearWhenInstall);
        sysSetInt("clear_storage_audio_when_app_install", isClearWhenInstall);
        sysSetInt("clear_storage_fonts_when_app_install", isClearWhenInstall);
        sysSetInt("clear_storage_xml_when_app_install", isClearWhenInstall);
        sysSetInt("clear_storage_log_when_app_install", isClearWhenInstall);
        sysSetInt("clear_storage_temp_when_app_install", isClearWhenInstall);
        sysSetInt("clear_storage_user_when_app_install", isClearWhenInstall);
        sysSetInt("clear_storage_images_when_app_install", isClearWhenInstall);
    }
	
	protected void OnLuaCall(){
		
	}
	/**
	 * Appends a separator only to a non-empty path, so "/a/img" becomes "/a/img/". A null result
	 * stays null, and sys_get_string also returns null off the GL thread.
	 */
	protected void OnBeforeLuaLoad(){
		mImagePath = sys_get_string("storage_images");
		if (mImagePath != null && mImagePath.length() > 0)
			mImagePath += File.separator;
		mAudioPath = sys_get_string("storage_audio");
		if (mAudioPath != null && mAudioPath.length() > 0)
			mAudioPath += File.separator;
	}
	
	/**
	 * Called by terminateProcess before the process is killed.
	 */
	protected void onBeforeKillProcess(){
	}
	
	/**
	 * Reads "uuid" from the private preferences file "uuid". When the key is absent it makes a
	 * random UUID and commits it, so later calls return the same id until app data is cleared.
	 */
	public String getIdentity() {
		String UUID = null;
		//sharepreferences中有则直接取出，没有则创建；
		SharedPreferences uuidpreferences = getSharedPreferences("uuid",
				MODE_PRIVATE);
		UUID = uuidpreferences.getString("uuid", null);

		if (UUID == null) {
			UUID = java.util.UUID.randomUUID().toString();
			uuidpreferences.edit().putString("uuid", UUID);

			SharedPreferences.Editor editor = uuidpreferences.edit();
			editor.putString("uuid", UUID);
			editor.commit();//提交修改  
		}
		return UUID;
	}

	public String getImagePath() {
		return mImagePath;
	}
	
	public String getAudioPath() {
		return mAudioPath;
	}
	
	/**
	 * Like the audio wrappers below, this dereferences the static players that CreateApp creates,
	 * so calls before CreateApp throw a NullPointerException.
	 */
	public static void end() {
		mBackgroundMusicPlayer.end();
		mSoundPlayer.end();
	}

	public static void preloadBackgroundMusic(String path) {
		mBackgroundMusicPlayer.preloadBackgroundMusic(path);
	}
	
	public static boolean isBackgroundMusicPlaying() {
		return mBackgroundMusicPlayer.isBackgroundMusicPlaying();
	}
	public static void playBackgroundMusic(String path, boolean isLoop) {
		mBackgroundMusicPlayer.playBackgroundMusic(path, isLoop);
	}

	public static void pauseBackgroundMusic() {
		mBackgroundMusicPlayer.pauseBackgroundMusic();
	}

	public static void resumeBackgroundMusic() {
		mBackgroundMusicPlayer.resumeBackgroundMusic();
	}

	public static void rewindBackgroundMusic() {
		mBackgroundMusicPlayer.rewindBackgroundMusic();
	}

	public static void stopBackgroundMusic() {
		mBackgroundMusicPlayer.stopBackgroundMusic();
	}

	public static void setBackgroundMusicVolume(float volume) {
		mBackgroundMusicPlayer.setBackgroundVolume(volume);
	}

	public static float getBackgroundMusicVolume() {
		return mBackgroundMusicPlayer.getBackgroundVolume();
	}

	public static void preloadEffect(String path) {
		mSoundPlayer.preloadEffect(path);
	}

	public static int playEffect(String path, boolean isLoop) {
		return mSoundPlayer.playEffect(path, isLoop);
	}

	public static void pauseEffect(int soundId) {
		mSoundPlayer.pauseEffect(soundId);
	}

	public static void resumeEffect(int soundId) {
		mSoundPlayer.resumeEffect(soundId);
	}

	public static void stopEffect(int soundId) {
		mSoundPlayer.stopEffect(soundId);
	}

	public static void unloadEffect(String path) {
		mSoundPlayer.unloadEffect(path);
	}

	public static void pauseAllEffects() {
		mSoundPlayer.pauseAllEffects();
	}

	public static void resumeAllEffects() {
		mSoundPlayer.resumeAllEffects();
	}

	public static void stopAllEffects() {
		mSoundPlayer.stopAllEffects();
	}

	public static void setEffectsVolume(float volume) {
		mSoundPlayer.setEffectsVolume(volume);
	}

	public static float getEffectsVolume() {
		return mSoundPlayer.getEffectsVolume();
	}

	public static void enableAccelerometer() {
		// The flag is set before the sensor call so that onResume re-enables the sensor after a
		// pause.
		mAccelerometerEnabled = true;
		mAccelerometer.enable();
	}
	
	public static void disableAccelerometer() {
		mAccelerometerEnabled = false;
		mAccelerometer.disable();
	}

	public static void setAnimationInterval(double interval) {
		// Takes the interval in seconds and multiplies it by AppRenderer.NANOSECONDSPERSECOND; the
		// cast to long drops any fraction.
		AppRenderer.animationInterval = (long)(interval * AppRenderer.NANOSECONDSPERSECOND);
	}

	/**
	 * The extra edit options come through the thread-checked getters. Off the GL thread they fall
	 * back to 0, EX_INPUT_TYPE_NOT_USE, null, -1 and null. szReturn is passed as the title and old
	 * as the content. The box itself is built on the handler's thread.
	 */
	public static void openIMEEdit(String old,String szReturn,int nMaxLen,int nInput,int nInputFlag,int maxLength){
		int layoutEx = dict_get_int(AppEditBoxDialog.EX_DICT_TABLE_NAME, AppEditBoxDialog.EX_DICT_KEY_LAYOUTEX, 0);
		int modeEx = dict_get_int(AppEditBoxDialog.EX_DICT_TABLE_NAME, AppEditBoxDialog.EX_DICT_KEY_MODEEX, AppEditBoxDialog.EX_INPUT_TYPE_NOT_USE);
		String inputTips = dict_get_string(AppEditBoxDialog.EX_DICT_TABLE_NAME, AppEditBoxDialog.EX_DICT_KEY_INPUTTIPS);
		int minLength = dict_get_int(AppEditBoxDialog.EX_DICT_TABLE_NAME, AppEditBoxDialog.EX_DICT_KEY_MINLENGTH, -1);
		String minLengthTips = dict_get_string(AppEditBoxDialog.EX_DICT_TABLE_NAME, AppEditBoxDialog.EX_DICT_KEY_MINLENGTHTIPS);
		
		Message msg=new Message();
		msg.what=HANDLER_SHOW_EDIT;
		msg.obj=new EditBoxMessage(szReturn,old,nMaxLen,nInput,nInputFlag,maxLength
				,layoutEx, modeEx, inputTips, minLength, minLengthTips);
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Clearing mEdit lets the next HANDLER_SHOW_EDIT message create a fresh dialog; close runs on
	 * the calling thread, not through the handler.
	 */
	public static void closeIMEEdit(){
		if(mActivity.mEdit!=null){
			mActivity.mEdit.close();
			mActivity.mEdit = null;
		}

	}

	public static void showMessageBox(String szTitle,String szMsg){
		// Only a title exactly equal to "FATAL" shows a dialog; every other message is dropped. A
		// null title throws a NullPointerException.
		if(szTitle.compareTo("FATAL")==0){
			Message msg=new Message();
			msg.what=HANDLER_SHOW_DIALOG;
			msg.obj=new DialogMessage(szTitle,szMsg);
			mHandler.sendMessage(msg);
		}
	}
	
	// 创建新内容
	public boolean CreateApp(int id,int glViewId){
		// mActivity is set first, so it points to this instance even when the method returns false
		// below.
		mActivity = this;
		
		// 全屏显示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //检查是否在睡眠状态
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // While the keyguard restricts input the method returns false, before the players, GL
        // view, handler and network monitor exist, so those statics stay null or keep older
        // values.
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
             return false;
         }
        // 获取分辨率
        DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mWidth = dm.widthPixels;
		mHeight = dm.heightPixels;
		// 创建资源
		mAccelerometer = new AppAccelerometer(this);
		mBackgroundMusicPlayer = new AppMusic();
		mSoundPlayer = new AppSound();
		AppBitmap.setContext(this);
		mEdit=null;
		// 跳入Activity
		setContentView(id);
		// 获取glview
		mGLView = (AppGLSurfaceView) findViewById(glViewId);
		// 获取焦点
		mGLView.requestFocus();
		// 初始化句柄
		mHandler = new AppHandler();
		// 探测网络
		mNetworkType=new NetworkType(AppActivity.this);
		return true;
	}
	
	/**
	 * The OK listener does nothing itself; the dialog is dismissed by the button's normal
	 * behaviour.
	 */
	protected void showDialog(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				}).create().show();
	}
	
	/**
	 * Runs the subclass hook and finishes the activity, then releases both players, then kills its
	 * own process. Null checks let it run even if CreateApp did not finish.
	 */
	public static void terminateProcess() {
		if (null != mActivity) {
			mActivity.onBeforeKillProcess();
			mActivity.finish();
		}
		if (null != mBackgroundMusicPlayer) {
			mBackgroundMusicPlayer.Release();
		}
		if (null != mSoundPlayer) {
			mSoundPlayer.Release();
		}
		// Actual exit ...
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * The receiver is built in the constructor but only listens between onResume, which registers
	 * it, and onPause, which unregisters it.
	 */
	public static class NetworkType {
		
		private BroadcastReceiver receiver = null;
		
		public NetworkType(final Context context)
		{
			receiver = new BroadcastReceiver(){
				// The broadcast data is read on the receiver's thread and the writes are queued to
				// the GL thread, where dict_set_string passes its thread check.
				public void onReceive(Context context, Intent intent) {
					NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					if(info != null)
					{
						final String typeName = info.getTypeName();
						final String typeSubName = info.getSubtypeName();
						final String extraInfo = info.getExtraInfo();
						
						mActivity.runOnLuaThread(new Runnable(){
							public void run() {
								String localTypeName = typeName;
								String localTypeSubName = typeSubName;
								String localExtraInfo = extraInfo;
								
								// Null or empty values are stored as "0"; for example, a network
								// whose subtype name is empty gives type_sub_name "0".
								if(null == localTypeName || localTypeName.length() == 0)
								{
									localTypeName = "0";
								}
								if(null == localTypeSubName || localTypeSubName.length() == 0)
								{
									localTypeSubName = "0";
								}
								if(null == localExtraInfo || localExtraInfo.length() == 0)
								{
									localExtraInfo = "0";
								}
								
								dict_set_string("network_info", "type_name", localTypeName);
								dict_set_string("network_info", "type_sub_name", localTypeSubName);
								dict_set_string("network_info", "extra_info", localExtraInfo);
							}
						});
					}
				}
			};
		}
		public void onPause()
		{
			if(null != receiver)
			{
				// Unregistering a receiver that is not registered throws in Android, for example
				// when onPause runs twice; the empty catch ignores that.
				try{
					mActivity.unregisterReceiver(receiver);
				}
				catch(Exception e)
				{
					
				}
			}
		}
		public void onResume()
		{
			if(null != receiver)
			{
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				// Registers again on each resume, which pairs with the unregister in onPause.
				mActivity.registerReceiver(receiver, intentFilter);
			}
		}
	}

	public static class EditBoxMessage{
		public String title;
		public String content;
		public int inputMode;
		public int inputFlag;
		public int returnType;
		public int maxLength;
		public int layoutEx;
		public int inputModeEx;
		public String inputTips;
		public int minLength;
		public String minLengthTips;
		
		public EditBoxMessage(String title, String content, int maxLen, int nInput,
				int nInputFlag, int maxLength) {
			// Fills the extra options with the same defaults openIMEEdit uses when the dictionary
			// has no value, except that the tip strings are "" rather than null.
			this(title, content, maxLen, nInput, nInputFlag, maxLength, 0, AppEditBoxDialog.EX_INPUT_TYPE_NOT_USE, "", -1, "");
		}

		/**
		 * Parameter names do not match the fields: maxLen goes to inputMode, nInput to inputFlag
		 * and nInputFlag to returnType. From openIMEEdit, nMaxLen therefore becomes inputMode.
		 */
		public EditBoxMessage(String title, String content, int maxLen, int nInput,
				int nInputFlag, int maxLength, int layoutEx, int inputModeEx, String inputTips,
				int minLength, String minLengthTips) {
			this.content=content;
			this.title=title;
			this.inputMode=maxLen;
			this.inputFlag=nInput;
			this.returnType=nInputFlag;
			this.maxLength=maxLength;
			this.layoutEx=layoutEx;
			this.inputModeEx=inputModeEx;
			this.inputTips=inputTips;
			this.minLength = minLength;
			this.minLengthTips = minLengthTips;
		}
	}

	public static class DialogMessage {

		public String message;
		public String title;
		
		public DialogMessage(String title, String message){
			this.message=message;
			this.title=title;
		}
	}
	
	/**
	 * Runs on the Looper of the thread that created it in CreateApp; the dialogs and edit boxes
	 * built here need that thread to be able to show UI.
	 */
	public static class AppHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case HANDLER_SHOW_EDIT:
				EditBoxMessage editBoxMessage = (EditBoxMessage)msg.obj;

				// Replaces any previous mEdit reference without closing it.
				mActivity.mEdit=new AppEditBoxDialog(mActivity,editBoxMessage.title,editBoxMessage.content,
						editBoxMessage.inputMode,editBoxMessage.inputFlag,
						editBoxMessage.returnType,editBoxMessage.maxLength, 
						editBoxMessage.layoutEx, editBoxMessage.inputModeEx, editBoxMessage.inputTips,
						editBoxMessage.minLength, editBoxMessage.minLengthTips);
				mActivity.mEdit.show();
				break;
			case HANDLER_SHOW_DIALOG:

				mActivity.showDialog(((DialogMessage)msg.obj).title, ((DialogMessage)msg.obj).message);
				break;
			case HANDLER_OPENGL_NOT_SUPPORT:

				new AlertDialog.Builder(mActivity)
				.setTitle("message")
				.setMessage("device not support!")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton("ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Confirming the unsupported-device dialog ends the whole process.
								AppActivity.terminateProcess();
							}
						}).create().show();
				break;
			case HANDLER_HTTPPOST_TIMEOUT:
				AppHttpPost.HandleTimeout(msg);
				break;
			case HANDLER_HTTPGET_UPDATE_TIMEOUT:
				AppHttpGetUpdate.HandleTimeout(msg);
				break;
			default:
				break;
			}
			// Every message, including the handled codes, is also passed to the base Handler.
			super.handleMessage(msg);
		}
		
	}

	public static Handler getHandler() {
		return mHandler;
	}
	
	/**
	 * Queues the runnable onto the GL thread; if the GL view is not created yet the runnable is
	 * dropped without notice.
	 */
	public void runOnLuaThread (Runnable runnable){
		if (mGLView != null) {
			mGLView.queueEvent(runnable);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mDialogMaster exists only from here on, so the three dialog-master methods throw a
		// NullPointerException if called before onCreate.
		mDialogMaster = new UnderControlDialogMasterImpl();
	}
	
	@Override
	protected void onDestroy() {
		// Open dialogs are dismissed before the base onDestroy runs.
		dismissAllUnderControlDialogs();
		super.onDestroy();
	}
	
	// pause,resume,dispose
	@Override
	protected void onPause() {
		super.onPause();

		if(mHandler != null)
		{
			// Posts HANDLER_BACKGROUND_REMAIN to arrive after BACKGROUND_MAX_MS, 300000 ms;
			// onResume removes it, so it is delivered only if the app stays paused for five
			// minutes.
			mHandler.sendEmptyMessageDelayed(HANDLER_BACKGROUND_REMAIN,BACKGROUND_MAX_MS);
		}
		
		if (mNetworkType != null)
		{
			mNetworkType.onPause();
		}
		
		if (mAccelerometer != null && mAccelerometerEnabled)
		{
			// Only the sensor is turned off; mAccelerometerEnabled keeps its value so onResume can
			// turn it back on.
			mAccelerometer.disable();
		}
		
		if (mGLView != null)
		{
			mGLView.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if(mHandler != null)
		{
			// Cancels the pending background message queued by onPause.
			mHandler.removeMessages(HANDLER_BACKGROUND_REMAIN);
		}
		
		if (mNetworkType != null)
		{
			mNetworkType.onResume();
		}
		
		if (mAccelerometer != null && mAccelerometerEnabled)
		{
			mAccelerometer.enable();
		}
		
		if (mGLView != null)
		{
			mGLView.onResume();
		}
	}
	
	//---------------------------------------------------------
	// IUnderControlDialogMaster
	//---------------------------------------------------------
	
	@Override
	public void addUnderControlDialog(IUnderControlDialog controlDialog) {
		mDialogMaster.addUnderControlDialog(controlDialog);
	}

	@Override
	public void dismissUnderControlDialog(IUnderControlDialog controlDialog) {
		mDialogMaster.dismissUnderControlDialog(controlDialog);
	}

	@Override
	public void dismissAllUnderControlDialogs() {
		mDialogMaster.dismissAllUnderControlDialogs();
	}
	
	
	

    /*GodSDK接入相关*/
    private void setGodSDKInfoForLua() {
    	// All three steps write into the native "lanveria_godsdk" section with the unchecked
    	// native setters, as OnSetEnv does.
    	setSupportPmodesForLua();
    	setSupportLoginTagForLua();
    	setOtherInfos();
    }

    private void setOtherInfos() {
    	// Stores 1 or 0 through kTrue and kFalse; the channel symbol is written only when it is
    	// non-empty, so the key can be absent.
    	dictSetInt("lanveria_godsdk", "quit", GodSDKHelper.getInstance().isQuitRequired() ? kTrue : kFalse);
    	String channelSymbol = GodSDKHelper.getInstance().getChannelSymbol(this);
    	if (!TextUtils.isEmpty(channelSymbol)) dictSetString("lanveria_godsdk", "channel_symbol", channelSymbol);
	}

	private void setSupportLoginTagForLua() {
		//支持登陆方式设定
    	Set<String> supportLoginTags = GodSDKHelper.getInstance().getSupportLoginTagsForLua();
    	// The tag set is stored as a JSON array string such as ["a","b"], and nothing is written
    	// when the set is null.
    	if (supportLoginTags != null) dictSetString("lanveria_godsdk", "login_tags", new JSONArray(supportLoginTags).toString());
    	//默认登陆方式
    	String defaultLoginTag = GodSDKHelper.getInstance().getDefaultLoginTagsForLua();
    	if (!TextUtils.isEmpty(defaultLoginTag)) dictSetString("lanveria_godsdk", "default_login_tag", defaultLoginTag);
	}

	private void setSupportPmodesForLua() {
		//支持支付方式设定
    	Set<String> supportPmodes = GodSDKHelper.getInstance().getSupportingPmodesForLua();
    	if (supportPmodes != null) {
    		// Pay mode "171" is removed from the set before it is serialized when
    		// GodSDKWechatHelper reports that WeChat payment is not supported.
    		if (supportPmodes.contains("171") && !GodSDKWechatHelper.isWXAppSupportPayment()) supportPmodes.remove("171");// 微信客户端不支持支付时，去除此支付方式
    		dictSetString("lanveria_godsdk", "pmodes", new JSONArray(supportPmodes).toString());
    	}
	}
}
