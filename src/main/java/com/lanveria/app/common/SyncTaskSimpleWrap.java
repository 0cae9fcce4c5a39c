/*
 * Runs an OnThreadTask's work on an AsyncTask background thread while its Activity shows an
 * optional progress dialog registered with the master. onPreExecute shows the dialog when tips are
 * non-empty, doInBackground calls onThreadRun, and onPostExecute dismisses the dialog and calls
 * onAfterUIRun unless the user cancelled with back, which instead calls onUIBackPressed.
 */
package com.lanveria.app.common;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * 说明：封装AsyncTask类，可以方便同时完成线程主函数和关联UI操作。
 * 
 */
public final class SyncTaskSimpleWrap extends AsyncTask<Void, Void, Void> {
	private OnThreadTask thread;
	private boolean enableAbort;
	private IUnderControlDialogMaster mMaster;

	/**
	 * 
	 * @param master
	 *            管理对话框的Activity
	 * @param task
	 *            包含执行线程主函数和挂靠在Activity上的UI操纵函数
	 * @param enableAbort
	 *            在线程运行中或者等待线程返回值时用户是否可以通过返回键终止调用
	 */
	public SyncTaskSimpleWrap(IUnderControlDialogMaster master, OnThreadTask task,
			boolean enableAbort) {
		// The master is cast to Activity in the UI callbacks, so anything else is rejected here.
		if (!(master instanceof Activity)) {
			throw new IllegalArgumentException(
					"the first Argument was not an activity!");
		}
		mMaster = master;
		thread = task;
		this.enableAbort = enableAbort;
	}

	public void dismissDialog() {
		if (thread != null && thread.progressDialog != null) {
			mMaster.dismissUnderControlDialog(thread.progressDialog);
		}
	}

	@Override
	protected Void doInBackground(Void... params) {

		try {
			// Exceptions are swallowed, so onPostExecute still runs and onAfterUIRun is called
			// after a failed run.
			thread.onThreadRun();
		} catch (Exception ex) {

		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// A back press already dismissed the dialog, so only the reference is cleared and
		// onAfterUIRun is skipped.
		if (thread.backPressed) {
			thread.progressDialog = null;
		} else {
			if (thread.progressDialog != null && mMaster != null
					&& !((Activity) mMaster).isFinishing()) {
				mMaster.dismissUnderControlDialog(thread.progressDialog);
				thread.progressDialog = null;
			}
			thread.onAfterUIRun();

		}

	}

	@Override
	protected void onPreExecute() {
		if (thread.tips != null && thread.tips.length() > 0 && mMaster != null
				&& !((Activity)mMaster).isFinishing()) {
			thread.progressDialog = LanveriaProgressDialog.show((Activity) mMaster,
					thread.tips);
			mMaster.addUnderControlDialog(thread.progressDialog);
			if (enableAbort) {
				LanveriaProgressDialog.onCancelListener tListener = new LanveriaProgressDialog.onCancelListener() {

					@Override
					public void onCancel() {
						if (thread.progressDialog != null) {
							mMaster.dismissUnderControlDialog(thread.progressDialog);
							thread.progressDialog = null;
						}
						// Read by onPostExecute on the UI thread to skip onAfterUIRun for this
						// run.
						thread.backPressed = true;
						thread.onUIBackPressed();
					}
				};
				thread.progressDialog.setOnCancelListener(tListener);
			}
		}

	}

}
