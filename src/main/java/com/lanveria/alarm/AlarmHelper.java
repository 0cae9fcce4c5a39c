/*
 * Schedules and cancels one-shot broadcasts to AlarmBroadcastReceiver through AlarmManager. Every
 * alarm intent comes from createBroadcastIntent with the same component and action, so pending
 * alarms differ only by request code. The extras carry the type and texts that the receiver routes
 * on. The typed setters fill a Bundle and funnel into setBroadcastAlarm, which wraps the intent in
 * a PendingIntent and sets it.
 */
package com.lanveria.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

public class AlarmHelper {
  
  public static void cancelBankruptAllowanceAlarm(Context context) {
    // PendingIntent matching ignores extras, so this bare intent with request code 1 finds the one
    // set by setBankruptAllowanceAlarm. FLAG_NO_CREATE makes getBroadcast return null instead of
    // creating one when none is pending.
    Intent intent = createBroadcastIntent(context, null);
    cancelBroadcastAlarm(context, intent, AlarmConstants.REQUEST_CODE_BROADCAST,
        PendingIntent.FLAG_NO_CREATE);
  }

  public static void cancelBroadcastAlarm(Context context, Intent intent, int requestCode,
      int flags) {
     AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
     PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent, flags);
     if (sender != null)
         am.cancel(sender);
  }
  
  public static Intent createBroadcastIntent(Context context, Bundle extras) {
    Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
    intent.setAction(AlarmConstants.LANVERIA_ACTION_ALARM);
    if (extras != null) {
      intent.putExtras(extras);
    }
    return intent;
  }
  
  public static void setBankruptAllowanceAlarm(Context context, String tips, String title, String content, long delay) {
    Bundle extras = new Bundle();
    extras.putString(AlarmConstants.BUNDLE_KEY_TIPS, tips);
    extras.putString(AlarmConstants.BUNDLE_KEY_TITLE, title);
    extras.putString(AlarmConstants.BUNDLE_KEY_CONTENT, content);
    extras.putInt(AlarmConstants.INTENT_TYPE, AlarmConstants.TYPE_BANKRUPT_ALLOWANCE);
    
    Intent intent = createBroadcastIntent(context, extras);
    setBroadcastAlarm(context, delay, intent, AlarmConstants.REQUEST_CODE_BROADCAST, PendingIntent.FLAG_UPDATE_CURRENT);
  }
  
  public static void setBroadcastAlarm(Context context, long delay, Intent intent,
      int requestCode, int flags) {
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent, flags);
    if (sender != null) {
      // ELAPSED_REALTIME counts from boot and does not wake the device: a delay of 60000 fires
      // about a minute later, or at the next wake-up. Setting an equal PendingIntent again
      // replaces its earlier alarm.
      am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, sender);
    }
  }
  
  public static void setBroadcastAlarm(Context context, long delay, Bundle extras,
      int requestCode, int flags) {
    Intent intent = createBroadcastIntent(context, extras);
    setBroadcastAlarm(context, delay, intent, requestCode, flags);
  }
  
  public static void setMatchStartAlarm(Context context, String tips, String title, String content, long delay, int requestCode) {
    Bundle extras = new Bundle();
    extras.putString(AlarmConstants.BUNDLE_KEY_TIPS, tips);
    extras.putString(AlarmConstants.BUNDLE_KEY_TITLE, title);
    extras.putString(AlarmConstants.BUNDLE_KEY_CONTENT, content);
    extras.putInt(AlarmConstants.BUNDLE_KEY_REQUESTCODE, requestCode);
    extras.putInt(AlarmConstants.INTENT_TYPE, AlarmConstants.TYPE_MATCH_START_ALARM);
    
    Intent intent = createBroadcastIntent(context, extras);
    // A requestCode of 1 shares the bankrupt alarm's PendingIntent, so FLAG_UPDATE_CURRENT
    // replaces its extras and this alarm replaces that one.
    setBroadcastAlarm(context, delay, intent, requestCode, PendingIntent.FLAG_UPDATE_CURRENT);
  }
}
