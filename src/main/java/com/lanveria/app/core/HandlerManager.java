/*
 * Routes numbered requests from the Lua side to device, network, payment, download and SMS
 * helpers, and sends results back to Lua through a shared dictionary. handler() picks the helper
 * with a switch, and any id without its own case goes to handleEvent(), which runs the listeners
 * registered for that int. A separate string-keyed listener table is served only by handle().
 * luaCallEvent() and luaCallEventFail() write an event name and status (plus a result on success)
 * into AppActivity's dictionary before they call the Lua "event_call" entry point. Both listener
 * tables belong to the single instance returned by getHandlerManager(), so listeners must be added
 * to it before the matching request arrives, or that request runs nothing.
 */
package com.lanveria.app.core;

import com.lanveria.app.file.FileDownload;
import com.lanveria.app.image.DownLoadHeadImage;
import com.lanveria.app.image.DownLoadImage;
import com.lanveria.app.sys.SystemInfo;
import com.lanveria.engineddz.Game;
import com.lanveria.entity.pay.smspay.SmsPay;
import com.lanveria.entity.statistics.UploadDumpFile;
import com.lanveria.extension.Contacts;
import com.lanveria.made.AppActivity;
import com.lanveria.util.BatteryUtil;
import com.lanveria.util.JsonUtil;
import com.lanveria.util.MemoryUtil;
import com.lanveria.util.SmsUtil;
import com.lanveria.util.ThreadUtil;
import com.lanveria.util.ToolKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/*
 * handler消息管理类
 */
public class HandlerManager {

    /*
     * 消息id
     */
    public static final int HANDMACHINE = 100;
    /**
     * Ids that no case in handler() names, this one included, take effect through handler() only
     * via listeners registered with addEventListener(Integer, ...).
     */
    public static final int UPDATEVERSION = 511;
    public static final int GET_NETWORK_AVAILABILITY = 512; //lua向java请求判断是否有网络
    public static final int GET_NETWORK_ACTIVITY = 513;		//lua向java请求判断是否连接可用的网络
    public static final int HANDLER_SET_NEWWORK = 514; 		//lua向java发出打开连接设置页面的请求
    public static final int HANDLER_SHOW_LOADING_DIALOG = 515; 	//lua向java发出打开加载提示对话框
    public static final int HANDLER_CLOSE_LOADING_DIALOG = 516; //lua向java发出关闭加载提示对话框
    public static final int HANDLER_CLOSE_BACKGROUNDDIALOG = 517; //lua向java发出关闭背景提示对话框
    public static final int SYS_DEVICE_ID = 518; //申请设备号
    /**
     * handler() answers this id with SystemInfo.onGetMachineId and reports the value to Lua under
     * the event name "getMachineId".
     */
    public static final int SYS_MACHINE_ID = 519; //申请设备号
    public static final int SMS_REGISTER = 520; 	//lua向java发出短信注册请求
    /**
     * handler() sends no SMS for this id; it reads the machine id and reports it to Lua under
     * "sendSmsByGetNewPW".
     */
    public static final int SMS_GET_PW = 521;  	//lua向java发出短信获取新密码请求
    public static final int SYS_PHONE_INFO = 522;  	//lua向java发出获取手机信息
    public static final int SYS_BATTERY_INFO = 523;  	//lua向java发出获取手机电量信息
    public static final int SYS_MEMORY_INFO = 524;  	//lua向java发出获取手机内存信息
    /*
     * 支付id
     */
    public static final int HANDLER_MOBILE_PAY = 710;      //移动支付
    /**
     * All three pay ids share one branch in handler(), which passes the id unchanged to
     * SmsPay.startPay along with obj cast to String.
     */
    public static final int HANDLER_HFB_LUOMA_PAY = 724;   //虎符拨号支付
    public static final int HANDLER_BARECODE_PAY = 730;    //点卡支付

    /*
     * 音乐控制
     */
    public static final int SETMUSIC = 610;
    public static final int SETSOUND = 611;

    /*
     * 启动界面
     */
    public static final int HANDLER_SHOW_START_DIALOG = 910;

