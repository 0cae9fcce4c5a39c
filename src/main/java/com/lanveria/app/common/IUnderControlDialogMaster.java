/*
 * Contract for an owner that registers dialogs and can dismiss them one at a time or all together.
 */
package com.lanveria.app.common;

/**
 * 说明：管理对话框的Activity，负责添加、关闭对话框。
 * 
 */
public interface IUnderControlDialogMaster {
	void addUnderControlDialog(IUnderControlDialog dialog);

	void dismissUnderControlDialog(IUnderControlDialog dialog);

	void dismissAllUnderControlDialogs();
}
