/*
 * Runs one SMS payment from a JSON description: smsPay validates the fields and shows a
 * confirmation dialog, and on confirmation sendSMS sends the given content to the given address.
 * Outcomes go back as messages on the handler supplied by the caller: a report message carrying
 * the order id and pmode on success, or an empty failure or cancel message otherwise. smsPay
 * stores orderid and pmode in fields and the send callback reads them later, so smsPay must run
 * before sendSMS.
 */
package com.lanveria.entity.pay.smspay;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lanveria.engineddz.Game;
import com.lanveria.made.AppActivity;
import com.lanveria.util.SmsUtil;
import com.lanveria.widget.RechargeDialog;

import org.json.JSONObject;

public class BareCodePay {

	private String orderid;
    private int pmode;
	private Handler mHandler;
	private Activity mActivity=null;	
	public BareCodePay(Handler handler) 
	{
		mHandler=handler;
		mActivity=AppActivity.mActivity;
	}
	
	//发送短信
	public void sendSMS(String message, String phone) {
		SmsUtil.onSendSms(mActivity, phone, message, new SmsUtil.SendSmsCallBack() {

			@Override
			public void sendSuccesfully() {
				// The order id is cleared after reporting, so a second success callback for the
				// same send posts nothing.
				if(orderid!=null)
				{
					Message m = new Message();
					m.what = SmsPay.SMS_PAY_REPORT;
					Bundle data = new Bundle();
					data.putString("orderId", orderid);
					data.putInt("pmode", pmode);
					m.setData(data);
					mHandler.sendMessage(m);
					orderid=null;
				}
			}
			
			@Override
			public void sendFailed() {
				mHandler.sendEmptyMessage(SmsPay.SMS_PAY_FIALE);

			}
			
			@Override
			public void sendCancel() {
				mHandler.sendEmptyMessage(SmsPay.SMS_PAY_CANCEL);
			}
		});
	}


	/**
	* @brief 短信支付支付流程控制
    *
	*/
	public void smsPay(String payInfo)
	{
		try {
			
			JSONObject json = new JSONObject(payInfo);
            pmode = json.optInt("pmode");
			orderid = json.optString("orderid");
            final String address = json.optString("address");
            final String content = json.optString("content");
            String pamount = json.optString("pamount");
            String pname = json.optString("pname");
			// optInt yields 0 and optString yields "" for missing keys, so any absent field ends
			// here as a failure.
			if (pmode == 0||address.equals("")||content.equals("")||pamount.equals("")||pname.equals("")||orderid.equals("")) {
				mHandler.sendEmptyMessage(SmsPay.SMS_PAY_FIALE);
				return;
			}else {
				RechargeDialog.show(Game.mActivity, pname, pamount+"元",new Runnable() {
					@Override
					public void run() {
						sendSMS(content,address);
					}
				},new Runnable() {
					@Override
					public void run() {
						mHandler.sendEmptyMessage(SmsPay.SMS_PAY_CANCEL);
					}
				});
			}
		} catch (Exception e) {
			// Malformed JSON lands here and is reported to the handler as a failure.
			e.printStackTrace();
			mHandler.sendEmptyMessage(SmsPay.SMS_PAY_FIALE);
		}
	}


}
