/*
 * Each call carries the host activity. onActivityResult also passes the request code, result code
 * and result intent unchanged.
 */
package com.lanveria.godsdk.callback;

import android.app.Activity;
import android.content.Intent;

/**
 * The host activity's lifecycle, as ActivityAgent hands it to each plugin.
 */
public interface ActivityLifeCycleListener {
	void onCreate(Activity activity);

	void onStart(Activity activity);

	void onResume(Activity activity);

	void onRestart(Activity activity);

	void onPause(Activity activity);

	void onStop(Activity activity);

	void onDestroy(Activity activity);

	void onNewIntent(Activity activity, Intent intent);

	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
