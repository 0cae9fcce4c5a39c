/*
 * Zips one dump file on a background thread, uploads it, and then calls
 * NativeEvent.dumpFileUploadCallBack in Lua. execute parses the request JSON into the fields, then
 * starts a thread on this object. Its run picks the last path in the comma-separated filePath,
 * zips it beside the original, uploads the zip and deletes it. The callback is sent whether or not
 * the work succeeds: directly on bad JSON, otherwise on the Lua thread after zipping fails or the
 * upload call returns.
 */
package com.lanveria.entity.statistics;

import com.lanveria.app.common.RequestResult;
import com.lanveria.app.file.FileUpload;
import com.lanveria.app.file.FileUtil;
import com.lanveria.app.file.ZipUtil;
import com.lanveria.made.AppActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadDumpFile implements Runnable {
	private static final String TAG = "UploadDumpFile";
	private static final String kFileSuffix = ".zip";

	private int mTimeout;// 超时时间
	private int mTime;// 时间戳
	private String mUrl;// 上传地址
	private String mFilePath;// 文件全路径
	private String mSigkey;// 校验串
	private String mFileKey;// 文件key
	private String mMimeType;// 文件类型

	private void callLua() {
		AppActivity.mActivity.runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				AppActivity.call_lua("NativeEvent.dumpFileUploadCallBack");
			}
		});
	}

	// 返回逗号分隔列表中的最后一个路径
	private String getEndFilePath(String path) {
		String filePathList[] = path.split(",");
		// split drops trailing empty strings, so "/a/x.log,/a/y.dmp," returns "/a/y.dmp".
		return filePathList[filePathList.length - 1];
	}

	// 返回去掉最后一个扩展名的路径
	private String getFilePathPrefix(String path) {
		int i = path.lastIndexOf(".");
		// Only a dot in the file name starts an extension, not one in a folder's name.
		if (i > path.lastIndexOf("/")) {
			return path.substring(0, i);
		} else {
			// Without an extension the whole path is the prefix: "/sdcard/x/dump" gives
			// "/sdcard/x/dump.zip".
			return path;
		}
	}

	// 返回zip文件名(不含目录)
	private String getZipFileName(String path) {
		String zipFilePath = getFilePathPrefix(path);
		int i = zipFilePath.lastIndexOf("/");
		// A path with no slash yields "" rather than the bare file name.
		if (i != -1) {
			return zipFilePath.substring(i + 1) + kFileSuffix;
		} else {
			return "";
		}
	}

	// 返回zip文件全路径
	private String getZipFilePath(String path) {
		return getFilePathPrefix(path) + kFileSuffix;
	}

	public void execute(String paramJson) {
		// url: 后端接收上传文件地址
		// timeout: 超时时间，如果超过后端地址没返回包认为请求超时
		// time: 上传文件时间戳，validate参数
		// sigkey: 校验参数，validate参数
		// filePath: 文件完整路径
		JSONObject jobj;
		try {
			jobj = new JSONObject(paramJson);
			mUrl = jobj.getString("url");
			mFilePath = jobj.getString("filePath");
			mTimeout = jobj.getInt("timeout");
			mTime = jobj.getInt("time");
			mSigkey = jobj.getString("sigkey");
			mFileKey = jobj.getString("fileKey");
			mMimeType = jobj.getString("mimeType");
		} catch (JSONException e) {
			AppActivity.call_lua("NativeEvent.dumpFileUploadCallBack");
			return;
		}
		new Thread(this).start();
	}

	@Override
	public void run() {
		// 2、压缩文件
		RequestResult uploadResult = new RequestResult();
		// 需要压缩的文件以逗号进行分割,取最后一个
		String endFile = getEndFilePath(mFilePath);
		// For "/sdcard/d/crash.dmp" this gives "/sdcard/d/crash.zip", and the name on the next
		// line gives "crash.zip".
		String zipFile = getZipFilePath(endFile); // zip文件路径
		String zipFileName = getZipFileName(endFile); // zip文件名

		ZipUtil zip = new ZipUtil();
		String rtn = zip.zipFile(endFile, zipFile); // 压缩文件

		// A null result from zipFile is treated as a failed zip, so nothing is uploaded.
		if (rtn == null) {
			uploadResult.code = -1;
			callLua();
		} else {
			// 3、上传文件
			new FileUpload().upload(mUrl, zipFile, zipFileName, mTimeout, mTime + "", mSigkey, mFileKey, mMimeType);
			// 删除zip文件
			FileUtil fileUtil = new FileUtil();
			fileUtil.deleteFile(zipFile);
			callLua();
		}
	}
}
