/*
 * Shows a short toast with the given text in the given context.
 */
package com.lanveria.widget;

import android.content.Context;
import android.widget.Toast;

/**
* 显示提示信息的Toast。
*
*/
public class CustomToastHelper {

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
