/*
 * Runs a carrier SMS payment: smsPay reads the billing fields from JSON and concatenates them into
 * one SMS body. After the user confirms the RechargeDialog, the body is sent to the given address
 * through SmsUtil. Results go to the caller's handler as with the other SMS payers, except that
 * pmode travels as a String in the report bundle. The order id, pmode and SMS body are kept in
 * fields between smsPay and the send callback.
 */
package com.lanveria.entity.pay.smspay;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lanveria.engineddz.Game;
import com.lanveria.made.AppActivity;
import com.lanveria.util.SmsUtil;
import com.lanveria.widget.RechargeDialog;

import org.json.JSONObject;

/**
 * 移动发短信
 * 
 * 
 */
public class MobilePay
{

	private Handler mHandler;

	private String orderid;

	private String smsTx;

	private String pmode;

	public MobilePay(Handler handler)
	{
		mHandler = handler;
	}

	// 发送短信
	public void sendSMS(String message, String phone)
	{
		SmsUtil.onSendSms(AppActivity.mActivity, phone, message, new SmsUtil.SendSmsCallBack() {

			@Override
			public void sendSuccesfully()
			{
				if (orderid != null)
				{
					Message m = new Message();
					m.what=SmsPay.SMS_PAY_REPORT;
					Bundle data = new Bundle();
					data.putString("orderId", orderid);
					data.putString("pmode", pmode);
					m.setData(data);
					mHandler.sendMessage(m);
					orderid = null;
				}
			}

			@Override
			public void sendFailed()
			{
				mHandler.sendEmptyMessage(SmsPay.SMS_PAY_FIALE);

			}

			@Override
			public void sendCancel()
			{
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
		try
		{

			JSONObject json = new JSONObject(payInfo);
			// getString throws JSONException on a missing key, so any absent field ends in the
			// catch block and a failure message.
			orderid = json.getString("porder");
			pmode = json.getString("pmode");
			final String address;
			String feeType = json.getString("feeType");
			String cpid = json.getString("cpid");
			String cpserviceid = json.getString("cpserviceid");
			String consumeCode = json.getString("consumeCode");
			String fid = json.getString("fid");
			String packageid = json.getString("packageid");
			String cpsing = json.getString("cpsing");
			String cpparam = json.getString("cpparam");
			String pamount = json.getString("pamount");
			String pname = json.getString("pname");
			address = json.getString("address");
			if (address == null || consumeCode == null || cpparam == null || feeType == null || cpid == null || cpserviceid == null)
			{
				mHandler.sendEmptyMessage(SmsPay.SMS_PAY_FIALE);
				return;
			}
			if (feeType == null)
				feeType = "12";
			if (fid == null)
				fid = "1000";
			if (packageid == null)
				packageid = "000000000000";
			if (cpsing == null)
				cpsing = "000000";
			// The body is the eight fields joined in this fixed order with no separator and
			// cpparam last, so reordering the appends changes the message that is sent.
			smsTx = new StringBuffer().append(feeType).append(cpid).append(cpserviceid).append(consumeCode)
					.append(fid).append(packageid).append(cpsing).append(cpparam).toString();
			// A cpparam shorter than 16 characters reports failure before any dialog is shown.
			if (cpparam.length() < 16)
			{
				mHandler.sendEmptyMessage(SmsPay.SMS_PAY_FIALE);
				return;
			}
			else
			{
				RechargeDialog.show(Game.mActivity, pname, pamount+"元",new Runnable() {					
					@Override
					public void run() {
						// smsTx is read from the field when the user confirms, not captured when
						// the dialog opened.
						sendSMS(smsTx, address);
						
					}
				},new Runnable() {					
					@Override
					public void run() {
						mHandler.sendEmptyMessage(SmsPay.SMS_PAY_CANCEL);
					}
				});
			}

		}
		catch (Exception e)
		{
			mHandler.sendEmptyMessage(SmsPay.SMS_PAY_FIALE);
		}
	}
}
