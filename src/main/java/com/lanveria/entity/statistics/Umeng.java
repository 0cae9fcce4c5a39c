/*
 * Forwards game analytics to GodSDKAnalytics. Errors and events arrive as JSON strings, are parsed
 * and then reported through its singleton, while the lifecycle calls pause and resume its session.
 * Event ids can also be queued with pushDelayTask. runDelayTasks flushes them two seconds after
 * the window gains focus, or at the start of onPause. The static session flag turns true on focus
 * gain and false on pause, and both queue methods lock on TAG so they never touch the list at the
 * same time.
 */
package com.lanveria.entity.statistics;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.lanveria.engineddz.Game;
import com.lanveria.godsdk.core.GodSDKAnalytics;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class Umeng {

	public static final String TAG = "Umeng";

	private static boolean isValidSession = false;

	/**
	 * Created lazily by the first pushDelayTask and null until then, which runDelayTasks treats as
	 * an empty queue.
	 */
	private static LinkedList<String> delayTasksList = null;

	// 将错误堆栈转换成字符串
	public static String convertExceptionStack2String(Exception ex) {
		// Stays empty if printing the trace throws, so callers get "" rather than an exception.
		String exceptionStack = "";

		PrintWriter pw = null;
		StringWriter w = null;

		try {
			w = new StringWriter();
			pw = new PrintWriter(w);
			ex.printStackTrace(pw);
			exceptionStack = w.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (pw != null) {
				pw.close();
				pw = null;
			}

			if (w != null) {
				try {
					w.close();
					w = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return exceptionStack;
	}

	/*******************************************************************************
	 * 错误递交
	 * 
	 * @param ctx
	 * @param errText
	 ******************************************************************************/
	public static void error(Activity ctx, String errText) {
		try {
			JSONObject js = new JSONObject(errText);
			// A missing errContext key still yields the prefix alone, "Lua crash: ".
			String errContext = "Lua crash: " + js.optString("errContext", "");
			// The cap counts the prefix too, so a 9000-character total is cut to its first 8192
			// characters, while errText itself is always sent whole.
			if (errContext.length() > 8 * 1024) {
				errContext = errContext.substring(0, 8 * 1024);
			}
			GodSDKAnalytics.getInstance().reportError(ctx, errText, errContext);
		} catch (Exception e) {
			// Reached when errText is not valid JSON; the raw text is still reported alongside the
			// parse message.
			String errMsg = "errorReport exception: " + e.getMessage() + " " + "\n **errText == " + errText;
			GodSDKAnalytics.getInstance().reportError(ctx, errText, errMsg);
		}
	}

	public static void event(Activity ctx, String eventData) {
		String eventId = "";
		try {

			JSONObject event = new JSONObject(eventData);
			// A missing eventId gives "", which eventId then drops without reporting.
			eventId = event.optString("eventId", "");
			eventId(ctx, eventId);
		} catch (JSONException e) {
			String errText = "eventReport exception: " + e.getMessage() + " " + "\n **event_name == " + eventData;
			GodSDKAnalytics.getInstance().reportError(ctx, eventData, errText);
		}
	}

	public static void eventId(Activity activity, String eventId) {
		if (!TextUtils.isEmpty(eventId)) {
			GodSDKAnalytics.getInstance().onEvent(activity, eventId);
		}
	}

	public static void eventBegin(Activity ctx, String id) {
	}

	public static void eventEnd(Activity ctx, String id) {
	}

	public static void exception(Activity activity, String className, Exception e) {
		try {
			// String.valueOf turns a null className into "null" instead of throwing.
			StringBuilder b = new StringBuilder(String.valueOf(className));
			b.append("\n, Exception == ");
			b.append(convertExceptionStack2String(e));
			GodSDKAnalytics.getInstance().reportError(activity, className, b.toString());
		} catch (Exception ee) {
		}
	}

	public static boolean isGameSessionValid() {
		return isValidSession;
	}

	public static void onKillProcess(Context context) {
		GodSDKAnalytics.getInstance().onKillProcess(context);
	}

	public static void onPause(Context context) {
		// Flushes queued events while the session is still active, before onPauseSession and
		// before the flag turns false.
		runDelayTasks();
		// The cast requires context to be an Activity; anything else throws ClassCastException.
		GodSDKAnalytics.getInstance().onPauseSession((Activity) context);
		setSessionState(false);
	}

	public static void onResume(Context context) {
		GodSDKAnalytics.getInstance().onResumeSession((Activity) context);
	}

	/**
	 * 游戏切换到前台
	 * 
	 * @param state
	 */
	public static void onWindowFocusChanged(boolean state) {
		if (state) {
			setSessionState(true);
			try {
				// 延迟2秒后执行缓存的事件
				Game.getGameHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						runDelayTasks();
					}
				}, 2000);
			} catch (Exception e) {
			}
		}
	}

	public static boolean pushDelayTask(String task) {
		synchronized (TAG) {
			if (null == delayTasksList) {
				delayTasksList = new LinkedList<String>();
			}

			return delayTasksList.add(task);
		}
	}

	public static void runDelayTasks() {
		synchronized (TAG) {
			if (null != delayTasksList && !delayTasksList.isEmpty()) {
				// Each queued id goes through eventId, so empty ids are skipped, and the list is
				// cleared only after all are sent, still under the lock.
				for (String str : delayTasksList) {
					Umeng.eventId(Game.mActivity, str);
				}

				delayTasksList.clear();
			}
		}
	}

	private static void setSessionState(boolean valid) {
		isValidSession = valid;
	}

}
