/*
 * Shows a pop-up WebView above the game screen and bridges it with the Lua side, one view at a
 * time through a lazily created singleton. newWebView parses a JSON message, stacks an outer and
 * an inner RelativeLayout over the activity content, and uses the inner layout's padding to place
 * the page. The page's JavaScript reaches native code through the ActWorker object, and its calls
 * are posted to the Lua thread as named events; Lua answers through callActJSRenderMethodByLua and
 * callActJSSvrTimeout, which run BOY.svrResponse or BOY.doSvrTimeout in the page. Once the page
 * has given a CDN base through ActWorker.init, resource requests under that base are served from
 * local files whose versions are tracked by ActivityResDao. delView or releaseInstance tears
 * everything down and resets the shared static view.
 */
package com.lanveria.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.engineddz.Game;
import com.lanveria.engineddz.activity.ActivityResDao;
import com.lanveria.engineddz.activity.ActivityResEntity;
import com.lanveria.engineddz.activity.ActivityWebViewUtil;
import com.lanveria.iloveddz.uc.R;
import com.lanveria.made.AppActivity;
import com.lanveria.util.JsonUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 弹出webview业务
 * 
 */
public class ActivityWebView {
    /**
     * js侧ActWorker调用close事件成功时lua侧被动回调。
     */
    private static final String ACT_WORKER_ON_JS_CLOSE_CALLED = "onJSCloseBeenCalled";
    /**
     * js侧ActWorker调用SEND(message)方法被调用成功时lua侧被动回调。
     */
    private static final String ACT_WORKER_ON_JS_CALLED_METHOD_CALLED = "onJSActWorkerMethodBeenCalled";
    /**
     * js侧ActWorker调用module(String)方法被用成功时lua侧被动回调。
     */
    private static final String ACT_WORKER_ON_JS_MODULE_CALLED = "onJSModuleBeenCalled";
    /**
     * java侧调用JS方法的时候的呼出方法前置name
     */
    private static final String JS_CALLBACK_METHOD_PRE = "javascript:BOY.svrResponse('";
    /**
     * Closes the javascript: URL opened by JS_CALLBACK_METHOD_PRE; the escaped parameter sits
     * between them inside single quotes.
     */
    private static final String JS_CALLBACK_METHOD_POST = "')";
    /**
     * Same wrapping as the response pair, but it calls BOY.doSvrTimeout, and
     * callActJSSvrTimeoutMethod uses it.
     */
    private static final String JS_CALLBACK_TIMEOUT_METHOD_PRE = "javascript:BOY.doSvrTimeout('";
    private static final String JS_CALLBACK_TIMEOUT_METHOD_POST = "')";
    /**
     * 屏幕的宽度和高度
     */
    public static int mScreenWidth,mScreenHeight;
    /**
     * 页面加载出错时lua侧被动回调。
     */
    private static final String RECEIVED_ERROR_LUA_CALLBACK = "WebViewLoadUrlError";
    /**
     * Created by getInstance on first use and cleared by releaseInstance, so the next getInstance
     * builds a fresh object and a fresh ActivityResDao.
     */
    private static ActivityWebView instance = null;
    /**
     * Static and shared by every method; null means no view is on screen, so every public entry
     * point checks it before touching the view.
     */
    private static WebView mWebView;
    /**
     * Set false when a page starts or a navigation is reissued, and true in onPageFinished;
     * delView also clears it.
     */
    private boolean isLoadPageFinished = false;
    /**
     * Created anew by each newWebView call; showLoading dereferences it with no null check, so it
     * can only run after newWebView.
     */
    ProgressDialog progressBar;
    /**
     * URLs that start with this prefix are swallowed by shouldOverrideUrlLoading instead of being
     * loaded.
     */
    public static  String lanveriaSchemes="lanveria://ddz/";
    private final ActWorker mActWorker;
    private ActivityResDao mActivityResDao;
    /**
     * Stays null until the page calls ActWorker.init; while it is null, shouldInterceptRequest
     * never serves local files. delView resets it to null.
     */
    private String mCDNURL = null;
    /**
     * Time in milliseconds of the last module call forwarded to Lua; it starts at 0, so the first
     * call always passes the throttle in onJSModuleCalled.
     */
    private long responseTime;
    /**
     * Holds the WebView; its padding sets the page's position and size, which
     * changeWebViewPosAndSize edits later.
     */
    private RelativeLayout mInnerLayout;
    /**
     * The only view added to the activity content; removeAddedLayouts takes it off again.
     */
    private RelativeLayout mOutterLayout;
    /**
     *
     * ActWorker与javascript交互接口类
     */
    private final class ActWorker {
        // JS侧使用的接口名
        public static final String NAME = "ActWorker";

