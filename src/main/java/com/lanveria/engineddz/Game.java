/*
 * Main activity that links the Android lifecycle to a Lua-driven game engine. Numbered messages
 * posted to the static handler made in init() reach onHandleMessage, which routes each code to one
 * helper: image picking and upload, downloads, web views, APK install, brightness, dialogs or
 * analytics. Results go back to Lua through HandlerManager events or runnables passed to
 * runOnLuaThread; activity results, Back and Menu keys, and window focus take the same route.
 * Timer ids from 1000 to 1999 share one lock with their pending-id map. A floating loading overlay
 * is shown for upload work and closed by delayed end messages.
 */
package com.lanveria.engineddz;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.lanveria.alarm.AlarmHelper;
import com.lanveria.alarm.notification.NotificationHelper;
import com.lanveria.app.ActivityWebView;
import com.lanveria.app.AppStartDialog;
import com.lanveria.app.EmbedWebView;
import com.lanveria.app.common.LanveriaProgressDialog;
import com.lanveria.app.common.ThreadTask;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.file.FileDownload;
import com.lanveria.app.file.FileUnZip;
import com.lanveria.app.image.CameraUploadImage;
import com.lanveria.app.image.GetImageFromGallery;
import com.lanveria.app.image.SaveHeadImage;
import com.lanveria.app.image.SaveImage;
import com.lanveria.app.sys.NetStateChangeBroadcastReceiver;
import com.lanveria.bluetooth.BluetoothHelper;
import com.lanveria.ddzcamera.Caculator;
import com.lanveria.ddzcamera.CameraSDK;
import com.lanveria.ddzcamera.ICancelUpload;
import com.lanveria.ddzcamera.ICloseCameraListener;
import com.lanveria.ddzcamera.IUploadBitmap;
import com.lanveria.ddzcamera.utils.PhoneInfo;
import com.lanveria.downloader.service.DownloadService;
import com.lanveria.downloader.util.ApkInstallHelper;
import com.lanveria.entity.feedback.dao.FeedbackDAHelper;
import com.lanveria.entity.godsdk.GodSDKHelper;
import com.lanveria.entity.statistics.Umeng;
import com.lanveria.extension.GameStatus;
import com.lanveria.extension.Telephone;
import com.lanveria.extension.WebPage;
import com.lanveria.iloveddz.uc.R;
import com.lanveria.made.AppActivity;
import com.lanveria.made.AppNotification;
import com.lanveria.patchupdate.ApkInstall;
import com.lanveria.util.JsonUtil;
import com.lanveria.util.SmsUtil;
import com.lanveria.util.ZIPUtil;
import com.tallalix.zxing.activity.CaptureActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handler, the timer map, the version fields and the vibrator are static, so the static
 * methods that post to the handler depend on init() having run in onCreate.
 */
public class Game extends AppActivity {

    /**
     * Code 1 closes the start dialog through onHandleMessage; it is a plain command, not a timer.
     */
    public static final int HANDLER_CLOSE_START_DIALOG    = 1 ;
    public static final int HANDLER_SHOW_START_DIALOG     = 2 ;

    public static final int INTENT_FROM_LAUNCHER          = 0;
    public static final int INTENT_FROM_PUSHNOTIFICATION  = 1;
    public static final int INTENT_FROM_ALARMNOTIFICATION = 2;
    public static final int INTENT_FROM_MATCHNOTIFICATION = 3;
    public static final String INTENT_EXTRA_KEY_FROM      = "from";
    
    /**
     * Request code for the scan activity, which onActivityResult matches to send the scan result
     * to Lua.
     */
    public static final int INTENT_START_CAPTURE          = 4;

    /**
     * Kept so that onActivityResult can hand a picked image back to the helper that started the
     * pick; each one stays null until its message is first handled.
     */
    private SaveImage saveImage = null;
    private SaveHeadImage saveHeadImage = null;
    private GetImageFromGallery getImageFromGallery = null;
    /**
     * Created in onCreate only on a fresh launch, shown in onStart while non-null, and set to null
     * once dismissed.
     */
    private AppStartDialog    mStartDialog;
    /**
     * Replaced on each show message and set to null when dismissed while showing.
     */
    public LanveriaProgressDialog progressDialog;
    
    /**
     * Holds the last vibrator fetched by vibrate(); stopVibrate cancels it, and does nothing
     * before the first vibrate.
     */
    private static Vibrator           vib;
    public PopupWindow mPopupWindow;
    /**
     * Updated by each lifecycle callback and set to null in onDestroy.
     */
    public GameStatus mStatus = new GameStatus();
    /**
     * The single handler, made in init(); it stays null until then, so SetTimeout, ClearTimeout
     * and the pause and resume posts depend on onCreate having run.
     */
    private static Handler gameHandler;
    /**
     * Filled by initVersion from the package info; they stay 0 and empty if the package lookup
     * fails.
     */
    public static int versionCode = 0;
    public static String versionName = "";
    public static final boolean DEBUG = true;
    
    /* 超时消息服务器Id的起始范围 */
    public static final int TIMEOUT_MSG_ID_BEGIN = 1000;
    /* 超时消息服务器Id的结束范围 */
    public static final int TIMEOUT_MSG_ID_END = 2000;
    /* 定义待处理的超时消息队列 */
    public static HashMap<Integer, Integer> mTimeoutMsgIds = new HashMap<Integer, Integer>();
    /* 超时消息队列的线程锁 */
    public static Object mSyncMsgIds = new Object();
    /* 上报反馈信息数据的线程锁 */
    public static Object mFeedback = new Object();

