/*
 * Downloads a file for Lua on its own worker thread. Execute reads the request from the shared
 * dictionary on the GL thread, registers it in a static map keyed by id, and arms a timeout
 * message on AppActivity's handler. run streams the body into a temp file, re-arming the timeout
 * on each chunk, then renames the file into place. Cancel, timeout and the end of run all race
 * through remove(), so only the first of them reports. Every report reaches Lua on the GL thread.
 */
package com.lanveria.made;

import android.os.Handler;
import android.os.Message;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.util.JsonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Lua 发起的更新文件下载。Lua 把请求写入字典段 HttpGetUpdate（Id、Url、SavePath、Timeout）后调用
 * LuaEvent.HttpGetUpdate()；文件先写到 SavePath.tmp，完成后改名为 SavePath。进度和结束都以事件
 * HttpGetUpdate 返回：{Id, State, Current, Total, Progress}，State 1 为下载中，2 为完成；
 * 失败、超时或取消时 CallResult 为 1，HttpGetUpdate.Id 为下载 id。
 * 取消：Lua 把 id 写入 HttpCancelUpdate.Id 后调用 LuaEvent.HttpCancelUpdate()。
 * 超时：Timeout 毫秒内没有收到新数据即结束下载。
 */
public class AppHttpGetUpdate implements Runnable {
	/** 请求所在的字典段，也是返回给 Lua 的事件名 */
	public static final String kHttpGetUpdate = "HttpGetUpdate";
	/** 取消下载的字典段 */
	public static final String kHttpCancelUpdate = "HttpCancelUpdate";
	public static final String kId = "Id";
	public static final String kUrl = "Url";
	public static final String kSavePath = "SavePath";
	/** 超时时间，毫秒 */
	public static final String kTimeout = "Timeout";
	public static final String kState = "State";
	public static final String kCurrent = "Current";
	public static final String kTotal = "Total";
	public static final String kProgress = "Progress";
	public static final int STATE_DOWNLOADING = 1;
	public static final int STATE_FINISHED = 2;
	public static final int DEFAULT_TIMEOUT = 30000;
	private static final String kTempPostfix = ".tmp";

	/** 进行中的下载，键为下载 id */
	private static HashMap<Integer, AppHttpGetUpdate> mDownloads = new HashMap<Integer, AppHttpGetUpdate>();

	private int mId;
	private String mUrl;
	private String mSavePath;
	private int mTimeout;
	private HttpGet mRequest;
	/**
	 * Volatile because stop sets it on another thread while run reads it in the copy loop.
	 */
	private volatile boolean mStopped = false;

	/** 在 GL 线程读取 Lua 的请求并开始下载 */
	public void Execute() {
		// A missing id reads as 0, and a missing timeout as 30000 ms.
		mId = AppActivity.dict_get_int(kHttpGetUpdate, kId, 0);
		mUrl = AppActivity.dict_get_string(kHttpGetUpdate, kUrl);
		mSavePath = AppActivity.dict_get_string(kHttpGetUpdate, kSavePath);
		mTimeout = AppActivity.dict_get_int(kHttpGetUpdate, kTimeout, DEFAULT_TIMEOUT);
		try {
			// A null or malformed URL makes the constructor throw, leaving mRequest null.
			mRequest = new HttpGet(mUrl);
		} catch (Exception e) {
			// 地址为空或不合法
		}
		// mRequest is tested first, so mUrl is known to be non-null before its length is read. An
		// empty URL or save path fails without starting a thread.
		if (mRequest == null || mUrl.length() == 0 || mSavePath == null || mSavePath.length() == 0) {
			fail(mId);
			return;
		}
		synchronized (mDownloads) {
			// Registered before the timeout is armed and the thread started, so cancel, timeout
			// and run all find the entry.
			mDownloads.put(mId, this);
		}
		// The timeout counts until the first data arrives, then from each chunk.
		armTimeout();
		new Thread(this).start();
	}

	/** 取消 Lua 指定 id 的下载 */
	public static void cancelUpdateDownloadById() {
		// An unknown or already finished id finds nothing and does nothing, with no event sent to
		// Lua.
		int id = AppActivity.dict_get_int(kHttpCancelUpdate, kId, 0);
		AppHttpGetUpdate download;
		synchronized (mDownloads) {
			download = mDownloads.get(id);
		}
		if (download != null) {
			download.stop();
		}
	}

	/** 超时消息：结束下载并告诉 Lua 失败 */
	public static void HandleTimeout(Message msg) {
		((AppHttpGetUpdate) msg.obj).stop();
	}

	private void stop() {
		// Only the caller that wins remove() stops and reports; a later cancel or timeout does
		// nothing.
		if (remove()) {
			// The flag ends the copy loop between chunks, and abort ends a request that is still
			// connecting or reading.
			mStopped = true;
			mRequest.abort();
			// run later loses remove() and sends nothing, so this failure is Lua's only answer.
			fail(mId);
		}
	}

