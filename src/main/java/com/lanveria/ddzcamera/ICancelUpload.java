/*
 * Single-method callback invoked to cancel an upload in progress.
 */
package com.lanveria.ddzcamera;

/**
 * 取消上传的回调
 */
public interface ICancelUpload {
	void cancelUpload();
}
