package com.lanveria.made;

import android.content.Context;

// Declared for the build; the issue that owns this job writes it whole.
public class AppAccelerometer {
	public AppAccelerometer(Context context) {
	}

	public void enable() {
	}

	public void disable() {
	}
}
