package com.lanveria.util;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.made.AppActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the unzip off the calling thread, then posts the result (1 or 0) to the Lua thread with
 * both paths echoed back.
 */
class ZIPUtil$2 extends Thread {
	private final String zipFilePath;
	private final String destUnZipPath;

	ZIPUtil$2(String zipFilePath, String destUnZipPath) {
		this.zipFilePath = zipFilePath;
		this.destUnZipPath = destUnZipPath;

	}

	@Override
	public void run() {
		final boolean result = ZIPUtil.unZipFile(zipFilePath, destUnZipPath);

		final Map<String, Object> info = new HashMap<String, Object>();
		info.put("result", result ? 1 : 0);
		info.put("zipFilePath", zipFilePath);
		info.put("destUnZipPath", destUnZipPath);

		AppActivity.mActivity.runOnLuaThread(new Runnable() {

			@Override
			public void run() {
				HandlerManager.getHandlerManager().luaCallEvent("unZipFileForLua", new JsonUtil(info).toString());
			}
		});
	}
}
