/*
 * Adds nothing to DownLoadImage; downloads go through the inherited doDownLoadPic.
 */
package com.lanveria.app.image;

/**
 * 下载头像：参数与 DownLoadImage 相同 {Url, Name, Path}，以 strDicName 为事件名回传给 Lua。
 */
public class DownLoadHeadImage extends DownLoadImage {
	public DownLoadHeadImage(String strDicName) {
		super(strDicName);
	}
}
