/*
 * Parses the JSON arguments on the caller's thread, then downloads on a new thread. Both the
 * failure and success paths answer through callLua, which always posts to the Lua thread, so the
 * event reaches Lua there whichever thread produced it.
 */
package com.lanveria.app.image;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.file.FileDownload;
import com.lanveria.made.AppActivity;
import com.lanveria.util.JsonUtil;

import java.io.File;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 下载图片：参数 {Url, Name, Path}，在工作线程把 Url 的图片保存为 Path/Name，然后以 strDicName
 * 为事件名把 {Url, Name, Path} 回传给 Lua；缺少参数或下载失败时回传 null。
 */
public class DownLoadImage {
	private String strDicName;

	public DownLoadImage(String strDicName) {
		this.strDicName = strDicName;
	}

	public void doDownLoadPic(String json) {
		String url = "";
		String name = "";
		String path = "";
		try {
			JSONObject obj = new JSONObject(json);
			url = getString(obj, "Url");
			name = getString(obj, "Name");
			path = getString(obj, "Path");
		} catch (Exception e) {
			// 参数为空或不是 JSON
		}
		// Unparsable JSON leaves all three strings empty, so it fails here without starting a
		// thread.
		if (url.length() == 0 || name.length() == 0 || path.length() == 0) {
			callLua(null);
			return;
		}
		final String fUrl = url;
		final String fName = name;
		final String fPath = path;
		new Thread(new Runnable() {
			@Override
			public void run() {
				File dir = new File(fPath);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				boolean saveSuccess = new FileDownload().httpDownload(fUrl, new File(dir, fName).getAbsolutePath());
				if (saveSuccess) {
					// The reply repeats the three inputs so Lua can match it to its request.
					TreeMap<String, String> map = new TreeMap<String, String>();
					map.put("Url", fUrl);
					map.put("Name", fName);
					map.put("Path", fPath);
					callLua(new JsonUtil(map).toString());
				} else {
					callLua(null);
				}
			}
		}).start();
	}

	// 字典里没有的键在 JSON 里是 null
	private static String getString(JSONObject obj, String key) {
		// isNull is true for both a missing key and a JSON null; any other value, a number
		// included, comes back through optString as text.
		return obj.isNull(key) ? "" : obj.optString(key);
	}

	private void callLua(final String content) {
		AppActivity.mActivity.runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				HandlerManager.getHandlerManager().luaCallEvent(strDicName, content);
			}
		});
	}
}
