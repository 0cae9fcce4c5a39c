/*
 * Sends one form-encoded POST for Lua on its own thread. Execute reads the request from the
 * dictionary, posts a timeout message to AppActivity's handler and starts the thread. Whichever of
 * the response and the timeout reaches finish() first answers Lua; the other is dropped. The
 * timeout covers the whole request and is never re-armed.
 */
package com.lanveria.made;

import android.os.Message;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.util.JsonUtil;

import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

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
	private HttpPost mRequest;
	/**
	 * Read and written only inside the synchronized finish.
	 */
	private boolean mFinished = false;

	/** 在 GL 线程读取 Lua 的请求并开始发送 */
	public void Execute() {
		mId = AppActivity.dict_get_int(kHttpPost, kId, 0);
		mUrl = AppActivity.dict_get_string(kHttpPost, kUrl);
		mData = AppActivity.dict_get_string(kHttpPost, kData);
		// A missing timeout reads as 10000 ms.
		mTimeout = AppActivity.dict_get_int(kHttpPost, kTimeout, DEFAULT_TIMEOUT);
		try {
			mRequest = new HttpPost(mUrl);
		} catch (Exception e) {
			// 地址为空或不合法
		}
		// A bad or empty URL answers a failure at once, without a thread. Null content is what
		// makes the answer a failure.
		if (mRequest == null || mUrl.length() == 0) {
			answer(mId, 0, null);
			return;
		}
		if (mData == null) {
			// Null data is sent as an empty body.
			mData = "";
		}
		// The message carries this as obj so HandleTimeout can find the request.
		Message msg = AppActivity.getHandler().obtainMessage(AppActivity.HANDLER_HTTPPOST_TIMEOUT, this);
		AppActivity.getHandler().sendMessageDelayed(msg, mTimeout);
		new Thread(this).start();
	}

	@Override
	public void run() {
		int code = 0;
		String content = null;
		// 超时由超时消息结束请求
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			// The data string is sent as given, encoded as UTF-8 and labelled as form-encoded.
			StringEntity entity = new StringEntity(mData, "UTF-8");
			entity.setContentType("application/x-www-form-urlencoded");
			mRequest.setEntity(entity);
			HttpResponse response = client.execute(mRequest);
			// Any status code counts as an answer, not only 200; Lua gets Code and decides.
			code = response.getStatusLine().getStatusCode();
			HttpEntity body = response.getEntity();
			// A response with no entity gives empty content, which still counts as success.
			content = body == null ? "" : EntityUtils.toString(body, "UTF-8");
		} catch (Exception e) {
			// Null content marks the outcome as a failure for answer.
			content = null;
		} finally {
			client.getConnectionManager().shutdown();
		}
		// If a timeout already answered, finish() is false and this result is dropped.
		if (finish()) {
			// The pending timeout is removed so it cannot fire after this answer.
			AppActivity.getHandler().removeMessages(AppActivity.HANDLER_HTTPPOST_TIMEOUT, this);
			answer(mId, code, content);
		}
	}

	/** 超时消息：结束请求并告诉 Lua 失败 */
	public static void HandleTimeout(Message msg) {
		AppHttpPost post = (AppHttpPost) msg.obj;
		// The timeout wins only if the response has not finished. Aborting then ends the request,
		// and run's later finish() returns false.
		if (post.finish()) {
			post.mRequest.abort();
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
				// The id is written before the event, for success and failure alike.
				AppActivity.dict_set_int(kHttpPost, kId, id);
				String result = null;
				// Null content sends the event with no payload, which is the failure answer.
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