        /**
         * JS侧调用send(message)，转发到lua侧。
         *
         * @param param
         */
        @JavascriptInterface
        public void send(final String param) {
            // JavaScript interface methods run on a WebView binder thread, not the UI thread; send
            // is forwarded without throttling or filtering.
            onJSActWorkerMethodCalled(param);
        }

        /**
         * JS侧调用module(String)，转发到lua侧。
         *
         * @param param
         */
        @JavascriptInterface
        public void module(final String param) {
            // Unlike send, this path is throttled to one call per second and then filtered by
            // onJSModuleBeenCalled.
            onJSModuleCalled(param);
        }

        /**
         * JS侧通知native层关闭activityWebView。
         */
        @JavascriptInterface
        public void close() {
            // Only tells Lua; the view itself is removed when Lua calls delView.
            onJSCloseCalled();
        }

        /**
         * JS侧设置资源的CDN地址
         *
         * @param cdnURL
         */
        @JavascriptInterface
        public void init(String cdnURL) {
            // Any string the page passes becomes the CDN base that shouldInterceptRequest matches
            // request URLs against.
            mCDNURL = cdnURL;
        }
    }

    /***
     * 自定义webview onDownloadStart事件的监听器
     *
     *
     */
    private final class CustomWebViewDownLoadListener implements DownloadListener {