    /*
     * 下载图片
     */
    public static final int HANDLER_DOWNLOAD_IMAGE = 811;
    public static final int HANDLER_DOWNLOAD_HEAD = 812;
    /**
     * The two save ids have no case in handler(), so they reach only int listeners.
     */
    public static final int HANDLER_SAVE_IMAGE = 810;
    public static final int HANDLER_SAVE_HEAD = 813;
    /**
     * Passed to the DownLoadHeadImage constructor for each head download; kDownloadImage below is
     * passed to DownLoadImage the same way.
     */
    public static final String kDownloadHead = "DownloadHeadImage";
    public static final String kDownloadImage = "DownloadImage";
    /*
     * 震动
     */
    public static final int HANDLER_DEVICE_SHAKE = 1112; //震动
    /**
     * Unlike HANDLER_DEVICE_SHAKE, cancelling has no case in handler() and relies on a registered
     * listener.
     */
    public static final int HANDLER_VIBRATE_CANCLE = 1113; //取消震动
    /*
     * 游戏反馈
     */
    public static final int HANDLER_RESEND_FEEDBACK = 1119;
    public static final int HANDLER_GET_FEEDBACK_RESULT = 1214;
    public static final int HANDLER_UPDATE_FEEDBACK_INFO = 1223;
    
    /*
     * 升级文件下载
     */
    public static final int HANDLER_SHOW_LOAD_FILE_DIALOG = 1221;
    public static final int HANDLER_CLOSE_LOAD_FILE_DIALOG = 1222;
    public static final int HANDLER_DOWNLOAD_XML = 1219;
    public static final int HANDLER_DOWNLOAD_ZIP = 1220;
    public static final int HANDLER_DOWNLOAD_FILE = 1218;
    
    /*
     * 自动拨号
     */
    public static final int HANDLER_AUTO_DIAL = 1226;
    /**
     * Only the contacts id has its own case in handler(); HANDLER_AUTO_DIAL goes to listeners.
     */
    public static final int HANDLER_GET_CONTACTS = 1227;
    
    /*
     * 获取相册图片
     */
    public static final int HANDLER_GET_IMAGE_RROM_GALLERY=1500;
    public static final int HANDLER_UPLOAD_IMAGE_RROM_GALLERY=1501;
    public static final int HANDLER_START_CAPTURE=1502;
    
    /*
     * WebView控制
     */
    public static final int HANDLER_OPEN_WEBPAGE=1228;
    
    /*
     * 友盟统计
     */
    public static final int HANDLER_UMENG_ANALYTICS = 1211;
    public static final int HANDLER_UMENG_ERROR = 1217;
    /*
     * 隐私条款
     */
    public static final int HANDLER_SHOW_TERMS_OF_SERVICE = 1212;
    /*
     * 应用更新
     */
    public static final int HANDLER_APP_ACTIVITYRESULT = 1225;
    public static final int HANDLER_UPDATE_APK = 1207;
    public static final int HANDLER_INSTALL_APK = 1208;
    public static final int HANDLER_INSTALL_NWE_APK = 1240;
    /*
     * WebView相关
     */
    public static final int HANDLER_SHOW_WEBVIEW = 1209;
    public static final int HANDLER_HIDE_WEBVIEW = 1210;

    public static final int HANDLER_SET_WEBVIEWURL = 1204;
    public static final int HANDLER_NEW_WEBVIEW = 1203;
    public static final int HANDLER_DEL_WEBVIEW = 1206;
    public static final int HANDLER_GOBACK_WEBVIEW = 1205;
    /*
     * WebView2相关
     */
    public static final int HANDLER_NEW_ACTIVITY_WEBVIEW = 1400;
    public static final int HANDLER_SET_ACTIVITY_WEBVIEWURL = 1401;
    public static final int HANDLER_GOBACK_ACTIVITY_WEBVIEW = 1402;
    public static final int HANDLER_DEL_ACTIVITY_WEBVIEW = 1403;
    

