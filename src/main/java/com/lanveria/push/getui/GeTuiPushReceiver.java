/*
 * Handles push service broadcasts by the command code in their extras. A client id goes to
 * GeTuiHelper to be saved, message data is decoded and shown as a notification, and any other
 * command is ignored.
 */
package com.lanveria.push.getui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.igexin.sdk.PushConsts;

/**
 * 接收个推推送服务的广播：clientid 交给 GeTuiHelper 保存，透传 payload 显示为通知。
 */
public class GeTuiPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}
		switch (bundle.getInt(PushConsts.CMD_ACTION)) {
		case PushConsts.GET_CLIENTID:
			GeTuiHelper.saveClientId(context, bundle.getString(PushConsts.KEY_CLIENT_ID));
			break;
		case PushConsts.GET_MSG_DATA:
			byte[] payload = bundle.getByteArray(PushConsts.KEY_PAYLOAD);
			if (payload != null) {
				// Decoded with the platform default charset, which is UTF-8 on Android.
				GeTuiHelper.showPayload(context, new String(payload));
			}
			break;
		default:
			break;
		}
	}
}
