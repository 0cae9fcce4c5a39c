/*
 * Tracks the dialogs an owner has open in a set guarded by one lock, so they can be dismissed
 * singly or all at once.
 */
package com.lanveria.app.common;

import android.app.AlertDialog;

import java.util.HashSet;
import java.util.Set;

/**
 * Dialog进程从属的类
 */
public class UnderControlDialogMasterImpl implements IUnderControlDialogMaster {

	private Object mLock = new Object();
	private Set<IUnderControlDialog> mDialogSets = new HashSet<IUnderControlDialog>();

	public UnderControlDialogMasterImpl() {
	}

	@Override
	public void addUnderControlDialog(IUnderControlDialog dialog) {
		if (dialog != null) {
			synchronized (mLock) {
				mDialogSets.add(dialog);
			}
		}
	}

	@Override
	public void dismissAllUnderControlDialogs() {
		synchronized (mLock) {
			// Iterate over a copy so removing from the set does not break the loop
			for (IUnderControlDialog dialog : new HashSet<IUnderControlDialog>(mDialogSets)) {
				if (mDialogSets.remove(dialog)) {
					// Dialogs that are not AlertDialogs are only dropped from the set, not
					// dismissed.
					if (dialog instanceof AlertDialog) {
						((AlertDialog) dialog).dismiss();
					}
				}
			}
			mDialogSets.clear();
		}
	}

	@Override
	public void dismissUnderControlDialog(IUnderControlDialog dialog) {
		if (dialog != null) {
			synchronized (mLock) {
				// Dismisses only dialogs that were registered, so a second call for the same
				// dialog does nothing.
				if (mDialogSets.remove(dialog)) {
					if (dialog instanceof AlertDialog) {
						((AlertDialog) dialog).dismiss();
					}
				}
			}

		}
	}
}
