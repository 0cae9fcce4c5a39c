/*
 * Callback that receives a cropped bitmap together with its bundle for upload.
 */
package com.lanveria.ddzcamera;

import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * 裁剪完成后上传头像的回调
 */
public interface IUploadBitmap {
	void uploadBitmap(Bitmap bmp, Bundle bundle);
}