	/** 从进行中的下载里移除，只有第一次返回 true */
	private boolean remove() {
		synchronized (mDownloads) {
			// Comparing identity, not just the key, stops an older download from removing a newer
			// one with the same id.
			if (mDownloads.get(mId) != this) {
				return false;
			}
			mDownloads.remove(mId);
		}
		// Dropping the pending timeout keeps it from firing for a download that has already ended.
		AppActivity.getHandler().removeMessages(AppActivity.HANDLER_HTTPGET_UPDATE_TIMEOUT, this);
		return true;
	}

	private void armTimeout() {
		Handler handler = AppActivity.getHandler();
		// Drops any pending timeout before sending a new one, so at most one is queued per
		// download. The message carries this as obj for HandleTimeout.
		handler.removeMessages(AppActivity.HANDLER_HTTPGET_UPDATE_TIMEOUT, this);
		handler.sendMessageDelayed(handler.obtainMessage(AppActivity.HANDLER_HTTPGET_UPDATE_TIMEOUT, this), mTimeout);
	}

	@Override
	public void run() {
		// Example: a SavePath of a/b.zip is written to a/b.zip.tmp first.
		File tempFile = new File(mSavePath + kTempPostfix);
		boolean success = false;
		long current = 0;
		// -1 stands for an unknown length, the same value getContentLength gives when the server
		// sends none.
		long total = -1;
		// 超时由超时消息结束请求
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(mRequest);
			HttpEntity entity = response.getEntity();
			// Any status other than 200 leaves success false, so the temp file is deleted and Lua
			// gets a failure.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && entity != null) {
				total = entity.getContentLength();
				File dir = tempFile.getParentFile();
				// Missing parent directories of the save path are created before the file is
				// opened.
				if (dir != null && !dir.exists()) {
					dir.mkdirs();
				}
				InputStream is = entity.getContent();
				FileOutputStream fos = new FileOutputStream(tempFile);
				try {
					byte[] buf = new byte[8192];
					int len;
					int lastProgress = -1;
					while (!mStopped && (len = is.read(buf)) != -1) {
						fos.write(buf, 0, len);
						current += len;
						// Re-arming on each chunk makes the timeout a limit on stalls, not on the
						// whole download.
						armTimeout();
						// Example: 24576 bytes of 65536 gives 24576*100/65536 = 37. An unknown
						// total gives -1, which equals the starting lastProgress, so no progress
						// events are sent then.
						int progress = total > 0 ? (int) (current * 100 / total) : -1;
						// Reports only when the percentage changes. 100 is held back for the
						// finished report, so Lua sees 100 only once the file is in place.
						if (progress != lastProgress && progress < 100) {
							lastProgress = progress;
							report(STATE_DOWNLOADING, current, total, progress);
						}
					}
				} finally {
					// Closed in finally, so the file is closed even when a read or write throws.
					fos.close();
				}
				// A stopped download never renames, so a partial file never takes the place of
				// SavePath.
				if (!mStopped) {
					File saveFile = new File(mSavePath);
					// The old file is deleted so the rename can take its place; a failed rename
					// counts as failure.
					saveFile.delete();
					success = tempFile.renameTo(saveFile);
				}
			}
		} catch (Exception e) {
			success = false;
		} finally {
			// Shut down on every path to release the client's connections.
			client.getConnectionManager().shutdown();
			if (!success) {
				// On failure the temp file is removed, so no partial data is left beside the save
				// path.
				tempFile.delete();
			}
		}
		// Reports only if cancel and timeout have not already done so.
		if (remove()) {
			if (success) {
				// Progress is given as 100 here whatever the loop last computed.
				report(STATE_FINISHED, current, total, 100);
			} else {
				fail(mId);
			}
		}
	}

	private void report(final int state, final long current, final long total, final int progress) {
		final int id = mId;
		AppActivity.mActivity.runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				TreeMap<String, Object> map = new TreeMap<String, Object>();
				map.put(kId, id);
				map.put(kState, state);
				map.put(kCurrent, current);
				map.put(kTotal, total);
				map.put(kProgress, progress);
				// The id is written to the dictionary before the event, so Lua can tell which
				// download it concerns.
				AppActivity.dict_set_int(kHttpGetUpdate, kId, id);
				HandlerManager.getHandlerManager().luaCallEvent(kHttpGetUpdate, new JsonUtil(map).toString());
			}
		});
	}

	private static void fail(final int id) {
		AppActivity.mActivity.runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				AppActivity.dict_set_int(kHttpGetUpdate, kId, id);
				// The failure event carries no JSON; the id written just before is how Lua matches
				// it.
				HandlerManager.getHandlerManager().luaCallEvent(kHttpGetUpdate, null);
			}
		});
	}
}
