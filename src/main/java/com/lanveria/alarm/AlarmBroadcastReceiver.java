/*
 * Turns alarm broadcasts into user-visible output by routing on the integer stored under the type
 * key. Both handlers read the tips, title and content extras and show nothing unless all three are
 * non-empty. The bankrupt path posts a notification. The match path works only while the game is
 * in the background, recording a statistics event before it shows a dialog.
 */
package com.lanveria.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanveria.alarm.notification.NotificationHelper;
import com.lanveria.engineddz.Game;
import com.lanveria.entity.statistics.Umeng;
import com.lanveria.extension.GameStatus;

public class AlarmBroadcastReceiver extends BroadcastReceiver {
	
	/**
	 * 通知破产赠送
	 * @param context
	 * @param extras
	 */
	private void notifyBankruptAllowance(Context context, Bundle extras) {
		String tips = extras.getString(AlarmConstants.BUNDLE_KEY_TIPS);
		String title = extras.getString(AlarmConstants.BUNDLE_KEY_TITLE);
		String content = extras.getString(AlarmConstants.BUNDLE_KEY_CONTENT);
		if (!TextUtils.isEmpty(tips) && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(content)) {
			NotificationHelper.notifyDefaultBankrupt(context, tips, title, content);
		}
	}
	
	/**
	 * 通知比赛开始提醒
	 * @param context
	 * @param extras
	 */
	private void notifyMatchAllowance(Context context, Bundle extras) {
		// In the foreground the alarm is dropped, with neither a statistic nor a dialog.
		if (!GameStatus.checkGameIsForeground()) {
			// The event is counted before the strings are checked, so it is logged even when empty
			// text suppresses the dialog.
			umengShowMatchNotify();
			String tips = extras.getString(AlarmConstants.BUNDLE_KEY_TIPS);
			String title = extras.getString(AlarmConstants.BUNDLE_KEY_TITLE);
			String content = extras.getString(AlarmConstants.BUNDLE_KEY_CONTENT);
			extras.getInt(AlarmConstants.BUNDLE_KEY_REQUESTCODE);
			if (!TextUtils.isEmpty(tips) && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(content)) {
				NotificationHelper.notifyMatchAlarmDialog(context, tips, title, content, AlarmConstants.TYPE_MATCH_START_ALARM);
			}
		}
	}
	
	/** 统计比赛提醒的显示 */
	private static void umengShowMatchNotify() {
		if(Umeng.isGameSessionValid()) {
			Umeng.eventId(Game.mActivity, "alarm_showMatchNotify");
		} else {
			Umeng.pushDelayTask("alarm_showMatchNotify");
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any exception while reading extras or showing output is caught and printed.
		try {
			if (intent != null) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					// A missing type key reads as 0 and falls to default, as do types 2 and 3, so
					// those broadcasts show nothing.
					switch (extras.getInt(AlarmConstants.INTENT_TYPE)) {
					case AlarmConstants.TYPE_BANKRUPT_ALLOWANCE:
						notifyBankruptAllowance(context, extras);
						break;
					case AlarmConstants.TYPE_MATCH_START_ALARM:
						notifyMatchAllowance(context, extras);
						break;

					default:
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
