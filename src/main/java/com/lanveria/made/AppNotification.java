/*
 * Schedules a device-waking alarm 12 hours ahead that broadcasts "_exit_app" back to this
 * receiver, which then cancels the alarm and terminates the process. startExitApp and
 * cancelExitApp build matching PendingIntents (same context, request code 0, component and
 * action), so a cancel finds the alarm that start set. Both need AppActivity.mActivity to be set.
 */
package com.lanveria.made;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppNotification extends BroadcastReceiver {
	private static AppNotification mInstance = null;
	public static AppNotification instance() {
		if(mInstance == null) {
			mInstance = new AppNotification();
		}
		return mInstance;
	}
	
	public void cancelExitApp() {
		Intent intent = new Intent(AppActivity.mActivity, AppNotification.class);
		intent.setAction("_exit_app");
		PendingIntent sender = PendingIntent.getBroadcast(AppActivity.mActivity, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager)AppActivity.mActivity.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions are ignored, and nothing happens if the activity is gone.
		if(("_exit_app".equals(intent.getAction())) && (AppActivity.mActivity != null)) {
			cancelExitApp();
			AppActivity.terminateProcess();
		}
	}
	
	public void startExitApp() {
        Intent intent = new Intent(AppActivity.mActivity, AppNotification.class);
        intent.setAction("_exit_app");
        PendingIntent sender = PendingIntent.getBroadcast(AppActivity.mActivity, 0, intent, 0);
        
        AlarmManager alarmManager = (AlarmManager)AppActivity.mActivity.getSystemService(Context.ALARM_SERVICE);
        // Clearing any pending alarm first keeps at most one exit alarm scheduled.
        alarmManager.cancel(sender);
        // 12 * 60 * 60 * 1000 = 43,200,000 ms, which fits in an int; RTC_WAKEUP counts wall-clock
        // time and wakes the device.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 12 * 60 * 60 * 1000, sender);
	}
}
