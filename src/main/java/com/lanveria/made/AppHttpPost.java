package com.lanveria.made;

import android.os.Message;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.util.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TreeMap;

/**
 * Lua 发起的 HTTP POST。Lua 把请求写入字典段 HttpPost（Id、Url、Data、Timeout）后调用
 * LuaEvent.HttpPost()；请求在工作线程发出，结果在 GL 线程以事件 HttpPost 返回：
 * 成功为 {Id, Code, Content}，失败（出错或超时）CallResult 为 1，HttpPost.Id 为请求 id。
 */
public class AppHttpPost implements Runnable {
	/** 请求所在的字典段，也是返回给 Lua 的事件名 */
	public static final String kHttpPost = "HttpPost";
	public static final String kId = "Id";
	public static final String kUrl = "Url";
	public static final String kData = "Data";
	/** 超时时间，毫秒 */
	public static final String kTimeout = "Timeout";
	public static final String kCode = "Code";
	public static final String kContent = "Content";
	public static final int DEFAULT_TIMEOUT = 10000;

	private int mId;
	private String mUrl;
	private String mData;
	private int mTimeout;
	private HttpURLConnection mConn;
	private boolean mFinished = false;

	/** 在 GL 线程读取 Lua 的请求并开始发送 */
	public void Execute() {
		mId = AppActivity.dict_get_int(kHttpPost, kId, 0);
		mUrl = AppActivity.dict_get_string(kHttpPost, kUrl);
		mData = AppActivity.dict_get_string(kHttpPost, kData);
		mTimeout = AppActivity.dict_get_int(kHttpPost, kTimeout, DEFAULT_TIMEOUT);
		if (mUrl == null || mUrl.length() == 0) {
			answer(mId, 0, null);
			return;
		}
		if (mData == null) {
			mData = "";
		}
		Message msg = AppActivity.getHandler().obtainMessage(AppActivity.HANDLER_HTTPPOST_TIMEOUT, this);
		AppActivity.getHandler().sendMessageDelayed(msg, mTimeout);
		new Thread(this).start();
	}

	@Override
	public void run() {
		int code = 0;
		String content = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			synchronized (this) {
				mConn = conn;
			}
			conn.setConnectTimeout(mTimeout);
			conn.setReadTimeout(mTimeout);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			byte[] body = mData.getBytes("UTF-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
			code = conn.getResponseCode();
			InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			if (is != null) {
				byte[] buf = new byte[4096];
				int len;
				while ((len = is.read(buf)) != -1) {
					bos.write(buf, 0, len);
				}
				is.close();
			}
			content = bos.toString("UTF-8");
		} catch (Exception e) {
			content = null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		if (finish()) {
			AppActivity.getHandler().removeMessages(AppActivity.HANDLER_HTTPPOST_TIMEOUT, this);
			answer(mId, code, content);
		}
	}

	/** 超时消息：结束请求并告诉 Lua 失败 */
	public static void HandleTimeout(Message msg) {
		AppHttpPost post = (AppHttpPost) msg.obj;
		if (post.finish()) {
			synchronized (post) {
				if (post.mConn != null) {
					post.mConn.disconnect();
				}
			}
			answer(post.mId, 0, null);
		}
	}

	/** 结果只返回一次：先到的（应答或超时）返回 true */
	private synchronized boolean finish() {
		if (mFinished) {
			return false;
		}
		mFinished = true;
		return true;
	}

	private static void answer(final int id, final int code, final String content) {
		AppActivity.mActivity.runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				AppActivity.dict_set_int(kHttpPost, kId, id);
				String result = null;
				if (content != null) {
					TreeMap<String, Object> map = new TreeMap<String, Object>();
					map.put(kId, id);
					map.put(kCode, code);
					map.put(kContent, content);
					result = new JsonUtil(map).toString();
				}
				HandlerManager.getHandlerManager().luaCallEvent(kHttpPost, result);
			}
		});
	}
}
