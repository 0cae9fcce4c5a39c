/*
 * Dispatches SMS payments: startPay picks a payer by numeric type and hands it the shared handler.
 * The handler turns each result message into a Toast and a "payResult" event for the Lua side.
 * Success and report messages also record the order with IapResponse before the Lua event is sent.
 * instance() lazily creates the single SmsPay on its first call.
 */
package com.lanveria.entity.pay.smspay;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.engineddz.Game;
import com.lanveria.entity.pay.hfbluoma.HFBLuoMa;
import com.lanveria.iloveddz.uc.R;
import com.lanveria.made.AppActivity;

/**
 * 
 * 计费相关类
 * 
 */
public class SmsPay
{
	public static final int SMS_PAY_SUCC=1;
	public static final int SMS_PAY_FIALE=2;
	public static final int SMS_PAY_CANCEL=3;
	public static final int SMS_PAY_NOSUPPORT=4;
	public static final int SMS_PAY_REPORT=5;
	private String orderid;

	private static SmsPay mInstance = null;

	public static SmsPay instance()
	{
		if (mInstance == null)
		{
			mInstance = new SmsPay();
		}
		return mInstance;
	}
	
	/**
	 * Created with the no-argument constructor, it runs on the looper of the thread that first
	 * creates the SmsPay instance.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Result codes map to Lua ret values: success 3, failure 1, cancel 2 and report 0.
			switch (msg.what) {
			case SMS_PAY_SUCC:
				Bundle data = msg.getData();
				orderid=(String)data.get("orderId");
				IapResponse.instance().savePayInfo(1,orderid, data.getString("pmode"));
				IapResponse.instance().onPayResponse("P", orderid, "",1, data.getString("pmode"));
				payResultCallLua("{\"ret\":3}");
				Toast.makeText(Game.mActivity, R.string.lanveria_pay_success, 2000).show();
				break;
			case SMS_PAY_FIALE:
				payResultCallLua("{\"ret\":1}");
				Toast.makeText(Game.mActivity, R.string.lanveria_pay_faile, 2000).show();
				break;
			case SMS_PAY_CANCEL:
				payResultCallLua("{\"ret\":2}");
				Toast.makeText(Game.mActivity, R.string.lanveria_pay_cancel, 2000).show();
				break;
            case SMS_PAY_REPORT:
                data = msg.getData();
                orderid=(String)data.get("orderId");
                // Same as the success case except that the saved pstate is 0 rather than 1.
                IapResponse.instance().savePayInfo(0,orderid, data.getString("pmode"));
                IapResponse.instance().onPayResponse("P", orderid, "",1,data.getString("pmode"));
                payResultCallLua("{\"ret\":0}");
                Toast.makeText(Game.mActivity, R.string.lanveria_pay_success, 2000).show();
                break;
			}
		}
	};
	
	/**
	 * 短信支付 启动
	 * 
	 * @param type
	 * @param info
	 */
	public void startPay(int type, String info)
	{
		// Types other than 724, 710 and 730 are ignored, so the caller receives no payResult event
		// for them.
		switch (type)
		{
		case 724:
			startHFBLuoMaPay(info);
			break;
		case 710:// 移动计费
			startMobilePay(info);
			break;
		case 730:
			StartBareCodePay(info);
			break;
		}
	}
	
	private void StartBareCodePay(String payInfo)
	{
		BareCodePay man = new BareCodePay(mHandler);
		man.smsPay(payInfo);
	}

	private void startMobilePay(String info)
	{
		MobilePay man = new MobilePay(mHandler);
		man.smsPay(info);
	}
	
	private void startHFBLuoMaPay(String info) {
		HFBLuoMa man = new HFBLuoMa(mHandler);
		man.smsPay(info);
	}

	/**
	 * Posts to the Lua thread so the Lua event handler is called there rather than on the
	 * handler's thread.
	 */
	private void payResultCallLua(final String res)
	{
		AppActivity.mActivity.runOnLuaThread(new Runnable() {

			@Override
			public void run()
			{
				HandlerManager.getHandlerManager().luaCallEvent("payResult", res);
			}
		});
	}

}
