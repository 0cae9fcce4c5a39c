package com.lanveria.app.image;

import android.app.Activity;
import android.graphics.Bitmap;

import com.lanveria.app.php.PHPResult;

// Declared for the build; the issue that owns this job writes it whole.
public class UploadHeadImage {
	public static void uploadPhoto(Activity activity, Bitmap bitmap, String path, String mid, String token,
			String strDicName, String imageName, String url) {
	}

	public static void uploadVisitorIcon(String filepath, String mid, String token, PHPResult result, String url) {
	}
}