    public static final int HANDLER_CALL_ACT_JS_RENDER_METHOD = 1404;
    public static final int HANDLER_CALL_ACT_JS_TIMEOUT_METHOD = 1407;
    public static final int HANDLER_CHECK_JSON_VALID               = 1408;
    /*
     * 通知
     */
    public static final int HANDLER_NOTIFICATION_EXITAPP = 1405;    //游戏后台运行通知
    public static final int HANDLER_CANCEL_NOTIFICATION_EXITAPP = 1406; //取消通知（游戏在后台运行时收到游戏通知，打开游戏）
    /*
     * 打开短信列表页面
     */
    public static final int HANDLER_OPEN_SMS_LIST=1300;
    /*
     * SD卡文件分享
     */
    public static final int HANDLER_SHARE_APK_BY_BLUETOOTH=1301;
    public static final int HANDLER_UNZIP_FILE_FOR_LUA=1302;
    
    /*
     * 上传崩溃信息
     */
    public static final int HANDLER_UPLOAD_DUMP_FILE=1224;
	
    /*
     * 调整屏幕亮度
     */
    
    public static final int HANDLER_CHANGE_BRIGHTNESS = 1202;
    /*
     * 预加载音频文件
     */
    public static final int HANDLER_PRELOAD_SOUND = 1010;

    public static final int VERSION = 510;

    /**
     * Appended to the event name to form the result field, e.g. luaCallEvent("getDeviceId", id)
     * stores id under "getDeviceId_result".
     */
    public static final String kResultPostfix = "_result";
    /**
     * getParam(key) reads field key + "_parm" from the dictionary named key, e.g. "sendFeedback"
     * reads "sendFeedback_parm".
     */
    public static final String kparmPostfix = "_parm";
    /**
     * 打开webview key
     */
    public static final String kShowWebView = "ShowView";
    /**
     * 隐藏webview key
     */
    public static final String kHideWebView = "HideView";
    /**
     * 新建webview key
     */
    public static final String kNewWebView = "NewWebView";

    /**
     * 更改webview key
     */
    public static final String kSetWebViewUrl = "SetWebViewUrl";
    /**
     * 删除webview key
     */
    public static final String kDelWebView = "DelView";
    /**
     * 返回上次webview key
     */
    public static final String kGoBackWebViewUrl = "GoBackWebViewUrl";

    /**
     * arm/cpp 与 lua 交互 key
     */
    public static final String kcallEvent = "LuaEventCall";
    /**
     * These hold the same text as the literals "LuaEventCall" and "event_call" written in
     * luaCallEvent and luaCallEventFail, so editing the constants does not change what those
     * methods send.
     */
    public static final String kLuacallEvent = "event_call";
    public static final String kUpdateAPK = "updateAPK";
    /**
     * Int field set per event by luaCallEvent: 0 when content is non-null, 1 otherwise.
     */
    public static final String kCallResult = "CallResult";
    public static final String kIapPayInfo = "IAPPayInfo";
    public static final String kGetApkInfo = "getUninstallApkInfo";
    public static final String kGetAppInfo = "getInstalledAppInfo";
    public static final String kshowProgressDialog = "showProgressDialog";
    public static final String kcloseProgressDialog = "closeProgressDialog";
    /**
     * Passed as the key argument to BatteryUtil.getBatteryLevel; kGetMemory is passed to
     * MemoryUtil.getMemory the same way.
     */
    public static final String kGetBatteryLevel = "GetBatteryLevel";
    public static final String kGetMemory = "getMemory";
    /**
     * 获取网络连接信息key
     */
    public static final String kGetNetworkAvailability = "GetNetworkAvailability";  //是否有网络
    public static final String kGetNetworkActivity = "GetNetworkActivity";	//是否连网
    public static final String kSetNetwork = "setNetwork";
    //远程文件更新检测
    public static final String kVersion_sync = "Version_sync";
    /**
     * 远程文件更新检测 key
     */
    public static final String kupdateVersion = "updateVersion";
    public static final String kversionName = "versionName";
    public static final String kversionCode = "versionCode";
    // 图片下载
    public static final String kSaveHeadImageName = "SaveHeadImageName";
    public static final String kUploadHeadImage = "UploadHeadImage";
    public static final String kImageName = "ImageName";
    public static final String kSaveImageName = "SaveImageName";
    public static final String kImageUrl = "ImageUrl";
    public static final String kUploadImage = "UploadImage";
    
