package com.lanveria.made;

import android.os.Message;

// Declared for the build; the issue that owns this job writes it whole.
public class AppHttpPost {
	public void Execute() {
	}

	public static void HandleTimeout(Message msg) {
	}
}
