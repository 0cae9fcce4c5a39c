/*
 * A titleless loading dialog with a line of text and an endlessly spinning icon. show builds and
 * displays it, and the static dismiss accepts a reference that may be null. Back still cancels it,
 * since only outside touches are disabled, and setOnCancelListener forwards that cancel to the
 * library's own listener type.
 */
package com.lanveria.ddzcamera.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.lanveria.ddzcamera.R;

/**
 * 相机库的等待对话框，返回键可取消
 */
public class CameraProgressDialog extends Dialog {

	/**
	 * 对话框被返回键取消时回调
	 */
	public interface onCancelListener {
		void onCancel();
	}

	public CameraProgressDialog(Context context) {
		super(context);
	}

	public static CameraProgressDialog show(Context context, String msg) {
		CameraProgressDialog dialog = new CameraProgressDialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.lanveria_iddz_camera_loading);
		((TextView) dialog.findViewById(R.id.tips)).setText(msg);
		// 转动的加载图标
		Animation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(1000);
		rotate.setRepeatCount(Animation.INFINITE);
		dialog.findViewById(R.id.imgAnim).startAnimation(rotate);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}

	/**
	 * 可在任意线程调用，dialog为null时不做处理
	 */
	public static void dismiss(CameraProgressDialog dialog) {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	public void setOnCancelListener(final onCancelListener listener) {
		setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onCancel();
			}
		});
	}
}