    /**
     * 自动拨号
     */
    public static final String kAutoDial = "autoDial";
    public static final String kOpenWebPage = "openWebPage";
    
    /**
     * 游戏反馈
     */
    public static final String kSendFeedback = "sendFeedback";
    public static final String kReSendFeedback = "reSendFeedback";
    public static final String kShowVibrate = "showVibrate";
    
    /**
     * 预加载音频文件
     */
    public static final String kPreloadSound = "preloadSound";
    
    /**
     * Int ids to listener lists; read by handleEvent(), which handler() reaches only in its
     * default branch.
     */
    private HashMap<Integer, ArrayList<EventFunc>> mEventMap = new HashMap<Integer, ArrayList<EventFunc>>();
    /**
     * String names to listener lists; read only by handle(), never by handler().
     */
    private HashMap<String, ArrayList<EventFunc>> mStringEventMap = new HashMap<String, ArrayList<EventFunc>>();
    
    /**
     * Created on the first getHandlerManager() call; the constructor stays public, so a separately
     * built instance has its own, unrelated listener tables.
     */
    private static HandlerManager handlerMachine = null;

    public static final String IAPResponseInfo = "IAPResponseInfo";
    public static final String IAPResponseRecord = "IAPResponseRecord";

    /**
     * Returns the same instance after the first call, so listeners added through it are seen by
     * later dispatches through it.
     */
    public static HandlerManager getHandlerManager() {
        if (handlerMachine == null) {
            handlerMachine = new HandlerManager();
        }
        return handlerMachine;
    }

    /**
     * Creates the list on the first registration for an id. Duplicates are kept: a function added
     * twice runs twice per event, and one removeEventListener call removes only one of the copies.
     */
    public void addEventListener(Integer eventType, EventFunc eventFunc) {
        ArrayList<EventFunc> eventList = mEventMap.get(eventType);
        if (eventList == null) {
            eventList = new ArrayList<EventFunc>();
            mEventMap.put(eventType, eventList);
        }
        eventList.add(eventFunc);
    }
    
    /**
     * Same rules as the int version, but for the table that only handle() reads.
     */
    public void addEventListener(String eventType, EventFunc eventFunc) {
        ArrayList<EventFunc> eventList = mStringEventMap.get(eventType);
        if (eventList == null) {
        	eventList = new ArrayList<EventFunc>();
        	mStringEventMap.put(eventType, eventList);
        }
        eventList.add(eventFunc);
    }
    
    /**
     * The dictionary name is the key itself and the field is key + "_parm", matching what the Lua
     * side writes for that request.
     */
    public String getParam(String key) {
    	return AppActivity.dict_get_string(key, key + kparmPostfix);
    }
    
    /**
     * Each name in param is read from dictionary key and placed in a TreeMap, so the JSON is built
     * from name-sorted entries and repeated names collapse to one. A null array throws
     * NullPointerException at param.length.
     */
    public String getParam(String key, String[] param) {
    	TreeMap<String, String> map = new TreeMap<String, String>();
    	for (int i = 0; i < param.length; i++) {
    		map.put(param[i], AppActivity.dict_get_string(key, param[i]));
    	}
    	JsonUtil json = new JsonUtil(map);
    	return json.toString();
    }
    
    /**
     * Runs listeners in registration order; an unknown name does nothing. An exception from one
     * listener stops the rest, and adding or removing a listener for the same name from inside
     * run() makes the ArrayList iterator throw ConcurrentModificationException.
     */
    public void handle(String eventType, Object msg) {
    	ArrayList<EventFunc> eventList = mStringEventMap.get(eventType);
    	if (eventList != null) {
    		for (EventFunc eventFunc : eventList) {
    			eventFunc.run(msg);
    		}
    	}
    }

    /**
     * Same iteration rules as handle(), over the int-keyed table; handler() calls it for every id
     * without its own case.
     */
    public void handleEvent(int eventType, Object msg) {
        ArrayList<EventFunc> eventList = mEventMap.get(eventType);
        if (eventList != null) {
            for (EventFunc eventFunc : eventList) {
                eventFunc.run(msg);
            }
        }
    }
    
