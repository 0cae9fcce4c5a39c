package com.tallalix.zxing.activity;

import android.app.Activity;

// Declared for the build; the issue that owns this job writes it whole.
public class CaptureActivity extends Activity {
}
