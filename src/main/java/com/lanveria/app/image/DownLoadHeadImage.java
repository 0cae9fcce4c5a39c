package com.lanveria.app.image;

// Declared for the build; the issue that owns this job writes it whole.
public class DownLoadHeadImage {
	public DownLoadHeadImage(String strDicName) {
	}

	public void doDownLoadPic(String json) {
	}
}
