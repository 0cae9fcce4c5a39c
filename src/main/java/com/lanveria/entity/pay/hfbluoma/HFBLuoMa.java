/*
 * Runs an SMS payment that the user confirms first, and reports each outcome to the owning Handler
 * as a message code. smsPay validates the JSON order, stores pmode and orderid in fields and shows
 * a RechargeDialog. Confirming calls sendSMS, which reads those fields back when the send
 * succeeds. A second smsPay before the first send finishes overwrites both fields.
 */
package com.lanveria.entity.pay.hfbluoma;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lanveria.engineddz.Game;
import com.lanveria.made.AppActivity;
import com.lanveria.util.SmsUtil;
import com.lanveria.widget.RechargeDialog;

import org.json.JSONObject;

public class HFBLuoMa {
	
	private Activity mActivity = null;
	private Handler mHandler;
	private int pmode;
	private String orderid;
	
	public HFBLuoMa(Handler h){
		mHandler = h;
		mActivity = AppActivity.mActivity;
		
	}
	
	public void sendSMS(String SMSMessage, String SMSPort){
		SmsUtil.onSendSms(mActivity, SMSPort, SMSMessage, new SmsUtil.SendSmsCallBack() {
            @Override
            public void sendSuccesfully() {
                // Message 5 carries orderId and pmode. orderid is cleared afterwards, so a
                // repeated success callback posts nothing more.
                if(orderid!=null)
				{
					Message MSG = new Message();
					MSG.what = 5;
					Bundle bundle = new Bundle();
					bundle.putString("orderId", orderid);
					bundle.putInt("pmode", pmode);
					MSG.setData(bundle);
					mHandler.sendMessage(MSG);
					orderid = null;
				}
            }
            
            @Override
            public void sendFailed() {
            	// A failed send reports code 2 and a cancelled send code 3, the same codes smsPay
            	// uses.
            	mHandler.sendEmptyMessage(2);
            }
            
            @Override
            public void sendCancel() {
            	mHandler.sendEmptyMessage(3);
            }
        });
	}
	
	public void smsPay(String json){	
		try {
			JSONObject arr = new JSONObject(json);
			// optInt and optString default to 0 and an empty string, so a missing field fails the
			// check below and sends message 2. For example, {"pmode":5} with no address is
			// rejected.
			pmode = arr.optInt("pmode");
			orderid = arr.optString("orderid");
			final String address = arr.optString("address");
			final String content = arr.optString("content");
			String pamount = arr.optString("pamount");
			String pname = arr.optString("pname");
			if(pmode == 0 ||address.equals("")||content.equals("")||pamount.equals("")||pname.equals("")||orderid.equals("")){
				mHandler.sendEmptyMessage(2);
				return;
			}
			// The price is shown with 元 appended. Dismissing the dialog through its cancel action
			// sends message 3.
			RechargeDialog.show(Game.mActivity, pname, pamount+"元", 
					new Runnable(){
						@Override
						public void run() {
							sendSMS(content, address);
						}
					}, new Runnable(){
						@Override
						public void run() {
							mHandler.sendEmptyMessage(3);
						}
					});
		} catch (Exception e) {
			// Any exception, such as malformed JSON, reports code 2 just like invalid fields.
			e.printStackTrace();
			mHandler.sendEmptyMessage(2);
		}
	}

}
