/*
 * A message-only AlertDialog that starts out impossible to cancel. Attaching a listener through
 * setOnCancelListener is the only thing that lets the back key close it, and that listener then
 * hears the cancel.
 */
package com.lanveria.app.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * 说明：带提示信息的加载对话框，按返回键时通知onCancelListener。
 * 
 */
public class LanveriaProgressDialog extends AlertDialog implements IUnderControlDialog {

	public interface onCancelListener {
		void onCancel();
	}

	protected LanveriaProgressDialog(Activity activity) {
		super(activity);
	}

	public static LanveriaProgressDialog show(Activity activity, String tips) {
		LanveriaProgressDialog dialog = new LanveriaProgressDialog(activity);
		dialog.setMessage(tips);
		// 只有设置了onCancelListener才允许返回键取消
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}

	public void setOnCancelListener(final onCancelListener listener) {
		setCancelable(listener != null);
		// The conditional's type is DialogInterface.OnCancelListener, so this calls the Dialog
		// overload rather than recursing into this method.
		setOnCancelListener(listener == null ? null : new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onCancel();
			}
		});
	}
}
