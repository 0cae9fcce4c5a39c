package com.lanveria.app.common;

/**
 * 说明：线程任务，onThreadRun在后台线程执行，onAfterUIRun和onUIBackPressed在UI线程执行。
 * 
 */
public abstract class OnThreadTask {
	/** 线程运行时的提示信息 */
	String tips;
	/** 显示提示信息的对话框 */
	LanveriaProgressDialog progressDialog;
	/** 用户是否按返回键终止了任务 */
	boolean backPressed;

	/** 线程主函数 */
	public abstract void onThreadRun();

	/** 线程结束后在UI线程执行 */
	public void onAfterUIRun() {
	}

	/** 用户按返回键终止任务时在UI线程执行 */
	public void onUIBackPressed() {
	}
}
