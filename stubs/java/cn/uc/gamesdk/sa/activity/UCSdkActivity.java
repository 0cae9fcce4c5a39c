package cn.uc.gamesdk.sa.activity;

import android.app.Activity;

/**
 * Stand-in for the UC game SDK's base activity: a plain Activity.
 */
public class UCSdkActivity extends Activity {
}
