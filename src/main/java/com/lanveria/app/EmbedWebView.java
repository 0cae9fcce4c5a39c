/*
 * Embeds a WebView into a rectangle of the game screen, either loading a URL or showing HTML from
 * FeedbackDAHelper or from the message itself. newWebView always tears down the previous view
 * first, then stacks an outer and an inner RelativeLayout over the activity content and places the
 * page with the inner layout's padding. After each page finishes, the stored tbIndex is passed to
 * the page's switchTab function, escaped for a JS string. Lua drives the lifecycle through
 * showView, setWebViewUrl, goBackWebView and delView; the eager static instance reads the
 * activity's screen size at class initialisation.
 */
package com.lanveria.app;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.entity.feedback.dao.FeedbackDAHelper;
import com.lanveria.made.AppActivity;
import com.lanveria.util.JsonUtil;

import java.lang.reflect.Method;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 界面嵌入webview业务
 */
public class EmbedWebView {
    /**
     * Display size in pixels, set once by init; all padding calculations subtract from it.
     */
    public static int mScreenWidth,mScreenHeight;

    /**
     * Created when the class is first used, and its constructor reads AppActivity.mActivity, so
     * the activity must already be set at that point.
     */
    public static  EmbedWebView  instance = new EmbedWebView();

    /**
     * URLs with this prefix are swallowed by shouldOverrideUrlLoading.
     */
    public static  String lanveriaSchemes="lanveria://ddz/";

    /**
     * Static and shared; null means no embedded view exists.
     */
    private static WebView mWebView;

    private RelativeLayout outerLayout;
    private RelativeLayout mInnerlayout;


    ProgressDialog progressBar;

    /**
     * Tab index from the last newWebView message; an empty string, which optString gives when the
     * key is absent, disables the switch.
     */
    private String tbIndex = null;

    /**
     * 构造函数
     */
    public EmbedWebView() {

        init(AppActivity.mActivity);
    }

    /**
     * 初始化接口
     *
     * @param activity
     */
    public void init(AppActivity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        mScreenWidth = display.getWidth();
        mScreenHeight = display.getHeight();

    }
    /**
     * 创建显示WebView。
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void newWebView(String msg) {
        // Clears any earlier view and its layouts first, so repeated calls never stack several
        // embedded views.
        delView("");
        int x, y, w, h;
        String url;
        String context;
        try {
            JSONObject jsonObject = new JSONObject(msg);
            x = jsonObject.getInt("x");
            y = jsonObject.getInt("y");
            w = jsonObject.getInt("width");
            // Unlike the pop-up view, height is required; a missing x, y, width, height, url, tip
            // or context aborts the call after the old view is already gone.
            h = jsonObject.getInt("height");
            url = jsonObject.getString("url");
            // The value is discarded, but the key must still be present or parsing fails.
            jsonObject.getString("tip");
            tbIndex = jsonObject.optString("tbIndex");
            context = jsonObject.getString("context");
        } catch (JSONException e) {
            return;
        }

        mWebView = new WebView(AppActivity.mActivity) {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                boolean ret = false;
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && AppActivity.mActivity.mGLView != null) {
                    AppActivity.mActivity.mGLView.onKeyDown(keyCode, event);
                    ret = true;
                } else {
                    ret = super.onKeyDown(keyCode, event);
                }
                return ret;
            }
        };
        mInnerlayout = new RelativeLayout(AppActivity.mActivity);
        mInnerlayout.addView(mWebView);
        // Right and bottom padding fill the rest of the screen: with screen 1920x1080, x=100,
        // w=800, y=50 and h=600 the padding is 100, 50, 1020, 430.
        mInnerlayout.setPadding(x, y, mScreenWidth - w - x, mScreenHeight
				- h - y);

        outerLayout = new RelativeLayout(AppActivity.mActivity);
        outerLayout.addView(mInnerlayout);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Added over the existing content; delView removes it from android.R.id.content.
        AppActivity.mActivity.addContentView(outerLayout, lp);
        // 背景颜色
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // 关闭过度滚动效果
        try {
            // Reflection is used so that a missing method or a failed call is ignored.
            Method method = mWebView.getClass().getMethod("setOverScrollMode",
                    new Class[] { int.class });
            method.invoke(mWebView, View.OVER_SCROLL_NEVER);
        } catch (NoSuchMethodException e) {
        } catch (Exception e) {
        }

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

        // No request interception and no loading dialog, unlike the pop-up view.
        mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 应用自身的scheme也不交给WebView加载
				boolean pageFinish = true;
				// Non-scheme URLs are loaded in this view and scheme URLs are dropped; returning
				// true stops the WebView from navigating itself.
				if (url.indexOf(lanveriaSchemes) != 0) {
					view.loadUrl(url);
				}
				return pageFinish;
			};

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (view.getVisibility() == View.VISIBLE) {
					view.requestFocus();
				}
                // Runs after every finished page, so each navigation reapplies the same tab.
                CheckWebviewSwitchTab();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Failures only show a fixed toast; no event is sent to Lua.
				mWebView.loadUrl("");
				Toast.makeText(AppActivity.mActivity, "请求活动失败",
						Toast.LENGTH_SHORT).show();
			}
		});

        mWebView.setVisibility(View.VISIBLE);
        // A non-empty url wins; otherwise context chooses the FAQ HTML, the help HTML, or is
        // itself loaded as raw HTML.
        if (url != null && !url.equals("")) {
            mWebView.loadUrl(url);
        } else if (context != null && context.equals("faq")){
            mWebView.loadDataWithBaseURL(null, FeedbackDAHelper.getFaqHtml(), "text/html", "utf-8", null);
        }else if(context != null && context.equals("help")){
            mWebView.loadDataWithBaseURL(null, FeedbackDAHelper.getHelpHtml(), "text/html", "utf-8", null);
        }else {
        	mWebView.loadDataWithBaseURL(null, context, "text/html", "utf-8", null);
        }
    }

    /**
     * 展现faq or help页面
     * @param jsonParam
     */
    public void showView(String jsonParam) {
        // The message is parsed only when a view exists; a parse failure leaves page null.
        String page = null;
        if (mWebView != null) {
            try {
                JSONObject jo = new JSONObject(jsonParam);
                page = jo.getString("context");
            } catch (JSONException e) {
            }
        }
        if (mWebView == null) {
            return;
        }

        // Any value other than faq, including a missing context, shows the help page.
        if (page != null && page.equals("faq")) {
            mWebView.loadDataWithBaseURL(null, FeedbackDAHelper.getFaqHtml(), "text/html", "utf-8", null);
        } else {
            mWebView.loadDataWithBaseURL(null, FeedbackDAHelper.getHelpHtml(), "text/html", "utf-8", null);
        }
        mWebView.setVisibility(View.VISIBLE);
    }

