package com.lanveria.app.image;

// Declared for the build; the issue that owns this job writes it whole.
public class DownLoadImage {
	public DownLoadImage(String strDicName) {
	}

	public void doDownLoadPic(String json) {
	}
}
