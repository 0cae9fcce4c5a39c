package com.lanveria.made;

import android.os.Message;

// Declared for the build; the issue that owns this job writes it whole.
public class RefactorAppHttpGetUpdate {
	public void Execute() {
	}

	public static void cancelUpdateDownloadById() {
	}

	public static void HandleTimeout(Message msg) {
	}
}