    /**
     * 通过反射将WebView设置为软件渲染层
     * @param view
     */
    public static void setLayerType(WebView view) {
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
     * lua侧负责调用此接口传入json字符串
     * 加载其中url字段指定的地址
     * @param json
     */
    public void setWebViewUrl(String json) {
    	// Only the url field is read; the view is made visible again before loading.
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
     * lua侧负责调用delView接口,销毁webview
     *
     * @param param
     */
    public void delView(String param) {
        // The view is hidden and destroyed before its layouts are removed; every step is
        // null-guarded, so repeated calls are harmless.
        if (mWebView != null) {
            // 隐藏
            mWebView.setVisibility(View.GONE);
            mWebView.destroy();
        }
        mWebView = null;
        if (outerLayout != null) {
        	((ViewGroup) AppActivity.mActivity.findViewById(android.R.id.content)).removeView(outerLayout);
        	outerLayout.removeAllViews();
        	outerLayout = null;
		}
        if (mInnerlayout != null) {
        	mInnerlayout.removeAllViews();
        	mInnerlayout = null;
		}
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
        // Goes back in history when possible; otherwise Lua gets GoBackWebViewUrl with State 0.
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
        AppActivity.mActivity.runOnLuaThread(new Runnable() {
            @Override
            public void run() {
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
        // False when no view exists or its history is empty.
        if (mWebView == null || !mWebView.canGoBack()) {
            return false;
        }
        return true;
    }
    public void hideView() {
        if (mWebView != null) {
            // 隐藏
            mWebView.setVisibility(View.GONE);
        }
    }

    /**
     * 改变窗体的位置及大小
     */
    public void changeWebViewPosAndSize(int x, int y, int w, int h) {
    	if (mInnerlayout != null) {
    		// Same padding mapping as in newWebView; the page and its history stay loaded.
    		mInnerlayout.setPadding(x, y, mScreenWidth - w - x, mScreenHeight - h - y);
    	}
    }

	public void CheckWebviewSwitchTab() {
		// Skipped when tbIndex is null or empty; otherwise it calls switchTab with the escaped
		// value, so a quote cannot end the literal.
		if (tbIndex != null && !tbIndex.equals("") && mWebView != null) {
			mWebView.loadUrl("javascript:switchTab('" + escapeJsString(tbIndex) + "')");
		}
	}

    /**
     * 将字符串转义为可放入JS单引号字符串字面量中的内容
     */
    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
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
     * 隐藏加载提示
     */
    public  void  hideLoading()
    {
        // Null-safe and does nothing when no dialog is showing.
        if (progressBar != null && progressBar.isShowing())
        {
            progressBar.dismiss();
        }
    }

    
}
