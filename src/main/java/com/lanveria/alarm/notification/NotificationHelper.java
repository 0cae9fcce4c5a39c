/*
 * Builds the game's status-bar notifications and its match-start dialog, and records which
 * notification reopened the game. The three notify methods share one recipe: a Notification with
 * the app icon and tips as ticker text, auto-cancel on tap, sound and vibration chosen from the
 * current ringer mode, and a PendingIntent that launches Game with a from extra naming the source.
 * umengNotification reads that extra back and sends or queues the matching statistics event. The
 * cancel methods remove notifications by the ids that the notify methods used.
 */
package com.lanveria.alarm.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.view.WindowManager;

import com.lanveria.engineddz.Game;
import com.lanveria.entity.statistics.Umeng;
import com.lanveria.iloveddz.uc.R;

public class NotificationHelper {

  /**
   * 取消所有的通知
   * 
   * @param context
   */
  public static void cancelAllNotify(Context context) {
    // Removes every notification this app has posted, whichever method created it.
    NotificationManager nm =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // 从Context.NOTIFICATION_SERVICE中返回给我们一个NotificationManager的实例
    nm.cancelAll();
  }

  /**
   * 取消通知
   */
  public static void cancelNotifyDefaultBankrupt(Context context) {
    // Removes the bankrupt notification by the fixed id 1 that notifyDefaultBankrupt posts under.
    // A payload notification posted with request code 1 shares that id and is removed too.
    NotificationManager nm =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // 从Context.NOTIFICATION_SERVICE中返回给我们一个NotificationManager的实例
    nm.cancel(1);
  }

  /**
   * 取消通知
   * 
   * @param notificationId 通知的id
   */
  public static void cancelNotifyDefaultGetuiPayload(Context context, int notificationId) {
    // The id must be the requestCode given to notifyDefaultGetuiPayload, which doubles as its
    // notification id.
    NotificationManager nm =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // 从Context.NOTIFICATION_SERVICE中返回给我们一个NotificationManager的实例
    nm.cancel(notificationId);
  }

  /**
   * 设置notification的内容
   * 
   * @param context
   * @param tips 在标题烂显示的简单描述，会有提示音切震动的效果，如果在系统设置中禁止了所有音频的话，就不会有了。
   * @param title 在展开后才会显示的信息（展开的窗口）
   * @param content 在展开后才会显示的信息
   */
  public static void notifyDefaultBankrupt(Context context, String tips, String title,
      String content) {

    NotificationManager nm =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // 从Context.NOTIFICATION_SERVICE中返回给我们一个NotificationManager的实例
    Notification n = new Notification(R.drawable.icon, tips, System.currentTimeMillis());
    // 创建一个Notification对象，在状态栏里显示的状态栏标签就是tips所指定的那段文字
    n.flags = Notification.FLAG_AUTO_CANCEL;
    // 当用户点击Notification后，它会自动从状态栏中消失
    new RingtoneManager(context);
    AudioManager audioManager =
        (AudioManager) context.getSystemService(android.content.Context.AUDIO_SERVICE);
    // 获取系统设置的当前铃声模式 0==RINGER_MODE_SILENT 静音模式 1==RINGER_MODE_VIBRATE 震动模式 2==RINGER_MODE_NORMAL 普通模式
    int ringerMode = audioManager.getRingerMode();
    // 当系统处于 普通模式时，响铃和震动都有
    if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
      n.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      // 设置为系统默认提醒铃声
      n.vibrate = new long[] {0, 500, 100, 400};
      // 数组参数意义是：0表示立即震动，然后震动0.5s，在暂停0.1秒，在震动0.4秒，暂停结束
    }

