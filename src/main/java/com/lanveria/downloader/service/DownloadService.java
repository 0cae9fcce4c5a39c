package com.lanveria.downloader.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Declared for the build; the issue that owns this job writes it whole.
public class DownloadService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