    /**
     * A no-argument Handler binds to the looper of the thread running init(), which is onCreate's
     * thread, so every message is handled there.
     */
    public class GameHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            onHandleMessage(msg);
        }
    }

    /* 重置超时消息队列，是同步方法。 */
    public static void ClearTimeout(int id)
    {
        // The id and its queued message are both removed under the lock, so a timer cleared before
        // it fires never reaches Lua. Only messages tagged with the lock object are removed, so a
        // command with the same code stays queued. An id that is not pending does nothing.
        synchronized (mSyncMsgIds) {
            if (mTimeoutMsgIds.containsKey(id)) {
                mTimeoutMsgIds.remove(id);
                Game.getGameHandler().removeMessages(id, mSyncMsgIds);
            }
        }
    }

    /* 定义/扩展超时消息队列，是同步方法。 */
    public static void SetTimeout(int id, long delayMillis)
    {
        // Ids outside 1000 to 1999 are ignored, so SetTimeout(2000, 500) does nothing. Repeating
        // an id keeps one map entry but queues a second message. The first message to arrive
        // removes the entry and the later one is dropped. For example, SetTimeout(1200, 5000) then
        // SetTimeout(1200, 1000) fires once, after about one second.
        if (id >= Game.TIMEOUT_MSG_ID_BEGIN && id < Game.TIMEOUT_MSG_ID_END) {
            synchronized (mSyncMsgIds) {
                mTimeoutMsgIds.put(id, id);
            }
            // Posted outside the lock. This needs init() to have created the handler first,
            // otherwise getGameHandler() returns null.
            // The lock object marks the message as a timer's, apart from a command of the same code.
            Game.getGameHandler().sendMessageDelayed(Game.getGameHandler().obtainMessage(id, mSyncMsgIds), delayMillis);
        }
    }

    /**
     * Camera callback that saves the captured bitmap, with its extras, through CameraUploadImage.
     */
    private IUploadBitmap mIUploadBitmap = new IUploadBitmap() {

        @Override
        public void uploadBitmap(Bitmap bitmap, Bundle extras) {
            new CameraUploadImage(mActivity).saveBitmap(bitmap, extras);
        }
    };

    /**
     * The overlay view and its animation are built lazily once and reused; the flag records
     * whether the view is in the window manager, so a repeated show or dismiss does nothing.
     */
    private View mFloatLoadingScene             = null;
    private AnimationDrawable mAnimationDrawable  = null;
    private WindowManager.LayoutParams mFloatLoadingParams = null;
    private boolean  isFloatLoadingSceneAddedToWindow = false;

    /**
     * Private overlay codes: begin shows the overlay and arms an end message after 10000 ms,
     * keep-alive arms another end message after 2500 ms, and end closes the overlay.
     */
    private static final int HANDLER_UPLOAD_BITMAP_BEGIN_WORK     = 515;
    private static final int HANDLER_UPLOAD_BITMAP_BEGIN_KEEP_ALIVE = 516;
    private static final int HANDLER_UPLOAD_BITMAP_END_WORK       = 517;
    private static final int HANDLER_UPLOAD_BITMAP_DELAY_MILLIS = 10000;

    /**
     * Cancelling the camera upload ends the current ThreadTask.
     */
    private ICancelUpload mICancelUpload = new ICancelUpload() {

        @Override
        public void cancelUpload() {
            ThreadTask.end();
        }
    };

    /**
     * When the camera closes, the overlay is shown, which also arms its 10 s auto-close, and Lua
     * gets an UploadHeadImage event with isUploadSuccess set to -1.
     */
    private ICloseCameraListener mICloseCameraListener = new ICloseCameraListener() {
        public void closeCamera() {
            Game.this.showBackgroundDialog();
            mActivity.runOnLuaThread(new Runnable() {
                @Override
                public void run() {
                    // Caculator's current map becomes the JSON body, and isUploadSuccess is then
                    // added on top of it.
                    JsonUtil json = new JsonUtil(Caculator.getInstance()
                            .toTreeMap());
                    json.put("isUploadSuccess", -1);
                    HandlerManager.getHandlerManager().luaCallEvent(
                            "UploadHeadImage", json.toString());
                }
            });
        }
    };
    
    //开启LUA线程
    @Override
    protected void OnLuaCall() {
        LuaCallManager.getInstance().startLuaCall();
    }

    /**
     * 隐藏自定义进度条
     */
    public void dismissLanveriaProgressDialog() {
        // A dialog is dismissed and cleared only if it is showing; a non-null dialog that is no
        // longer showing keeps its reference.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void addShortcut() {
        // The stored flag lets the shortcut broadcast go out at most once until app data is
        // cleared; after the first send the flag is committed as true, and later calls return at
        // once.
        SharedPreferences sp = getSharedPreferences("InstallShortcut",
                Context.MODE_PRIVATE);
        boolean isInstallShortcut = sp.getBoolean("isInstallShortcut", false);
        if (!isInstallShortcut) {
            Intent shortcutintent = new Intent(
                    "com.android.launcher.action.INSTALL_SHORTCUT");
            // 不允许重复创建
            shortcutintent.putExtra("duplicate", false);
            // 需要现实的名称
            shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                    getResources().getString(R.string.lanveria_app_name));
            // 快捷图片
            Parcelable icon = Intent.ShortcutIconResource.fromContext(Game.this,
                    R.drawable.icon);
            shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
            // 点击快捷图片，运行的程序主入口
            Intent action = new Intent(Intent.ACTION_MAIN);
            // getClass() gives the runtime class, so the shortcut opens this same activity.
            action.setClass(Game.this, getClass());
            shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, action);

            // 发送广播。OK
            sendBroadcast(shortcutintent);

            // commit() writes synchronously, so the flag is saved before the method returns.
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean("isInstallShortcut", true);
            edit.commit();
        }
    }

    /**
     * 隐藏背景提示框
     */
    public void dismissBackgroundDialog() {
        // Every exception from the window manager or the handler is swallowed here, so closing the
        // overlay never throws.
        try {
            // 背景提示框是否被本次调用隐藏
            boolean isDismissCompleted = dismissFloatLoadingScene();
            // 当背景的提示框被隐藏，且没有更多从Lua传送需要背景提示的消息，就把倒计时关闭背景提示框的消息也取消！
            if (isDismissCompleted) {
                // While a begin message is still queued, pending end messages are kept; otherwise
                // they are removed, so a stale one cannot fire after the overlay is gone.
                if (!Game.getGameHandler().hasMessages(
                        Game.HANDLER_UPLOAD_BITMAP_BEGIN_WORK)) {
                    Game.getGameHandler().removeMessages(
                            Game.HANDLER_UPLOAD_BITMAP_END_WORK);
                }
            }
        }catch (Exception e){
        }
    }

    /**
     * 隐藏活动开场启动对话框
     */
    public void dismissStartDialog(){
        // The dialog is dismissed only if showing, but the reference is always dropped, so onStart
        // will not show it again and showStartDialog can build a new one.
        if (mStartDialog != null) {
            if (mStartDialog.isShowing()) {
                mStartDialog.dismiss();
            }
            mStartDialog = null ;
        }
    }

    /**
     * Has the same effect as dismissStartDialog; it is reached from message code 1.
     */
    public void dismissStartDialogByJavaAndLua(){
        dismissStartDialog();
    }

    /**
     * Returns null until init() has run.
     */
    public static Handler getGameHandler(){
        return gameHandler;
    }

    /**
     * Runs from onCreate. Brightness is applied first, then the handler is created before anything
     * that posts to it, such as onPause, onResume or SetTimeout.
     */
    protected void init()
    {
        loadScreenBrightness();
        gameHandler = new GameHandler();
        addShortcut();
        initVersion(this);
        NetStateChangeBroadcastReceiver.registThisReceiver(this);
    }
    
    /**
     * Reads versionName and versionCode for this package into the static fields; on
     * NameNotFoundException the earlier values stay. It runs in both onBeforeInitGL and init(),
     * with the same result each time.
     */
    public void initVersion(Context context) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(mActivity.getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            
        }
    }
    
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to GodSDKHelper first, then is matched against the request codes of
        // the image, gallery and scan flows. Unmatched codes go to HandlerManager with the codes
        // added as extras.
        GodSDKHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SaveImage.PHOTO_PICKED_WITH_DATA:
                // A helper field is null until its message has been handled, so a result that
                // arrives without its helper, for example in a recreated activity, is dropped.
                if (resultCode == RESULT_OK && saveImage != null) {
                    saveImage.onSaveBitmap(data);
                }
                break;
            case SaveHeadImage.CAMERA_PICKED_WITH_DATA:
                if (resultCode == RESULT_OK && saveHeadImage != null) {
                    saveHeadImage.doCropPhoto(data);
                }
                break;
            case SaveHeadImage.HEAD_PICKED_WITH_DATA:
                if (resultCode == RESULT_OK && saveHeadImage != null) {
                    saveHeadImage.onSaveBitmap(data);
                }
                break;
            case GetImageFromGallery.PICK_IMAGE_ACTIVITY_REQUEST_CODE:
                // 打开本地图库失败,是否需要回调lua方法
                if (getImageFromGallery != null) {
                    if (resultCode == RESULT_OK) {
                        getImageFromGallery.onSaveBitmap(data);
                    } else {
                        getImageFromGallery.onOpenGalleryFailed();
                    }
                }
                break;
            case INTENT_START_CAPTURE:
                // The scanned text from the "result" extra reaches Lua's startCapture event as
                // state "1" with resultInfo set to that text. Any other result sends state "0"
                // with an empty resultInfo.
                if (resultCode == RESULT_OK) {
                    final String resStr = data.getStringExtra("result");
                    Log.d("alex", "start--------capture");
                    mActivity.runOnLuaThread(new Runnable() {
                        @Override
                        public void run() {
                            TreeMap<String, Object> map = new TreeMap();
                            map.put("state","1");
                            map.put("resultInfo",resStr);
                            String urlResult = new JsonUtil(map).toString();
                            HandlerManager.getHandlerManager().luaCallEvent(
                                    "startCapture", urlResult);
                        }
                    });

                } else {
                    mActivity.runOnLuaThread(new Runnable() {
                        @Override
                        public void run() {
                            TreeMap<String, Object> map = new TreeMap();
                            map.put("state","0");
                            map.put("resultInfo","");
                            String urlResult = new JsonUtil(map).toString();
                            HandlerManager.getHandlerManager().luaCallEvent(
                                    "startCapture", urlResult);
                        }
                    });
                }
                break;
            default:
                // data is null when the finished activity returned no intent, so an empty intent
                // is made to carry the codes. For example, request 77 with RESULT_CANCELED arrives
                // with onRequestCode 77 and onResultCode 0.
                if(data == null){
                    data = new Intent();
                }
                data.putExtra("onRequestCode", requestCode);
                data.putExtra("onResultCode", resultCode);
                HandlerManager.getHandlerManager().handler(HandlerManager.HANDLER_APP_ACTIVITYRESULT, data, "");
                break;
        }

        // The superclass receives the data intent as it stands after the switch; in the default
        // case that is the replaced intent with its two extras.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fills the version fields before GL setup; init() reads them again later.
     */
    protected void onBeforeInitGL(Bundle savedInstanceState) {
        this.initVersion(this);
    }
    
    @Override
    protected void onBeforeKillProcess() {
        // Pending Umeng tasks run before Umeng's kill hook and before the superclass hook.
        Umeng.runDelayTasks();
        Umeng.onKillProcess(this);
        super.onBeforeKillProcess();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.CreateApp(R.layout.lanveria_iddz_camera_main, R.id.gl_surfaceview);

        // Only a fresh launch gets the start dialog; a restore from saved state skips it, so
        // onStart shows nothing.
        if (savedInstanceState == null) {
            mStartDialog = new AppStartDialog(this);
        }else {
            mStartDialog = null ;
        }
        
        GodSDKHelper.getInstance().init();
        GodSDKHelper.getInstance().onCreate();
        mStatus.set(GameStatus.STATUS_CREATE);
        // init() creates the handler, so this call must come before any code that posts to it.
        init();
        // Umeng's notification helper gets the launch intent here and each new intent in
        // onNewIntent.
        NotificationHelper.umengNotification(this,getIntent());
        GodSDKHelper.getInstance().AlipaySimpleCheckAccount(this);
    }

    @Override
    protected void onDestroy()
    {
        // The overlay, the start dialog and the progress dialog are all closed before the status
        // is cleared. The embedded web view's loading indicator is hidden only when an instance
        // exists.
        mStatus.set(GameStatus.STATUS_DESTROY);
        dismissBackgroundDialog();
        dismissStartDialog();
        dismissLanveriaProgressDialog();
        if (EmbedWebView.instance != null) {
            EmbedWebView.instance.hideLoading();
        }
        ActivityWebView.releaseInstance();
        // Pairs with the registration made in init().
        NetStateChangeBroadcastReceiver.unregistThisReceiver(this);
        mStatus = null;
        GodSDKHelper.getInstance().onDestroy();
        super.onDestroy();
    }

    protected boolean onHandleKeyDown(final int keyCode, KeyEvent event)
    {
        // Back and Menu are consumed, and their key code is forwarded to HandlerManager as a
        // command, for example KEYCODE_BACK as 4. All other keys return false, so the caller can
        // handle them.
        boolean processed = false;
        if( keyCode == KeyEvent.KEYCODE_BACK ||
            keyCode == KeyEvent.KEYCODE_MENU)
        {
            processed = true;
            // Forwarding is handed to runOnLuaThread, and the method returns true without waiting
            // for it.
            runOnLuaThread(new Runnable() {
                public void run() {
                    HandlerManager.getHandlerManager().handler(keyCode, "", "");
                }
            });
        }


        return processed;
    }

    /**
     * Timer messages are handled first and then returned from. Each other code picks one action
     * from the switch, and unknown codes fall to the empty default.
     */
    protected void onHandleMessage(Message msg)
    {
        // Timeout ids are checked and removed under the lock shared with SetTimeout and
        // ClearTimeout, so each armed id reaches Lua once. A timer's message stops there and does
        // not run the command of the same code in the switch below.
        synchronized (mSyncMsgIds)
        {
            if (msg.obj == mSyncMsgIds && mTimeoutMsgIds.containsKey(msg.what)) {
                final int id = msg.what;
                mTimeoutMsgIds.remove(id);
                mActivity.runOnLuaThread(new Runnable(){
                    @Override
                    public void run() {
                        // The id is written into the SystemTimer dictionary before
                        // event_system_timer is called, so Lua reads from there which timer fired,
                        // for example 1200.
                        dict_set_int("SystemTimer", "Id", id);
                        call_lua("event_system_timer");
                    }
                });
            }
        }
        if (msg.obj == mSyncMsgIds) {
            return;
        }
        
        switch (msg.what) {
            case HANDLER_CLOSE_START_DIALOG:
                dismissStartDialogByJavaAndLua() ;
                break ;
            // End messages close the overlay whichever one fires first, so a show at time 0
            // followed by a keep-alive at 1 s closes the overlay at about 3.5 s.
            case HANDLER_UPLOAD_BITMAP_BEGIN_WORK:
                showBackgroundDialog();
                break;

            case HANDLER_UPLOAD_BITMAP_BEGIN_KEEP_ALIVE:
                sendDelayMessageToDismissBackgroundDialog();
                break;
                
            case HANDLER_UPLOAD_BITMAP_END_WORK:
                dismissBackgroundDialog();
                break;

            // These two codes are passed back to HandlerManager under the same code, with empty
            // arguments.
            case HandlerManager.UPDATEVERSION:
                HandlerManager.getHandlerManager().handler(
                        HandlerManager.UPDATEVERSION, "", "");
                break;

            case HandlerManager.HANDLER_SET_NEWWORK:
                HandlerManager
                        .getHandlerManager()
                        .handler(HandlerManager.HANDLER_SET_NEWWORK, "", "");
                break;

            // The "data" value is forwarded unchanged, and Bundle.get gives null for a missing
            // key.
            case HandlerManager.HANDLER_DOWNLOAD_IMAGE:
                Bundle data = msg.getData();
                HandlerManager.getHandlerManager().handler(
                        HandlerManager.HANDLER_DOWNLOAD_IMAGE, data.get("data"), "");
                break;
                
            case HandlerManager.HANDLER_SAVE_IMAGE:
                // A new SaveImage each time replaces the one onActivityResult reports to, so only
                // the latest pick is saved.
                saveImage = new SaveImage(Game.this, "UploadImage");
                Bundle data4 = msg.getData();
                saveImage.doPickPhotoFromGallery((String) data4.get("data"));
                break;
           // The gallery helper is replaced on each open. The upload case reuses it, or makes one
           // if none exists, so an upload works without a prior open.
           case HandlerManager.HANDLER_GET_IMAGE_RROM_GALLERY:
                getImageFromGallery = new GetImageFromGallery(this);
                getImageFromGallery.openGallery();
                break;
            case HandlerManager.HANDLER_UPLOAD_IMAGE_RROM_GALLERY:
                final String jsonStr = msg.getData().getString("jsonStr");
                if(getImageFromGallery == null) {
                    getImageFromGallery = new GetImageFromGallery(this);
                }
                getImageFromGallery.uploadFeedImage(jsonStr);
                break;
            case HandlerManager.HANDLER_START_CAPTURE:
                // 打开扫描界面
                Intent captue = new Intent();
                captue.setClass(this, CaptureActivity.class);
                startActivityForResult(captue, INTENT_START_CAPTURE);
                break;

            case HandlerManager.HANDLER_SAVE_HEAD:
                Bundle data5 = msg.getData();
                // When getSdkVersion is 10 or more, the in-app camera is started with the three
                // callbacks above. Otherwise SaveHeadImage is used, and its result comes back
                // through onActivityResult.
                if (PhoneInfo.getSdkVersion() >= 10) {
                    CameraSDK.getInstance().startCamera(mActivity, mIUploadBitmap,
                            mICancelUpload, mICloseCameraListener, data5);
                }else {
                    saveHeadImage = new SaveHeadImage(this, "UploadHeadImage");
                    saveHeadImage.doPickPhotoAction((String) data5.get("data"));
                }
                break;
            case HandlerManager.HANDLER_DOWNLOAD_HEAD:
                Bundle data3 = msg.getData();
                HandlerManager.getHandlerManager().handler(
                        HandlerManager.HANDLER_DOWNLOAD_HEAD, data3.get("data"), "");
                break;
                
            case HandlerManager.SMS_REGISTER:
                String imagePath = msg.getData().getString("data");
                HandlerManager.getHandlerManager().handler(
                        HandlerManager.SMS_REGISTER, imagePath, "");
                break;

            // These three codes share one path: the "data" string goes to HandlerManager under the
            // same code.
            case 710:
            case 724:
            case 730:
                HandlerManager.getHandlerManager().handler(msg.what,
                        msg.getData().getString("data"), "");
                break;
            // The "timeout" entry becomes onDoDownload's third argument, and getInt gives 0 when
            // it is absent.
            case HandlerManager.HANDLER_DOWNLOAD_XML:// 文件下载
                Bundle downloadBundle = msg.getData();
                String url = downloadBundle.getString("httpUrl");
                String savePath = downloadBundle.getString("savePath");
                int lengthOfFile = downloadBundle.getInt("timeout");
                FileDownload fileDownload = new FileDownload();
                String isOnLuaMethod = (String) msg.getData().get("callLuaEvent");
                fileDownload.onDoDownload(url, savePath, lengthOfFile,
                        isOnLuaMethod);
                break;
            // Uses the same httpUrl, savePath and timeout keys as the file download case, but
            // hands them to FileUnZip.
            case HandlerManager.HANDLER_DOWNLOAD_ZIP:// 文件下载
                Bundle UnZipBundle = msg.getData();
                String httpUrl = UnZipBundle.getString("httpUrl");
                String myPath = UnZipBundle.getString("savePath");
                int mytimeout = UnZipBundle.getInt("timeout");
                FileUnZip nZip = new FileUnZip();
                nZip.doDownLoad(httpUrl, myPath, mytimeout);
                break;
            // The "callLuaEvent" string is passed as HandlerManager's third argument, beside the
            // "data" value.
            case HandlerManager.HANDLER_DOWNLOAD_FILE:
                Bundle downloadBundle1 = msg.getData();
                HandlerManager.getHandlerManager().handler(
                        HandlerManager.HANDLER_DOWNLOAD_FILE, downloadBundle1.get("data"),
                        (String) downloadBundle1.get("callLuaEvent"));
                break;
            case HandlerManager.HANDLER_SHOW_LOAD_FILE_DIALOG:
                String fullPath = msg.getData().getString("tips");
                // A dialog still showing is dismissed first, so 1222 and onDestroy reach every one.
                dismissLanveriaProgressDialog();
                progressDialog = LanveriaProgressDialog.show(mActivity, fullPath);
                break;
            case HandlerManager.HANDLER_CLOSE_LOAD_FILE_DIALOG:
                dismissLanveriaProgressDialog();
                break;
            case HandlerManager.HANDLER_PRELOAD_SOUND:
                Bundle FeedBackBundle = msg.getData();
                HandlerManager.getHandlerManager().handler(
                        HandlerManager.HANDLER_PRELOAD_SOUND,
                        FeedBackBundle.get("data"), "");
                break;
            case HandlerManager.HANDLER_UPDATE_FEEDBACK_INFO:
                // Only stores the string in FeedbackDAHelper's static field; nothing else happens
                // on this message.
                FeedbackDAHelper.Feedback_InfoJson = (String) msg.getData().get("data");
                break;
            case HandlerManager.HANDLER_OPEN_WEBPAGE:
                WebPage.load(this, (String) msg.getData().get("data"));
                break;

            case HandlerManager.HANDLER_AUTO_DIAL:// 自动拨号
                Telephone.autoDial(this, (String) msg.getData().get("data"));
                break;
            case HandlerManager.HANDLER_UMENG_ANALYTICS:
                Umeng.event(mActivity, msg.getData().getString("data"));
                break;

            case HandlerManager.HANDLER_UMENG_ERROR:
                Umeng.error(mActivity, msg.getData().getString("data"));
                break;

            // Opens the terms page in whichever app handles ACTION_VIEW for that address.
            case HandlerManager.HANDLER_SHOW_TERMS_OF_SERVICE:
                Uri uri = Uri
                        .parse("http://www.studio.example/mobile/termsofservice1.html");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;
            // The window's current brightness is the fallback, kept on invalid JSON or a missing
            // key, and a value below 0.1 is not applied. For example, {"brightness":0.5} sets 0.5,
            // while {"brightness":0.05} leaves the window unchanged.
            case HandlerManager.HANDLER_CHANGE_BRIGHTNESS:
                String params = msg.getData().getString("data");
                float brightness = mActivity.getWindow().getAttributes().screenBrightness;
                try {
                    JSONObject paramsJson = new JSONObject(params);
                    brightness = (float) paramsJson.getDouble("brightness");
                } catch (JSONException e) {
                }
                WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
                if( brightness >= 0.1 ){
                    lp.screenBrightness = brightness;
                }
                mActivity.getWindow().setAttributes(lp);
                break;
            // The embedded web view codes dereference EmbedWebView.instance directly, so it must
            // exist before they arrive.
            case HandlerManager.HANDLER_NEW_WEBVIEW:
                String webView = msg.getData().getString("data");
                EmbedWebView.instance.newWebView(webView);
                break;
            case HandlerManager.HANDLER_SET_WEBVIEWURL:
                String url1 = msg.getData().getString("data");
                EmbedWebView.instance.setWebViewUrl(url1);
                break;
            case HandlerManager.HANDLER_GOBACK_WEBVIEW:
                EmbedWebView.instance.goBackWebView();
                break;
            case HandlerManager.HANDLER_DEL_WEBVIEW:
                String url2 = msg.getData().getString("data");
                EmbedWebView.instance.delView(url2);
                break;
            case HandlerManager.HANDLER_SHOW_WEBVIEW:
                String url3 = msg.getData().getString("data");
                EmbedWebView.instance.showView(url3);
                break;
            case HandlerManager.HANDLER_HIDE_WEBVIEW:
                EmbedWebView.instance.hideView();
                break;
            // Missing paths default to empty strings, and invalid JSON skips starting the service;
            // start_type 2 is passed to DownloadService as is.
            case HandlerManager.HANDLER_UPDATE_APK:
                String parms = msg.getData().getString("data");
                try {
                    JSONObject jsonObject = new JSONObject(parms);
                    String download_path = jsonObject.optString("download_path","");
                    String save_path = jsonObject.optString("save_path","");
                    Intent updatedown = new Intent(this,DownloadService.class);
                    updatedown.putExtra("download_path", download_path);
                    updatedown.putExtra("save_path", save_path);
                    updatedown.putExtra("start_type", 2);
                    startService(updatedown);
                } catch (JSONException e) {
                }
                break;
            case HandlerManager.HANDLER_INSTALL_APK:
                ApkInstallHelper.installApk(this,msg);
                break;
            // The activity web view comes from getInstance() and is released in onDestroy.
            case HandlerManager.HANDLER_NEW_ACTIVITY_WEBVIEW:
                String url4 = msg.getData().getString("data");
                ActivityWebView.getInstance().newWebView(url4);
                break;
            case HandlerManager.HANDLER_SET_ACTIVITY_WEBVIEWURL:
                String url5 = msg.getData().getString("data");
                ActivityWebView.getInstance().setWebViewUrl(url5);
                break;
            case HandlerManager.HANDLER_GOBACK_ACTIVITY_WEBVIEW:
                ActivityWebView.getInstance().goBackWebView();
                break;
            case HandlerManager.HANDLER_DEL_ACTIVITY_WEBVIEW:
                String url6 = msg.getData().getString("data");
                ActivityWebView.getInstance().delView(url6);
                break;
                
            case HandlerManager.HANDLER_CALL_ACT_JS_RENDER_METHOD:
                final String luaParams1 = msg.getData().getString("data");
                ActivityWebView.getInstance().callActJSRenderMethodByLua(luaParams1);
                break;
            case HandlerManager.HANDLER_CALL_ACT_JS_TIMEOUT_METHOD:
                final String luaParams2 = msg.getData().getString("data");
                ActivityWebView.getInstance().callActJSSvrTimeout(luaParams2);
                break;
            // onPause posts the start code and onResume posts the cancel code, so the exit
            // notification is started on each pause and cancelled on each resume.
            case HandlerManager.HANDLER_NOTIFICATION_EXITAPP:
                AppNotification.instance().startExitApp();
                break;
            case HandlerManager.HANDLER_CANCEL_NOTIFICATION_EXITAPP:
                AppNotification.instance().cancelExitApp();
                break;
            case HandlerManager.HANDLER_OPEN_SMS_LIST:
                SmsUtil.openSMSList(this);
                break;
            case HandlerManager.HANDLER_UNZIP_FILE_FOR_LUA:
                ZIPUtil.unZipFileForLua(
                        msg.getData().getString("data"));
                break;
            
            case HandlerManager.HANDLER_INSTALL_NWE_APK:
                String fullFileName = msg.getData().getString("newApkPath");
                new ApkInstall().startInstall(fullFileName);
                break;
                
            case HandlerManager.HANDLER_SHARE_APK_BY_BLUETOOTH:
                BluetoothHelper.sendApkByBluetooth(mActivity);
                break;
            // Unlike the other codes, the payload comes from msg.obj, which must be a String or
            // null, and it reaches Lua's reSendFeedback event.
            case HandlerManager.HANDLER_RESEND_FEEDBACK:
                final String re_send_feedback = (String) msg.obj;
                mActivity.runOnLuaThread(new Runnable() {
                    @Override
                    public void run() {
                        HandlerManager.getHandlerManager().luaCallEvent(
                                "reSendFeedback",
                                re_send_feedback);
                    }
                    
                });
                break;
            default :
                break ;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Each new intent goes to GodSDKHelper and Umeng first. A non-null intent then replaces
        // getIntent() and is passed to HandlerManager as onNewIntent.
        GodSDKHelper.getInstance().onNewIntent(intent);
        NotificationHelper.umengNotification(this,intent);
        if (intent != null) {
            setIntent(intent);
            HandlerManager.getHandlerManager().handle("onNewIntent",intent);
        }
        super.onNewIntent(intent);
    }
    
    @Override
    protected void onPause()
    {
        // Pausing closes the overlay and queues the exit notification start through the handler;
        // resuming queues its cancel, so the two run in posting order.
        super.onPause();
        mStatus.set(GameStatus.STATUS_PAUSE);
        Umeng.onPause(this);
        dismissBackgroundDialog();
        Game.getGameHandler().sendEmptyMessage(HandlerManager.HANDLER_NOTIFICATION_EXITAPP);
        GodSDKHelper.getInstance().onPause();
    }
    
    @Override
    protected void onRestart(){
        super.onRestart();
        GodSDKHelper.getInstance().onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GodSDKHelper.getInstance().onResume();
        mStatus.set(GameStatus.STATUS_RESUME);
        Umeng.onResume(this);
        //清除消息栏的取消活动提示框
        AlarmHelper.cancelBankruptAllowanceAlarm(this);
        NotificationHelper.cancelAllNotify(this);
        // 取消退出应用
        Game.getGameHandler().sendEmptyMessage(HandlerManager.HANDLER_CANCEL_NOTIFICATION_EXITAPP);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        GodSDKHelper.getInstance().onStart();
        mStatus.set(GameStatus.STATUS_START);
        // Shown on every start for as long as the dialog exists. MATCH_PARENT makes the dialog
        // fill the screen.
        if(mStartDialog!=null){
            mStartDialog.show();
            WindowManager.LayoutParams layoutParams = mStartDialog
                    .getWindow().getAttributes();
            DisplayMetrics displayMetrics = getResources()
                    .getDisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            mStartDialog.getWindow().setAttributes(layoutParams);
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        mStatus.set(GameStatus.STATUS_STOP);
        GodSDKHelper.getInstance().onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        
        // Umeng is told of every focus change. Only gaining focus sends Lua an
        // onWindowFocusChanged event, whose body maps onWindowFocusChanged to the same string.
        Umeng.onWindowFocusChanged(hasFocus) ;
        if(hasFocus){
            final Map<String, Object> rMap = new HashMap<String, Object>();
            rMap.put("onWindowFocusChanged", "onWindowFocusChanged");
            mActivity.runOnLuaThread(new Runnable() {
                public void run() {
                    HandlerManager.getHandlerManager().luaCallEvent(
                            "onWindowFocusChanged",
                            new JsonUtil(rMap).toString());
                }
            });
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * 展示背景框
     */
    public void showBackgroundDialog() {
        // Skipped while the activity is finishing. Every call queues another end message 10 s out,
        // even when the overlay is already shown. Shows at 0 s and 5 s therefore close it at 10 s,
        // and that dismiss also removes the end message set for 15 s.
        try {
            if (mActivity != null && !mActivity.isFinishing()) {
                showFloatLoadingScene();
                Game.getGameHandler().sendEmptyMessageDelayed(HANDLER_UPLOAD_BITMAP_END_WORK,HANDLER_UPLOAD_BITMAP_DELAY_MILLIS); 
                
            }
        }catch(Exception e){
            e.printStackTrace();
        }
            
    }

    /**
     * 展示活动开场启动对话框
     */
    public void showStartDialog(){
        // A dialog is built and shown only when none is held, so repeated calls show just one.
        if (mStartDialog == null) {
            mStartDialog = new AppStartDialog(this);
            mStartDialog.show();
        }
    }

    @Override
    protected void showDialog(String data, String layoutName){
    }
    /**
     * Its confirm button calls terminateProcess.
     */
    protected void showdialog()
    {
        new AlertDialog.Builder(this).setTitle("提示").setMessage("你的手机没有sd卡,游戏不支持").setPositiveButton("确定", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which)
            {
                Game.terminateProcess();
            }
        }).create().show();
    }

    private void createFloatLoadingScene() {
        // Inflated once with the application context and reused for every show.
        if (mFloatLoadingScene == null) {
            mFloatLoadingScene = LayoutInflater.from(getApplicationContext()).inflate(R.layout.lanveria_iddz_loading_scene,
                    null);
        
        }
    }
    /**
     * Needs createFloatLoadingScene to have run first, because it looks up the image inside that
     * view. The animation-list background is set once, and later calls restart the same drawable.
     */
    private void playFloatLoadingSceneAnimation() {
        if (mAnimationDrawable == null) {
            ImageView loadingImg = (ImageView) mFloatLoadingScene.findViewById(R.id.loading_scene_img);
            loadingImg.setBackgroundResource(R.anim.loading_landlord_animlist);
            mAnimationDrawable = (AnimationDrawable) loadingImg.getBackground();
        }
        mAnimationDrawable.start();
    }

    private void stopFloatLoadingSceneAnimation() {
        if (mAnimationDrawable != null) {
            mAnimationDrawable.stop();
        }
    }
    /**
     * Returns true only when this call added the view; a call while the overlay is shown returns
     * false and changes nothing.
     */
    private boolean showFloatLoadingScene() {
        if (!isFloatLoadingSceneAddedToWindow) {
            createFloatLoadingScene();
            WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(
                    Context.WINDOW_SERVICE);
            if (null == mFloatLoadingParams) {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                // TYPE_PHONE places the overlay above application windows, and FLAG_NOT_FOCUSABLE
                // keeps key input going to the window behind it.
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
                params.format = PixelFormat.RGBA_8888;
                params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                params.width = WindowManager.LayoutParams.FILL_PARENT;
                params.height = WindowManager.LayoutParams.FILL_PARENT;
                params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                DisplayMetrics dm = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(dm);
                // The FILL_PARENT sizes set above are replaced by mWidth and mHeight, so the
                // overlay takes those dimensions.
                params.width = mWidth;
                params.height = mHeight;
                mFloatLoadingParams = params;
            }
            // The params are built once and reused; the animation starts before the view is added.
            playFloatLoadingSceneAnimation();
            windowManager.addView(mFloatLoadingScene, mFloatLoadingParams);
            isFloatLoadingSceneAddedToWindow = true;
            return true;
        }

        return false;
    }
    /**
     * Returns true only when this call removed the view, which dismissBackgroundDialog uses to
     * decide whether to drop pending end messages.
     */
    private boolean dismissFloatLoadingScene() {
        if (isFloatLoadingSceneAddedToWindow) {
            WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(
                    Context.WINDOW_SERVICE);
            windowManager.removeView(mFloatLoadingScene);
            stopFloatLoadingSceneAnimation();
            isFloatLoadingSceneAddedToWindow = false;
            return true;
        }
        return false;
    }

    /**
     *  发送2.5秒后dismiss掉dialog的delay消息
     */
    private void sendDelayMessageToDismissBackgroundDialog() {
        // Each keep-alive queues one more end message 2.5 s out and leaves the earlier ones in
        // place.
        Game.getGameHandler().sendEmptyMessageDelayed(HANDLER_UPLOAD_BITMAP_END_WORK,2500);
    }
    /**
     *  开始震动
     */
    public static void vibrate(long[] pattern, int repeat) {
        // Fetches the vibrator on every call and keeps it for stopVibrate. pattern and repeat
        // follow Vibrator.vibrate, where a repeat of -1 plays the pattern once.
        vib = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(pattern, repeat);
    }
    /**
     *  停止震动
     */
    public static void stopVibrate() {
        if (vib != null) {
            vib.cancel();
        }
    }

    /**
     * 设置app的亮度。
     */
    private void loadScreenBrightness() {
        // 读取保存的屏幕亮度，默认为0.8f
        float brightness = 0.8f;
        // The saved value defaults to 0.8, but only values below 0.1 change the window, and those
        // are raised to 0.1. A stored 0.5, or the 0.8 default, leaves the window brightness as it
        // was.
        SharedPreferences mBrightnessPreferences = getSharedPreferences("set",
                        Context.MODE_PRIVATE);
        brightness = mBrightnessPreferences.getFloat(
                "brightness", brightness);
        WindowManager.LayoutParams mLp = mActivity.getWindow().getAttributes();

        if (brightness < 0.1) {// 保持安全的屏幕亮度
            mLp.screenBrightness = 0.1f;
        }
        mActivity.getWindow().setAttributes(mLp);

    }
}
