/*
 * Base Activity that builds one reusable Toast with a custom centered layout in onCreate, and
 * offers methods that set its text and show it on the UI thread. It also disables the search key
 * by returning false from onSearchRequested.
 */
package com.lanveria.ddzcamera.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanveria.ddzcamera.Config;
import com.lanveria.ddzcamera.R;

/**
 * 公用的Activity的的一些基本功能的实现 例如屏蔽按键啊什么的..
 *
 */
public class BaseActivity extends Activity {
	private Activity mBaseActivity;
	private Toast mToast;
	private View mToastView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBaseActivity = this;
		// The show methods rely on this toast and view, so onCreate must run first.
		mToast = new Toast(this);
		mToastView = mBaseActivity.getLayoutInflater().inflate(R.layout.lanveria_iddz_camera_toast, null);
		mToast.setView(mToastView);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.setDuration(Toast.LENGTH_SHORT);
	}
	@Override
	public boolean onSearchRequested() {
		// do nothing
		return false;
	}
	/**
	 * 显示测试用吐司
	 * @param text 文字
	 */
	public void showTestToast(final CharSequence text){
		// Test toasts appear only when Config.isLib is false; showToast has no such check.
		if(!Config.isLib) { 
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					TextView mToastTv = (TextView) mToastView.findViewById(R.id.tips);
					mToastTv.setText(text);
					mToast.show();
				}
			});
		}
	}
	
	/**
	 * 显示吐司
	 * @param text
	 */
	public void showToast(final CharSequence text){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				TextView mToastTv = (TextView) mToastView.findViewById(R.id.tips);
				mToastTv.setText(text);
				mToast.show();
			}
		});
	}
}
