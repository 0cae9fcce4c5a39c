/*
 * A fullscreen, untitled start-up dialog that shows the start layout and cannot be closed with the
 * back key.
 */
package com.lanveria.app;

import android.app.Dialog;
import android.content.Context;

import com.lanveria.iloveddz.uc.R;

/**
 * 游戏启动画面：全屏显示，直到 Lua 关闭启动画面（消息 1）或声音预加载完成。
 */
public class AppStartDialog extends Dialog {

	public AppStartDialog(Context context) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		setContentView(R.layout.lanveria_iddz_start_dialog);
		setCancelable(false);
	}
}
