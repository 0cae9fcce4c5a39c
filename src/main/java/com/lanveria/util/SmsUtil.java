package com.lanveria.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.engineddz.Game;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsUtil {

	public static final String LOG_TAG = "SMS";

	// 短信验证码
	public static final int SMS_SUCCESS = 0;
	public static final int SMS_TEXT_IS_EMPTY = 1;
	public static final int SMS_DEST_ADDRESS_IS_EMPTY = 2;	
	
	/**
	 * A single shared slot for the Lua event name. A later send replaces it before an earlier
	 * result arrives.
	 */
	public static String callBackKey=null;
	
	/**
	 * callBackKey is read and cleared when the runnable is queued, so a repeated result for the
	 * same send reports nothing. The result is "" for success and null for failure.
	 */
	public static void onSendSMSCallBack(final String result){
		if(callBackKey!=null){
			final String key = callBackKey;
			callBackKey=null;
			Game.mActivity.runOnLuaThread(new Runnable() {
				@Override
				public void run() {
					HandlerManager.getHandlerManager().luaCallEvent(key, result);
				}
			});
		}
	}
	
	/**
	 * 发送短信
	 * 
	 * <p>
	 * 
	 * @param destPhone
	 *            接收方电话号码
	 * @param content
	 *            短信内容
	 */
	public static int onSendSms(final Context context, String destPhone,
			String content, SendSmsCallBack cb) {
		// An empty number or text is reported to cb as a failure, since no send result will come.
		if ((TextUtils.isEmpty(destPhone) || TextUtils.isEmpty(content)) && cb != null) {
			cb.sendFailed();
		}
		if (TextUtils.isEmpty(destPhone)) {
			return SMS_DEST_ADDRESS_IS_EMPTY;
		} else if (TextUtils.isEmpty(content)) {
			return SMS_TEXT_IS_EMPTY;
		}

		SmsManager smsManager = SmsManager.getDefault();

		PendingIntent sendIntent = PendingIntent.getBroadcast(context, 0,
				new Intent("LANVERIA_NEW_DDZ_SENT_SMS_ACTION"), 0);

		final SendSmsCallBack cb2 = cb;
		final BroadcastReceiver sentReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// One result per send: the receiver goes with the first one, so it neither leaks
				// nor answers a later send.
				context.unregisterReceiver(this);
				// default is grouped with the failures, so any result code other than RESULT_OK
				// reports sendFailed.
				switch (getResultCode()) {
				case Activity.RESULT_OK:

					if (cb2 != null) {
						cb2.sendSuccesfully();
					}

					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				case SmsManager.RESULT_ERROR_RADIO_OFF:
				case SmsManager.RESULT_ERROR_NULL_PDU:
				default:

					if (cb2 != null) {
						cb2.sendFailed();
					}

					break;
				}
			}

		};
		context.registerReceiver(sentReceiver, new IntentFilter("LANVERIA_NEW_DDZ_SENT_SMS_ACTION"));

		// 创建发送成功的回调消息，没有实际功能
		PendingIntent deliverIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(), 0);

		try {

			// 70 characters is the single-part limit for a Unicode SMS. Each part is sent with the
			// same sendIntent, and the first part's result answers the send.
			if (content.length() > 70) {
				List<String> msgs = smsManager.divideMessage(content);
				for (String msg : msgs) {
					/**
					 * 参数解释： 1.目的地址。 2.服务中心地址。通常为null。 3.短信内容。
					 * 4.发送结果回调(PendingIntent)。 5.成功投递的回调(PendingIntent)。
					 */
					smsManager.sendTextMessage(destPhone, null, msg, sendIntent,
							deliverIntent);
				}
			} else {
				smsManager.sendTextMessage(destPhone, null, content,
						sendIntent, deliverIntent);
			}

		} catch (Exception e) {
			// The send failed: report it now, and drop the receiver so no late result answers.
			context.unregisterReceiver(sentReceiver);
			if (cb2 != null) {
				cb2.sendFailed();
			}
		}

		return SMS_SUCCESS;
	}
    /**
     * 打开短信列表
     */
	public static void openSMSList(Context context){
		try {

			Intent intent = new Intent(Intent.ACTION_MAIN);//"android.intent.action.MAIN"
			// 监听隐式Intent
			intent.addCategory(Intent.CATEGORY_DEFAULT);//"android.intent.category.DEFAULT"
			// 设置数据类型
			intent.setType("vnd.android-dir/mms-sms");
			// 启动Activity
			context.startActivity(intent);
		} catch (Exception e) {
		}

 	
	}
	/**
	 * 
	 *  功能描述：发送一般短信，lua调用
	 *  参数说明
	 *  \param params 发送短信需要的数据，json格式
	 *  \param strCallBackKey 完成时回调lua中的方法
	 */
	public static void sendCommonSMS(Activity activity, String params,
			String strCallBackKey) {
		JSONObject json;
		try {
			json = new JSONObject(params);

			String phoneNumbers = json.getString("phoneNum");
			String contentString = json.getString("content");
			// Set only after both fields parse. On a JSON error, the catch below reports failure
			// to whatever key is already set, if any; a send that throws reports to this key.
			callBackKey=strCallBackKey;
			SmsUtil.sendSMS(activity, phoneNumbers, contentString,
					new SmsUtil.SendSmsCallBack() {

						@Override
						public void sendSuccesfully() {
							SmsUtil.onSendSMSCallBack("");
						}

						@Override
						public void sendFailed() {
							SmsUtil.onSendSMSCallBack(null);
						}

						@Override
						public void sendCancel() {
							SmsUtil.onSendSMSCallBack(null);
						}
					});
		} catch (Exception e) {
			SmsUtil.onSendSMSCallBack(null);
		}

	}
	
	/**
	 * 发送短信
	 * 
	 * <p>
	 * 
	 * @param destPhone
	 *            接收方电话号码
	 * @param content
	 *            短信内容
	 */
	public static int sendSMS(Context context, String destPhone, String content,
			SendSmsCallBack cb) {
		if ((TextUtils.isEmpty(destPhone) || TextUtils.isEmpty(content)) && cb != null) {
			cb.sendFailed();
		}
		if (TextUtils.isEmpty(destPhone)) {
			return SMS_DEST_ADDRESS_IS_EMPTY;
		} else if (TextUtils.isEmpty(content)) {
			return SMS_TEXT_IS_EMPTY;
		}

		SmsManager smsManager = SmsManager.getDefault();

		PendingIntent sendIntent = PendingIntent.getBroadcast(context, 0,
				new Intent("LANVERIA_NEW_DDZ_SENT_SMS_ACTION"), 0);

		PendingIntent deliverIntent = PendingIntent.getBroadcast(context, 0,
				new Intent("LANVERIA_NEW_DDZ_DELIVERED_SMS_ACTION"), 0);

		final SendSmsCallBack cb2 = cb;
		context.registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// One result per send: the receiver goes with the first one.
				context.unregisterReceiver(this);
				switch (getResultCode()) {
				case Activity.RESULT_OK:

					if (cb2 != null) {
						cb2.sendSuccesfully();
					}

					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				case SmsManager.RESULT_ERROR_RADIO_OFF:
				case SmsManager.RESULT_ERROR_NULL_PDU:
				// Unlisted result codes (no service, for example) are failures too.
				default:

					if (cb2 != null) {
						cb2.sendFailed();
					}

					break;
				}
			}

		}, new IntentFilter("LANVERIA_NEW_DDZ_SENT_SMS_ACTION"));

		// The delivery broadcast is received but ignored, so delivery never reaches the callback.
		// Each delivery unregisters every such receiver still waiting.
		context.registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				context.unregisterReceiver(this);
			}

		}, new IntentFilter("LANVERIA_NEW_DDZ_DELIVERED_SMS_ACTION"));

		// Unlike onSendSms, exceptions from sendTextMessage are not caught here and reach the
		// caller (sendCommonSMS reports them as a failure).
		if (content.length() > 70) {
			List<String> msgs = smsManager.divideMessage(content);
			for (String msg : msgs) {
				/**
				 * 参数解释： 1.目的地址。 2.服务中心地址。通常为null。 3.短信内容。
				 * 4.发送结果回调(PendingIntent)。 5.成功投递的回调(PendingIntent)。
				 */
				smsManager.sendTextMessage(destPhone, null, msg, sendIntent,
						deliverIntent);
			}
		} else {
			smsManager.sendTextMessage(destPhone, null, content, sendIntent,
					deliverIntent);
		}
		return SMS_SUCCESS;
	}

	public static void sendSms(Activity activity, Object params) {

		JSONObject json;

		try {
			// params must be a String; the cast throws ClassCastException otherwise, and that is
			// not caught.
			json = new JSONObject((String) params);
			String phoneNumbers = json.getString("toPhone");
			String content = json.getString("smsContext");
			// A fixed event name, set only after both fields parse.
			SmsUtil.callBackKey = "sendSmsByRegister";
            
			SmsUtil.onSendSms(activity,phoneNumbers, content,new SmsUtil.SendSmsCallBack() {

						@Override
						public void sendSuccesfully() {
							SmsUtil.onSendSMSCallBack("");
						}

						@Override
						public void sendFailed() {
							SmsUtil.onSendSMSCallBack(null);
						}

						@Override
						public void sendCancel() {
							SmsUtil.onSendSMSCallBack(null);
						}
					});
		} catch (JSONException e) {
			SmsUtil.onSendSMSCallBack(null);
		}		
	}

	public interface SendSmsCallBack {
		/**
		 * 短信发送成功
		 */
		public void sendSuccesfully();

		/**
		 * 短信发送失败
		 */
		public void sendFailed();

		/**
		 * 取消发送短信
		 */
		public void sendCancel();
	}
}
