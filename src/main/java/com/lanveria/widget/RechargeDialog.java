/*
 * Shows a purchase confirmation dialog with a product name, a price, and OK and Cancel buttons.
 * The static show builds the dialog. onCreate runs during that first show: it inflates the layout,
 * binds both buttons to onClick and to a shared touch-feedback listener, and sizes the window to
 * 380 by 240 dip. A button click runs its stored Runnable, if set, and then closes the dialog; the
 * back key runs the cancel Runnable.
 */
package com.lanveria.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.lanveria.app.common.LanveriaProgressDialog;
import com.lanveria.iloveddz.uc.R;

/**
* 继承自AlertDialog类，显示自定义的兑换信息对话框。
*
*/
public class RechargeDialog extends AlertDialog implements View.OnClickListener {
   

	private Runnable mOkPressedCallback;
	private Runnable mCancelPressCallback;
	
	
	/**
	 * One listener instance serves the buttons of every dialog, so its saved text colour is shared
	 * between them.
	 */
	private static final ButtonTouchStateListener touchListener = new ButtonTouchStateListener();
	private TextView mProductNameTx;
	private TextView mPriceTx;
	private Button mCancelBtn;
	private Button mOkBtn;
	
	/**
	 * 根据屏幕密度从dip单位转换像素单位
	 * 
	 * @param context
	 * @param dipValue
	 * @return
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to nearest: at density 1.5, 15 dip gives 22.5, plus
		// 0.5 is 23.
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * 如果BoyaaProgressDialog存在就将其移除
	 * 
	 * @param progressDialog
	 */
	public static void dismiss(LanveriaProgressDialog progressDialog) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * 根据屏幕密度从像素单位转换dip单位
	 * 
	 * @param context
	 * @param pxValue
	 * @return
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Example: 100 px at density 1.5 is 66.67, plus 0.5 is 67.17, cast down to 67.
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * 显示订单对话框。
	 * 
	 * @param cntext
	 * @param productName
	 *            商品名称
	 * @param productPrice
	 *            商品价格
	 * @param onOkCallBack
	 *            点击确定的回调函数
	 * @param onCancelCallBack
	 *            点击取消的回调函数
	 */
	public static void show(Activity cntext, String productName, String productPrice, Runnable onOkCallBack, Runnable onCancelCallBack) {
		RechargeDialog tipDialog = new RechargeDialog(cntext);
		// The no-title feature has to be requested before show, because show runs onCreate, which
		// sets the content view.
		tipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		tipDialog.setCancelable(false);
		tipDialog.setCanceledOnTouchOutside(false);
		tipDialog.show();
		// Texts and callbacks are set only after show, since the text views are looked up in
		// onCreate and are null before it runs.
		tipDialog.setProductName(productName);
		tipDialog.setProductPrice(productPrice);
		tipDialog.setOnOkButtonClick(onOkCallBack);
		tipDialog.setOnCancelButtonClick(onCancelCallBack);
	}

	public String getProductName() {
		return mProductNameTx.getText().toString();
	}

	public String getProductPrice() {
		return mPriceTx.getText().toString();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		case R.id.cancel_btn:
			if (mCancelPressCallback != null) {
				mCancelPressCallback.run();
			}
			break;
		case R.id.ok_btn:
			if (mOkPressedCallback != null) {
				mOkPressedCallback.run();
			}
			break;
		}
		// Every click closes the dialog after its callback, including clicks on ids not listed.
		dismiss();
	}

	/** Called when the dialog is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater in = LayoutInflater.from(getContext());
		
		View contentView = in.inflate(R.layout.lanveria_iddz_recharge_messagebox, null);

		mProductNameTx = (TextView) contentView.findViewById(R.id.pnameTx);
		mPriceTx = (TextView) contentView.findViewById(R.id.pnumTx);
		mCancelBtn = (Button) contentView.findViewById(R.id.cancel_btn);
		mOkBtn = (Button) contentView.findViewById(R.id.ok_btn);
		
		mCancelBtn.setOnClickListener(this);
		mOkBtn.setOnClickListener(this);
		mCancelBtn.setOnTouchListener(touchListener);
		mOkBtn.setOnTouchListener(touchListener);

		setContentView(contentView);
		WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
		layoutParams.width = dip2px(this.getContext(), 380);
		layoutParams.height = dip2px(this.getContext(), 240);
		this.getWindow().setAttributes(layoutParams);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is always consumed, but the dialog closes only when a cancel callback is set;
			// without one it stays open.
			if (mCancelPressCallback != null) {
				mCancelPressCallback.run();
				dismiss();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void setOnCancelButtonClick(Runnable onClickCB) {
		this.mCancelPressCallback = onClickCB;
	}

	public void setOnOkButtonClick(Runnable onClickCB) {
		this.mOkPressedCallback = onClickCB;
	}

	public void setProductName(String pname) {
		this.mProductNameTx.setText(pname);
	}

	public void setProductPrice(String pnum) {
		this.mPriceTx.setText(pnum);
	}

	public RechargeDialog(Activity cntext) {
		super(cntext);
	}

	public RechargeDialog(Activity cntext, int themeresid) {
		super(cntext, themeresid);
	}

}