    // 当系统处于震动模式时
    else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
      n.vibrate = new long[] {0, 500, 100, 400};
    }

    // NEW_TASK is required to start an activity from a non-Activity context such as a receiver.
    // The from extra lets umengNotification tell which source opened the game.
    Intent appIntent = new Intent(context, Game.class);
    appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    appIntent.putExtra("from", Game.INTENT_FROM_ALARMNOTIFICATION);
    // With flags 0, an existing PendingIntent for Game under request code 1 is reused as is,
    // keeping the extras it was first created with.
    PendingIntent contentIntent = PendingIntent.getActivity(context, 1, appIntent, 0);
    // 在定义一个PendingIntent，它指向一个远程的Context对象，在notification中是调用appIntent的Intent
    // 帮我们定位新的Activity页面
    n.setLatestEventInfo(context, title, content, contentIntent);
    // Posting under the fixed id 1 replaces any earlier bankrupt notification instead of stacking
    // a new one.
    nm.notify(1, n);
  }

  /**
   * 设置notification的内容
   * 
   * @param context
   * @param tips 在标题烂显示的简单描述，会有提示音切震动的效果，如果在系统设置中禁止了所有音频的话，就不会有了。
   * @param title 在展开后才会显示的信息（展开的窗口）
   * @param content 在展开后才会显示的信息
   */
  public static void notifyDefaultGetuiPayload(Context context, String tips, String title,
      String content, int requestCode) {
    // Delegates with both sound and vibration enabled, so it behaves like the bankrupt
    // notification apart from the id and the from extra.
    notifyDefaultGetuiPayload(context, tips, title, content, true, true, requestCode);
  }

  /**
   * 设置notification的内容
   * 
   * @param context
   * @param tips 在标题烂显示的简单描述，会有提示音切震动的效果，如果在系统设置中禁止了所有音频的话，就不会有了。
   * @param title 在展开后才会显示的信息（展开的窗口）
   * @param content 在展开后才会显示的信息
   */
  public static void notifyDefaultGetuiPayload(Context context, String tips, String title,
      String content, boolean ifVoice, boolean ifVibrate, int requestCode) {

    NotificationManager nm =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // 从Context.NOTIFICATION_SERVICE中返回给我们一个NotificationManager的实例
    Notification n = new Notification(R.drawable.icon, tips, System.currentTimeMillis());
    // 创建一个Notification对象，在状态栏里显示的状态栏标签就是tips所指定的那段文字
    n.flags = Notification.FLAG_AUTO_CANCEL;
    // 当用户点击Notification后，它会自动从状态栏中消失
    new RingtoneManager(context);
    AudioManager audioManager =
        (AudioManager) context.getSystemService(android.content.Context.AUDIO_SERVICE);
    // 获取系统设置的当前铃声模式 0==RINGER_MODE_SILENT 静音模式 1==RINGER_MODE_VIBRATE 震动模式 2==RINGER_MODE_NORMAL 普通模式
    int ringerMode = audioManager.getRingerMode();
    // 当系统处于 普通模式时，响铃和震动都有
    if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
      // Each flag can only remove an effect that the ringer mode allows. Neither can add sound in
      // vibrate mode, or anything at all in silent mode.
      if (ifVoice) {
        n.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // 设置为系统默认提醒铃声
      }
      if (ifVibrate) {
        n.vibrate = new long[] {0, 500, 100, 400};
        // 数组参数意义是：0表示立即震动，然后震动0.5s，在暂停0.1秒，在震动0.4秒，暂停结束
      }
    }

    // 当系统处于震动模式时
    else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
      if (ifVibrate) {
        n.vibrate = new long[] {0, 500, 100, 400};
      }
    }

    Intent appIntent = new Intent(context, Game.class);
    appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    appIntent.putExtra("from", Game.INTENT_FROM_PUSHNOTIFICATION);
    // requestCode serves both as the PendingIntent request code and as the notification id below.
    // Distinct codes therefore give separate notifications, and a repeated code replaces the
    // earlier one.
    PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, appIntent, 0);
    // 在定义一个PendingIntent，它指向一个远程的Context对象，在notification中是调用appIntent的Intent
    // 帮我们定位新的Activity页面
    n.setLatestEventInfo(context, title, content, contentIntent);
    nm.notify(requestCode, n);
  }

  /**
   * 设置notification的内容
   * 
   * @param context
   * @param tips 在标题烂显示的简单描述，会有提示音切震动的效果，如果在系统设置中禁止了所有音频的话，就不会有了。
   * @param title 在展开后才会显示的信息（展开的窗口）
   * @param content 在展开后才会显示的信息
   */
  public static void notifyDefaultMatchAlarm(Context context, String tips, String title,
      String content, int requestCode) {
    NotificationManager nm =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Follows the same recipe as the bankrupt notification, but with a caller-chosen id and the
    // match from extra. Silent mode leaves both sound and vibration unset.
    Notification n = new Notification(R.drawable.icon, tips, System.currentTimeMillis());
    //notification 类型  Notification.FLAG_AUTO_CANCEL为点击后消失，不 写的或写Notification.FLAG_ONGOING_EVENT则不消失
    n.flags = Notification.FLAG_AUTO_CANCEL;
    new RingtoneManager(context);
    AudioManager audioManager =
        (AudioManager) context.getSystemService(android.content.Context.AUDIO_SERVICE);
    int mode = audioManager.getRingerMode();
    if (mode == AudioManager.RINGER_MODE_NORMAL) {
      n.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      n.vibrate = new long[] {0, 500, 100, 400};
    } else if (mode == AudioManager.RINGER_MODE_VIBRATE) {
      n.vibrate = new long[] {0, 500, 100, 400};
    }

    Intent appIntent = new Intent(context, Game.class);
    appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    appIntent.putExtra("from", Game.INTENT_FROM_MATCHNOTIFICATION);
    PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, appIntent, 0);
    n.setLatestEventInfo(context, title, content, contentIntent);
    nm.notify(requestCode, n);
  }

  /**
   * 通知比赛开始提醒的对话框
   * @param context
   * @param title
   * @param content
   */
  public static void notifyMatchAlarmDialog(final Context context, final String tips,
      final String title, final String content, int requestCode) {
    // The dialog is built from the caller's context rather than an Activity, which is why the
    // window type is changed before it is shown.
    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
    dialog.setIcon(R.drawable.icon);
    dialog.setTitle(title);
    dialog.setMessage(content);
    dialog.setPositiveButton(R.string.lanveria_match_alert_start_game, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Reopens Game tagged with the match source, which umengNotification later counts as a
        // match-notify open.
        Intent i = new Intent(context, Game.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//(调用方需要添加 新栈标志)
        i.putExtra("from", Game.INTENT_FROM_MATCHNOTIFICATION);
        context.startActivity(i);
        dialog.dismiss();
      }
    });
    dialog.setNegativeButton(R.string.lanveria_btn_cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    AlertDialog ad = dialog.create();
    // TYPE_SYSTEM_ALERT lets the dialog show over other apps without an Activity window token.
    // This window type needs the SYSTEM_ALERT_WINDOW permission.
    ad.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    ad.show();
  }
  
  /**
   * Reads the from extra stamped by the notify methods and the dialog to count how the game was
   * opened. A missing or unknown value records nothing. If the intent has no extras, getExtras
   * returns null and the resulting exception is swallowed by the empty catch.
   */
  public static void umengNotification(Activity activity, Intent intent){
	  try {
		  if (intent != null) {
				switch (intent.getExtras().getInt("from", 0)) {
				case Game.INTENT_FROM_PUSHNOTIFICATION:
					umengOpenGameByPush();
					break;
				case Game.INTENT_FROM_ALARMNOTIFICATION: 
					umengOpenGameByAlarm();
					break;
				case Game.INTENT_FROM_MATCHNOTIFICATION:
					umengOpenGameByMatchNotify();
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {}
  }
  
  /**
   * Each of these three helpers sends its event immediately when Umeng reports a valid game
   * session, and otherwise queues the event id with pushDelayTask.
   */
  private static void umengOpenGameByAlarm(){
	  if(Umeng.isGameSessionValid()) {
		  Umeng.eventId(Game.mActivity, "OpenGameByAlarmNotifi");
	  } else {
		  Umeng.pushDelayTask("OpenGameByAlarmNotifi");
	  }
  }
  
  private static void umengOpenGameByMatchNotify(){
	  if(Umeng.isGameSessionValid()) {
		  Umeng.eventId(Game.mActivity, "alarm_openGameByMatchNotify");
	  } else {
		  Umeng.pushDelayTask("alarm_openGameByMatchNotify");
	  }
  }
  
  private static void umengOpenGameByPush(){
	  if(Umeng.isGameSessionValid()) {
		  Umeng.eventId(Game.mActivity, "OpenGameByPush");
	  } else {
		  Umeng.pushDelayTask("OpenGameByPush");
	  }
  }

}