    /**
     * Callback for both tables; msg arrives exactly as the caller passed it, so the listener must
     * cast it itself.
     */
    public interface EventFunc {
        public abstract void run(Object msg);
    }
    
    /**
     * msg picks the branch, obj is the payload and jsonparm is used only by HANDLER_DOWNLOAD_FILE.
     * Branches that cast obj to String throw ClassCastException for any other payload, and ids
     * with their own case never reach registered listeners.
     */
    public void handler(int msg, Object obj, String jsonparm) {  
    	  switch (msg) {
    	  /*
	       * 检查网络
	       */
	      case HandlerManager.GET_NETWORK_AVAILABILITY:
	      	// These network calls take no arguments and do not report back through luaCallEvent
	      	// here.
	      	ToolKit.GetNetworkAvailability();
	      	break;
	      case HandlerManager.GET_NETWORK_ACTIVITY:
	      	ToolKit.GetNetworkActivity();
	      	break;
	      case HandlerManager.HANDLER_SET_NEWWORK:
	      	ToolKit.setNetworkMethod();
	      	break;
	      	
	      /*
	       * 获取手机硬件参数
	       */
	      case HandlerManager.SYS_DEVICE_ID:
	      	// If onGetDeviceId returns null, luaCallEvent records status 1 and writes no result
	      	// field.
	      	String deviceId = SystemInfo.onGetDeviceId(Game.mActivity, true);
	      	this.luaCallEvent("getDeviceId", deviceId);
	      	break;
	      case HandlerManager.SYS_MACHINE_ID:
	      	String machineId = SystemInfo.onGetMachineId(Game.mActivity, true);
	        this.luaCallEvent("getMachineId", machineId);
	      	break;
	      case HandlerManager.SYS_PHONE_INFO:
	      	String phoneInfo = SystemInfo.LocalInfo(Game.mActivity);
	      	this.luaCallEvent("getPhoneInfo", phoneInfo);
	      	break;
	      case HandlerManager.SYS_BATTERY_INFO:
	      	// The key constant is handed to the helper; this method sends no reply to Lua itself.
	      	BatteryUtil.getBatteryLevel(HandlerManager.kGetBatteryLevel);
	      	break;
	      case HandlerManager.SYS_MEMORY_INFO:
	      	MemoryUtil.getMemory(HandlerManager.kGetMemory);
	      	break;
	      /*
	       * 游戏注册
	       */
	      case SMS_REGISTER:
	      	// obj is passed uncast, so SmsUtil decides how to read it.
	      	SmsUtil.sendSms(Game.mActivity, obj);
	      	break;
	      case SMS_GET_PW:
	      	// machineId was declared in the SYS_MACHINE_ID case; a switch body is one scope, so
	      	// this assignment compiles only while that declaration stays outside braces.
	      	machineId = SystemInfo.onGetMachineId(Game.mActivity, true);
	      	this.luaCallEvent("sendSmsByGetNewPW",machineId);
	      	break;

	      /*
	       * 移动支付 
	       */  
	      case HandlerManager.HANDLER_MOBILE_PAY:    
	      // Fall-through: all three pay ids run the same startPay call.
	      case HandlerManager.HANDLER_BARECODE_PAY:
	      case HandlerManager.HANDLER_HFB_LUOMA_PAY:
	          SmsPay.instance().startPay(msg, (String) obj);
	          break;
	      case HandlerManager.HANDLER_DOWNLOAD_IMAGE:
	      	// A new downloader is built per request, so no download state is shared between calls.
	      	new DownLoadImage(HandlerManager.kDownloadImage).doDownLoadPic((String) obj);
	      	break;
	      	
	      case HandlerManager.HANDLER_DOWNLOAD_HEAD:
	      	new DownLoadHeadImage(HandlerManager.kDownloadHead).doDownLoadPic((String) obj);
	      	break;
	      /*
	       * 震动
	       */
	      case HandlerManager.HANDLER_DEVICE_SHAKE:
	      	// As in Android's vibrator pattern format, {0,500} is no delay then 500 ms on, and -1
	      	// asks for no repeat.
	      	long[] pattern = {0,500};   
	      	Game.vibrate(pattern,-1);
	      	break;
	      	/*
	         * 获取联系人
	         */
	        case HandlerManager.HANDLER_GET_CONTACTS: {
	        	// The braces keep any local declared here out of the shared switch scope.
	        	new Contacts().execute((String) obj);
	        	break;
	        }
	      /*
	       * 预加载音频文件
	       */
	      case HandlerManager.HANDLER_PRELOAD_SOUND:
	      	// A fresh ThreadUtil is created for each preload request.
	      	ThreadUtil mThreadUtil = new ThreadUtil();
	      	mThreadUtil.doPreloadSound((String) obj);
	      	break;

	      /*
	       * 下载文件
	       */
	      case HandlerManager.HANDLER_DOWNLOAD_FILE:
	      	// Only branch that passes jsonparm on.
	      	new FileDownload().doDownload((String) obj, jsonparm);
	      	break;
	      /*
	       * 上传崩溃信息或log
	       */

	      case HandlerManager.HANDLER_UPLOAD_DUMP_FILE:
	        new UploadDumpFile().execute( (String) obj);
	      	break;
	      /*
	       * 其余消息交给注册的监听处理
	       */
	      default:
	      	// Every id without a case above, including the explicit ids handler() ignores, is
	      	// forwarded here to registered int listeners.
	      	this.handleEvent(msg, obj);
	      	break;
	  }
    }

