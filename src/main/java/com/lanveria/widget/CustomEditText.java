/*
 * EditText that sends the back key to its own dispatchKeyEvent before the input method sees it,
 * then returns the normal pre-IME result.
 */
package com.lanveria.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class CustomEditText extends EditText {

	private AlertDialog mDialog = null;

	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomEditText(Context context) {
		super(context);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Both the down and the up event of back are forwarded.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			dispatchKeyEvent(event);
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