        /**
         * Downloads are handed to another app with an ACTION_VIEW intent on the URL; the user
         * agent, MIME type and length are ignored.
         */
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition,
                String mimetype, long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            AppActivity.mActivity.startActivity(intent);
        }

    }

    /***
     * 自定义webChromeClient事件的监听器
     *
     *
     */
    private final class CustomWebChromeClient extends WebChromeClient {
    }

    /**
     * 私有构造函数
     */
    private ActivityWebView() {
        // Screen size must be cached before newWebView runs, because its padding math subtracts
        // from mScreenWidth and mScreenHeight.
        init(Game.mActivity);
        mActWorker = new ActWorker();
        mActivityResDao = new ActivityResDao(Game.mActivity);
    }

    /**
     *
     * 获取实例化对象引用
     *
     * @return
     */
    public static ActivityWebView getInstance() {
        // The first call builds the instance, and with it the ActWorker and the resource DAO;
        // later calls return the same object.
        if (instance == null) {
            instance = new ActivityWebView();
        }
        return instance;
    }

    /**
     *
     * 初始化接口
     *
     * @param activity
     */
    public void init(Activity activity) {
        // Caches the default display size in pixels into the static fields that all padding
        // calculations read.
        Display display = activity.getWindowManager().getDefaultDisplay();
        mScreenWidth = display.getWidth();
        mScreenHeight = display.getHeight();
    }

    /**
     *
     * 释放实例化对象引用
     *
     *
     */
    public static void releaseInstance() {
        // Tears the view down before the reference is dropped, so no WebView is left attached to
        // the content view.
        if (instance != null) {
            instance.delView(null);
        }
        instance = null;
    }

    /**
     *
     * 创建显示WebView。
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void newWebView(String msg) {
        // Steps run in order: parse, build the views, configure settings and clients, attach the
        // JS bridge, then load the URL.
        int x, y, w, h;
        String url;
        String tip;
        try {
            JSONObject jsonObject = new JSONObject(msg);
            x = jsonObject.getInt("x");
            y = jsonObject.getInt("y");
            w = jsonObject.getInt("width");
            // Height is optional; -1 marks it absent and selects the bottom-padding-0 branch
            // below.
            h = jsonObject.optInt("height",-1);
            url = jsonObject.getString("url");
            tip = jsonObject.optString("tip");
        } catch (JSONException e) {
            // A malformed message or a missing x, y, width or url aborts before any view is
            // created or any state changes.
            return;
        }

        // The back key goes to the game's GL view when one exists, so Lua decides what back means;
        // otherwise the WebView handles it.
        mWebView = new WebView(Game.mActivity) {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                boolean ret = false;
                if (keyCode == KeyEvent.KEYCODE_BACK && Game.mActivity.mGLView != null) {
                    Game.mActivity.mGLView.onKeyDown(keyCode, event);
                    ret = true;
                } else {
                    ret = super.onKeyDown(keyCode, event);
                }
                return ret;
            }
        };
        mWebView.setId(R.id.id_activity_webview);
        // Fills the inner layout; the inner layout's padding alone sets the visible rectangle.
        RelativeLayout.LayoutParams webviewLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mInnerLayout = new RelativeLayout(Game.mActivity);
        mInnerLayout.setId(R.id.id_activity_webview_innerlayout);
        mInnerLayout.addView(mWebView,webviewLp);
        // Right padding is mScreenWidth-w-x; on a 1920 px wide screen with x=100 and w=800 that is
        // 1920-800-100=1020. With no height the bottom padding is 0, so the page reaches the
        // screen bottom.
        if(h == -1){
            mInnerLayout.setPadding(x, y, mScreenWidth-w-x, 0);
        }else{
            mInnerLayout.setPadding(x, y, mScreenWidth-w-x, mScreenHeight-h-y);
        }
        mOutterLayout = new RelativeLayout(Game.mActivity);
        mOutterLayout.setId(R.id.id_activity_webview_outterlayout);
        mOutterLayout.addView(mInnerLayout);
        RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Adds the stack on top of the existing content; removeAddedLayouts later finds it through
        // android.R.id.content.
        Game.mActivity.addContentView(mOutterLayout, lp);
        // 背景颜色
        mWebView.setBackgroundColor(Color.WHITE);
        // 关闭过度滚动效果
        try {
            // Looked up by reflection so that a missing method is ignored; any failure leaves the
            // default over-scroll mode.
            Method method = mWebView.getClass().getMethod("setOverScrollMode",
                    new Class[] { int.class });
            method.invoke(mWebView, View.OVER_SCROLL_NEVER);
        } catch (NoSuchMethodException e) {
        } catch (Exception e) {
        }
        progressBar = new ProgressDialog(Game.mActivity);
        // optString returns an empty string for a missing tip, so both missing and blank tips fall
        // back to the loading string resource.
        if (tip == null || tip.trim().equals("")) {
            tip = Game.mActivity.getString(R.string.lanveria_activity_webview_loading);
        }
        progressBar.setMessage(tip);
        WebSettings settings = mWebView.getSettings();
        // 启用JavaScript
        settings.setJavaScriptEnabled(true);
        // 不支持缩放
        settings.setSupportZoom(false);
        settings.setLoadWithOverviewMode(true);
        // 不显示放大缩小页面
        settings.setBuiltInZoomControls(false);
        // LayoutAlgorithm.NARROW_COLUMNS--会调整列的大小使得不需要水平滚动。
        // LayoutAlgorithm.NORMAL--正常显示，没有渲染变化。
        // LayoutAlgorithm.SINGLE_COLUMN--把所有内容放大webview等宽的一列中。
        // LayoutAlgorithm.TEXT_AUTOSIZING--文本过大时，重新调整其大小
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // Handles resource caching, navigation, loading-dialog state and error reporting for this
        // view.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                    String url) {
                // WebView calls this for each resource request; with no CDN base, every request
                // goes to the network as usual.
                if (mCDNURL == null) {
                    return super.shouldInterceptRequest(view, url);
                }
                try {
                    URL reqUrl = new URL(url);
                    String path = reqUrl.getPath();
                    // The guards below each fall back to normal loading: the path must pass the
                    // download check, have a sub-path under the CDN base, a local destination, and
                    // a version in its query.
                    boolean shouldBeDownload = ActivityWebViewUtil
                            .isResourceShouldBeDownload(path);
                    if (!shouldBeDownload) {
                        return super.shouldInterceptRequest(view, url);
                    }
                    String assetPath = ActivityWebViewUtil
                            .getSubPath(url, mCDNURL);
                    if (assetPath == null) {
                        return super.shouldInterceptRequest(view, url);
                    }
                    String localPath = ActivityWebViewUtil
                            .getDestPathBySubPath(assetPath);
                    if (localPath == null) {
                        return super.shouldInterceptRequest(view, url);
                    }
                    String query = reqUrl.getQuery();
                    int version = ActivityWebViewUtil.getVersionFromQuery(query);
                    // -1 is the no-version result, so a resource without a version parameter is
                    // never cached.
                    if (version == -1) {
                        return super.shouldInterceptRequest(view, url);
                    }
                    // The sub-path relative to the CDN base is the database key for the cached
                    // record.
                    ActivityResEntity resdata = mActivityResDao
                            .selectData(assetPath);
                    if (resdata != null) {
                        // Served locally only when the requested version equals the stored one and
                        // the saved file still exists; for example, stored version 3 and requested
                        // version 3 with the file present is a hit.
                        if (version == resdata.getVersion()
                                && new File(resdata.getSavePath()).exists()) {
                            return ActivityWebViewUtil
                                    .getWebResourceResponse(localPath);
                        } else {
                            // 版本号不同或本地文件不存在时重新下载覆盖
                            File file = new File(resdata.getSavePath());
                            if (file.exists()) {
                                // The stale file is deleted before the download, so a failed
                                // download leaves no old copy behind.
                                file.delete();
                            }
                            if (ActivityWebViewUtil
                                    .requestResourceAndSaveInLocal(url,
                                            localPath, 10000, 10000)) {
                                resdata.setVersion(version);
                                mActivityResDao.updateData(resdata);
                                return ActivityWebViewUtil
                                        .getWebResourceResponse(localPath);
                            }
                        }
                    } else {
                        // First sighting of this sub-path: the record is inserted only after the
                        // file has been saved, so the database never points at a missing download.
                        if (ActivityWebViewUtil.requestResourceAndSaveInLocal(
                                url, localPath, 10000, 10000)) {
                            resdata = new ActivityResEntity();
                            resdata.setEntityName(assetPath);
                            resdata.setSavePath(localPath);
                            resdata.setVersion(version);
                            mActivityResDao.insertData(resdata);
                            return ActivityWebViewUtil
                                    .getWebResourceResponse(localPath);
                        }
                    }

                } catch (Exception e) {
                    // Any failure, such as a malformed URL, is logged, and the request falls back
                    // to normal loading.
                    e.printStackTrace();
                }
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 应用自身的scheme也不交给WebView加载
                boolean pageFinish = true;
                // indexOf != 0 means the URL does not start with the app scheme, so it is loaded
                // in this view; scheme URLs are dropped.
                if (url.indexOf(lanveriaSchemes) != 0) {
                    view.loadUrl(url);
                    isLoadPageFinished = false;
                }
                // Always true, so WebView never navigates on its own; every navigation goes
                // through the explicit loadUrl above.
                return pageFinish;
            };

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Ends the loading dialog that onPageStarted showed; hideLoading tolerates a
                // dialog that is not showing.
                hideLoading();
                isLoadPageFinished = true;
                // Focus is taken only when visible, so a view hidden by hideView does not grab key
                // input.
                if (view.getVisibility() == View.VISIBLE) {
                    view.requestFocus();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // 该页面开始加载，显示正在加载动画
                showLoading();
                // Reset here as well, because navigations not routed through
                // shouldOverrideUrlLoading also start pages.
                isLoadPageFinished = false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                // The dialog is dismissed first so the failure toast and any Lua reaction are not
                // covered by it.
                hideLoading();
                mWebView.loadUrl("");
                Toast.makeText(Game.mActivity, Game.mActivity.getString(R.string.lanveria_activity_webview_load_activity_failed), Toast.LENGTH_SHORT)
                        .show();
                // Lua receives errorCode, description and failingUrl as JSON under the
                // WebViewLoadUrlError event.
                onReceivedErrorCallLuaBack(errorCode,description,failingUrl);
            }
        }
        );
        // Download links leave the WebView through CustomWebViewDownLoadListener.
        mWebView.setDownloadListener(new CustomWebViewDownLoadListener());

        // 添加自定义的JS的接口
        setActJSInterface();
        // 设置WebChromeClient
        setCustomWebChromeClient();
        mWebView.setVisibility(View.VISIBLE);
        // Loading starts onPageStarted, which shows the progress dialog created above.
        mWebView.loadUrl(url);
    }

    /**
     * 通过反射将WebView设置为软件渲染层
     * @param view
     */
    public static void setLayerType(WebView view) {
        // Reflection switches the given view to software layer rendering; a missing method or a
        // failed call is ignored.
        try {
            Method method = WebView.class.getMethod("setLayerType",
                    new Class[] { int.class, Paint.class });
            if (method != null) {
                method.invoke(view, new Object[] { View.LAYER_TYPE_SOFTWARE, null });
            }
        } catch (Exception e) {

        }

    }
    /**
     * 设置自定义的WebChromeClient
     */
    private void setCustomWebChromeClient() {
        // CustomWebChromeClient overrides nothing, so chrome events get WebChromeClient's default
        // handling.
        mWebView.setWebChromeClient(new CustomWebChromeClient());
    }

    /**
     * 为弹出的activity设置交互的接口；
     */
    private void setActJSInterface() {
		// Exposes mActWorker to page scripts as window.ActWorker.
		if (mWebView != null) {
			mWebView.addJavascriptInterface(mActWorker, ActWorker.NAME);
		}
    }
    /**
     *
     * 显示加载提示
     *
     */
    public void showLoading() {
        // The isShowing check stops a second show when several pages start in a row.
        if (!progressBar.isShowing()) {
            progressBar.show();
        }
    }

    /**
     *
     * 隐藏加载提示
     */
    public void hideLoading() {
        // Null-safe, so delView and releaseInstance can call it before any view was ever created.
        if (progressBar != null && progressBar.isShowing()) {
            progressBar.dismiss();
        }
    }

    /**
     *
     * 发生连接错误时，lua侧被动回调
     *
     * @param errorCode
     * @param description
     * @param failingUrl
     */
    private void onReceivedErrorCallLuaBack(final int errorCode,
            final String description, final String failingUrl) {
        // Values are boxed into a map that JsonUtil turns into the JSON string Lua receives.
        Map<String, Object> argMap = new HashMap<String, Object>();
        argMap.put("errorCode", errorCode);
        argMap.put("description", description);
        argMap.put("failingUrl", failingUrl);
        // Posted so that Lua code runs on its own thread, not on the WebView thread that reported
        // the error.
        AppActivity.mActivity.runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                HandlerManager.getHandlerManager().luaCallEvent(RECEIVED_ERROR_LUA_CALLBACK, new JsonUtil(argMap).toString());
            }
        });
    }

    /**
     * js侧ActWorker调用销毁webview方法回调到lua侧
     */
    private void onJSCloseCalled() {
        AppActivity.mActivity.runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                // The close event carries no payload; null is passed as the argument string.
                HandlerManager.getHandlerManager().luaCallEvent(ACT_WORKER_ON_JS_CLOSE_CALLED, null);
            }
        });
    }

    /**
     * js侧ActWorker调用webview的send()
     * 方法的回调
     *
     * @param param
     */
    private void onJSActWorkerMethodCalled(String param) {
        // Only delegates; subclasses can change the behaviour by overriding the protected method.
        onJSActWorkerMethodBeenCalled(param);
    }

    /**
     * js侧ActWorker调用webview的module()方法的回调。
     * @param param
     */
    private void onJSModuleCalled(String param) {
        // Calls within one second of the last forwarded one are dropped: with responseTime at
        // 10000 ms, a call at 10500 is ignored and one at 11001 passes and resets the stamp.
        if (System.currentTimeMillis() - responseTime > 1 * 1000) {
            responseTime = System.currentTimeMillis();
            onJSModuleBeenCalled(param);
        }

    }
    /**
     * js侧ActWorker调用send()方法被调用成功时lua侧被动回调函数
     *
     * @param param
     */
    protected void onJSActWorkerMethodBeenCalled(String param) {
        // Null or empty input is normalized to an empty string, so Lua always receives a param
        // key.
        if (TextUtils.isEmpty(param)) {
            param = "";
        }
        Map<String, String> argMap = new HashMap<String, String>();
        argMap.put("param", param);
        // 在lua线程中回调
        AppActivity.mActivity.runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                HandlerManager.getHandlerManager().luaCallEvent(ACT_WORKER_ON_JS_CALLED_METHOD_CALLED, new JsonUtil(argMap).toString());
            }
        });
    }

    /**
     * js侧ACT_WORKER调用module(String)方法被调用成功时lua侧被动回调函数
     *
     * @param param
     */
    protected void onJSModuleBeenCalled(String param) {
        // Only non-empty strings of at most 1024 characters that contain "md5" reach Lua; anything
        // else is dropped silently.
        if (TextUtils.isEmpty(param)) {
            return;
        }
        if (param.length() > 1024) {
            return;
        }
        // The check is a plain substring match anywhere in the string, not a JSON field lookup.
        if (param.indexOf("md5") == -1) {
            return;
        }
        Map<String, String> argMap = new HashMap<String, String>();
        argMap.put("param", param);
        // 在lua线程中回调
        AppActivity.mActivity.runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                HandlerManager.getHandlerManager().luaCallEvent(ACT_WORKER_ON_JS_MODULE_CALLED, new JsonUtil(argMap).toString());
            }
        });

    }
    /**
     * lua侧负责调用此接口传入json字符串
     * 加载其中url字段指定的地址
     * @param json
     */
    public void setWebViewUrl(String json) {
    	// Only the url field is read; the view is shown again before loading, in case hideView hid
    	// it.
    	String url = null;
    	try {
    		JSONObject jo = new JSONObject(json);
    		url = jo.getString("url");
		} catch (JSONException e) {
		}
    	if (mWebView != null) {
    		mWebView.setVisibility(View.VISIBLE);
    		mWebView.loadUrl(url);
		}
    }

    /**
     * lua侧负责调用此接口传入json字符串
     * 内部调用callActJSRenderMethod()
     * @param json
     */
    public void callActJSRenderMethodByLua(String json) {
    	try {
    		JSONObject jo = new JSONObject(json);
    		// A missing param key throws and the whole call is skipped silently, with nothing sent
    		// to the page.
    		String param = jo.getString("param");
    		callActJSRenderMethod(param);
		} catch (JSONException e) {
		} catch (Exception e) {
		}
    }

    /**
     * lua侧负责调用此接口传入json string
     * 内部调用callActJSSvrTimeoutMethod
     * @param json
     */
    public void callActJSSvrTimeout(String json){
        try {
            JSONObject jo = new JSONObject(json);
            // As in callActJSRenderMethodByLua, a missing param key or any other exception means
            // the page is not notified.
            String param = jo.getString("param");
            callActJSSvrTimeoutMethod(param);
        }catch (JSONException e){

        }catch (Exception e){

        }
    }
    /**
     *
     * 调用JS方法
     *
     */
    private void callActJSRenderMethod(String param) {
        // Calls are silently dropped while no view exists or while it is hidden.
        if (mWebView != null) {
            // 如果webview未显示则不需要主动调用js
            if (mWebView.getVisibility() == View.VISIBLE) {
                // The param is escaped so it cannot end the single-quoted literal; for example,
                // it's becomes it\'s inside BOY.svrResponse('...').
                String JSMethod = JS_CALLBACK_METHOD_PRE + escapeJsString(param) + JS_CALLBACK_METHOD_POST;
                mWebView.loadUrl(JSMethod);
            }
        }
    }

    /**
     *
     * 调用js的doSvrTimeout
     *
     */
    private void callActJSSvrTimeoutMethod(String param) {
        if (mWebView != null && mWebView.getVisibility() == View.VISIBLE) {
            String JSMethod = JS_CALLBACK_TIMEOUT_METHOD_PRE + escapeJsString(param) + JS_CALLBACK_TIMEOUT_METHOD_POST;
            mWebView.loadUrl(JSMethod);
        }
    }

    /**
     * 将字符串转义为可放入JS单引号字符串字面量中的内容
     */
    private static String escapeJsString(String value) {
        // Builds a string that is safe inside a single-quoted JS literal that is itself carried in
        // a javascript: URL.
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Backslash and both quote characters get a backslash prefix, so a\b'c becomes
            // a\\b\'c.
            if (c == '\\' || c == '\'' || c == '"') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '%' || c == '<' || c == '>' || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    /**
     * lua侧负责调用delView接口,销毁webview
     *
     * @param param
     */
    public void delView(String param) {
        // Hide and remove come before destroy, so a destroyed WebView is never left attached to
        // the layout.
        hideLoading();
        if (mWebView != null) {
            // 隐藏
            mWebView.setVisibility(View.GONE);
            // Detaches the outer layout from the content view and drops both layout references.
            removeAddedLayouts();
            mWebView.destroy();
        }
        isLoadPageFinished = false;
        mWebView = null;
        // Clearing the CDN base means a later newWebView serves nothing locally until the new page
        // calls init again.
        mCDNURL = null;
    }
    /**
     * flag webview是否后退
     */
    boolean flag;
    /**
     * webview后退时调用
     *
     */
    public void goBackWebView() {
        // goBack runs only when history exists; otherwise Lua is told below so it can close or
        // react.
        if (canGoBackWebView()) {
            mWebView.goBack();
            flag = true;
        } else {
            flag = false;

            /**
             *  当webview不能后退时回到lua
             */
        }
        // 在lua线程读取的是此次的结果，不受之后再次调用的影响
        final boolean goneBack = flag;
        Game.mActivity.runOnLuaThread(new Runnable() {

            @Override
            public void run() {
                // Lua is notified only when no back step was possible, with State set to 0 under
                // GoBackWebViewUrl.
                if (!goneBack) {
                    TreeMap<String, Integer> argMap = new TreeMap<String, Integer>();
                    argMap.put("State", 0);
                    String json = new JsonUtil(argMap).toString();
                    HandlerManager.getHandlerManager().luaCallEvent("GoBackWebViewUrl", json);
                }
            }
        });
    }
    /**
     * 判断窗口是否能返回
     *
     * @return
     */
    public boolean canGoBackWebView() {
        // False both when no view exists and when the history is empty.
        if (mWebView == null || !mWebView.canGoBack()) {
            return false;
        }
        return true;
    }
    /**
     * Hidden views also block callActJSRenderMethod and callActJSSvrTimeoutMethod, so page
     * callbacks are dropped while hidden.
     */
    public void hideView() {
        if (mWebView != null) {
            // 隐藏
            mWebView.setVisibility(View.GONE);
        }
    }
    public void showView() {
        if (mWebView != null) {
            // Only changes visibility; the page and its history are kept.
            mWebView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * 改变窗体的位置及大小
     */
    public void changeWebViewPosAndSize(int x, int y, int w, int h) {
    	if (mInnerLayout != null) {
    		// Same mapping as newWebView, but the height is always applied: with mScreenHeight
    		// 1080, y=50 and h=600 the bottom padding is 1080-600-50=430.
    		mInnerLayout.setPadding(x, y, mScreenWidth - w - x, mScreenHeight - h - y);
    	}
    }

    /**
     * 加载中
     */
    public boolean isLoading() {
        // Returns true also when no dialog was ever created, that is, before the first newWebView.
        if (progressBar == null || progressBar.isShowing()) {
            return true;
        }
        return false;
    }
    
    /**
     * 从内容视图中移除外层布局，并释放布局引用
     */
    private void removeAddedLayouts(){
        try{
            // The activity content view is looked up through the decor view; any exception is
            // swallowed, and the layout references then stay set.
            FrameLayout contentView = (FrameLayout) Game.mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
            contentView.removeView(mOutterLayout);
            mOutterLayout = null;
            mInnerLayout = null;
        }catch(Exception e){
        }
    }
}