    /**
     * 描述：Lua与arm交互接口.
     */
    public void luaCallEvent(String event, String content) {
        // The event name goes first into dictionary "LuaEventCall", then the status and result
        // into the dictionary named by the event, and call_lua runs last so Lua reads complete
        // data. Example: ("getMachineId", "m1") stores CallResult 0 and getMachineId_result "m1".
        // With null content only CallResult 1 is written, and a result field from an earlier call
        // keeps its old value.
        AppActivity.dict_set_string("LuaEventCall", "LuaEventCall", event);
        if(content!=null){//如果正确返回则
        	AppActivity.dict_set_int(event, HandlerManager.kCallResult, 0);//写入成功标签
        	AppActivity.dict_set_string(event, event + HandlerManager.kResultPostfix, content);
        }else{//如果错误返回则
        	AppActivity.dict_set_int(event, HandlerManager.kCallResult, 1);//写入失败标签
        }
        AppActivity.call_lua("event_call");
    }
    
    /**
     * Writes the same entries as luaCallEvent(event, null): event name and status 1, with no
     * result field.
     */
    public void luaCallEventFail(String event, String msg) {
        AppActivity.dict_set_string("LuaEventCall", "LuaEventCall", event);
        AppActivity.dict_set_int(event, HandlerManager.kCallResult, 1);
        AppActivity.call_lua("event_call");
    }

    /**
     * ArrayList.remove(Object) drops only the first occurrence, found with equals(); an
     * unregistered function leaves the list unchanged.
     */
    public void removeEventListener(Integer eventType, EventFunc eventFunc) {
        ArrayList<EventFunc> eventList = mEventMap.get(eventType);
        if (eventList != null) {
            eventList.remove(eventFunc);
        }
    }
    
    public void removeEventListener(String eventType, EventFunc eventFunc) {
        ArrayList<EventFunc> eventList = mStringEventMap.get(eventType);
        if (eventList != null) {
        	eventList.remove(eventFunc);
        }
    }
    
    /**
     * Drops the whole list for the id, so later handleEvent calls for it run nothing until a
     * listener is added again.
     */
    public void removeEventListeners(Integer eventType) {
        ArrayList<EventFunc> eventList = mEventMap.get(eventType);
        if (eventList != null) {
            mEventMap.remove(eventType);
        }
    }
    
    /**
     * String-table counterpart: removes every listener registered under the name.
     */
    public void removeEventListeners(String eventType) {
        ArrayList<EventFunc> eventList = mStringEventMap.get(eventType);
        if (eventList != null) {
        	mStringEventMap.remove(eventType);
        }
    }
    
    public void setContext(Game context) {
    	this.context = context;
    }
    
    private Game context;
}
