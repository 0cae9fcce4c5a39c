package com.lanveria.app.common;

/**
 * 说明：封装task类，可以方便同时完成线程主函数和关联UI操作。并提供统一的线程调用接口，在线程运行过程中会提示信息，方便只包含一个线程操作的Activity类的使用
 * 
 */
public final class ThreadTask {

	/**
	 * Only the latest task is kept, so end affects only the most recent start.
	 */
	static SyncTaskSimpleWrap mTaskSimpleWrap;

	public static void end() {
		if (mTaskSimpleWrap != null && mTaskSimpleWrap.isCancelled() == false) {
			mTaskSimpleWrap.dismissDialog();
			// cancel(false) does not interrupt onThreadRun. It only makes AsyncTask skip
			// onPostExecute, so onAfterUIRun is not called.
			mTaskSimpleWrap.cancel(false);
		}
	}

	/**
	 * 
	 * @param master
	 *            管理对话框的Activity
	 * @param tips
	 *            线程运行时提示信息
	 * @param enableAbort
	 *            在线程运行中或者等待线程返回值时用户是否可以通过返回键终止调用
	 * @param thread
	 *            包含执行线程主函数和挂靠在Activity上的UI操纵函数
	 */
	public static void start(IUnderControlDialogMaster master, String tips, boolean enableAbort,
			OnThreadTask thread) {
		thread.tips = tips;
		// Cleared so a reused OnThreadTask does not keep a dialog or a back press from an earlier run.
		thread.progressDialog = null;
		thread.backPressed = false;
		mTaskSimpleWrap = new SyncTaskSimpleWrap(master, thread, enableAbort);
		mTaskSimpleWrap.execute();
	}
}
