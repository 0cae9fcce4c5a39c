/*
 * Checks the progress dialog from two entry points. Lua's show and close calls are sent by writing
 * the method name into LuaCallEvent on the GL thread and firing OnLuaCall. ThreadTask shows the
 * dialog while an OnThreadTask's onThreadRun works off the UI thread, then calls onAfterUIRun, or
 * onUIBackPressed if back cancels it. The Task stub blocks its background work on a latch, so back
 * can be pressed while the task is still running.
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.lanveria.app.common.LanveriaProgressDialog;
import com.lanveria.app.common.OnThreadTask;
import com.lanveria.app.common.ThreadTask;
import com.lanveria.made.AppActivity;
import com.lanveria.made.LuaEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The progress dialog: Lua's showDownloadFileDialog / closeDownloadFileDialog, and ThreadTask's. */
@RunWith(AppTestRunner.class)
public class ProgressDialogTest {
	private GameTestHelper helper;

	@Before
	public void setUp() throws Exception {
		helper = GameTestHelper.start();
	}

	/** Lua's part of a call whose values it has already written under their own keys. */
	private void lua(final String method) throws Exception {
		helper.onGL(new Callable<Void>() {
			@Override
			public Void call() {
				// Only the method name goes here; its arguments are already under the method's own
				// dictionary, like the tips below.
				AppActivity.dict_set_string("LuaCallEvent", "LuaCallEvent", method);
				LuaEvent.OnLuaCall();
				return null;
			}
		});
		helper.idle();
	}

	@Test
	public void showDownloadFileDialogShowsTheTipsUntilLuaClosesIt() throws Exception {
		helper.set("showDownloadFileDialog", "tips", "正在下载资源…");
		lua("showDownloadFileDialog");
		LanveriaProgressDialog dialog = helper.game.progressDialog;
		assertTrue(dialog.isShowing());
		assertEquals("正在下载资源…", shadowOf(dialog).getMessage().toString());
		// Back does not close the Lua-shown dialog; only closeDownloadFileDialog does, and it also
		// clears game.progressDialog.
		dialog.onBackPressed();
		helper.idle();
		assertTrue(dialog.isShowing());

		lua("closeDownloadFileDialog");
		assertFalse(dialog.isShowing());
		assertNull(helper.game.progressDialog);
	}

	/** A task that waits for the test's word and counts what ThreadTask calls back. */
	private static class Task extends OnThreadTask {
		final CountDownLatch go = new CountDownLatch(1);
		final CountDownLatch ran = new CountDownLatch(1);
		int after;
		int back;

		@Override
		public void onThreadRun() {
			try {
				// The wait is capped at five seconds and an interrupt is ignored, so the worker
				// always goes on to count down ran.
				go.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			ran.countDown();
		}

		@Override
		public void onAfterUIRun() {
			after++;
		}

		@Override
		public void onUIBackPressed() {
			back++;
		}
	}

	/**
	 * Releases the task and waits until its background work has returned. The condition is never
	 * true, so waitFor spends its full 200 ms, leaving time for the UI-side completion.
	 */
	private void finish(Task task) throws Exception {
		task.go.countDown();
		assertTrue(task.ran.await(5, TimeUnit.SECONDS));
		helper.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return false;
			}
		}, 200);
	}

	@Test
	public void backCancelsTheTaskDialogOnlyWhenTheTaskAllowsIt() throws Exception {
		Task fixed = new Task();
		ThreadTask.start(helper.game, "上传图片", false, fixed);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof LanveriaProgressDialog && dialog.isShowing());
		dialog.onBackPressed();
		helper.idle();
		// Started as not abortable, the task ignores back: the dialog stays up and onUIBackPressed
		// is never called.
		assertTrue(dialog.isShowing());
		finish(fixed);
		assertFalse(dialog.isShowing());
		assertEquals(1, fixed.after);
		assertEquals(0, fixed.back);

		Task abortable = new Task();
		ThreadTask.start(helper.game, "上传图片", true, abortable);
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.onBackPressed();
		helper.idle();
		// Started as abortable, back closes the dialog at once and calls onUIBackPressed;
		// onAfterUIRun then never follows when the work ends.
		assertFalse(dialog.isShowing());
		assertEquals(1, abortable.back);
		finish(abortable);
		assertEquals(0, abortable.after);
		// started again, the earlier back press no longer counts
		ThreadTask.start(helper.game, "上传图片", true, abortable);
		dialog = ShadowDialog.getLatestDialog();
		finish(abortable);
		assertFalse(dialog.isShowing());
		assertEquals(1, abortable.after);

		// no tips, no dialog
		int shown = ShadowDialog.getShownDialogs().size();
		Task quiet = new Task();
		ThreadTask.start(helper.game, "", true, quiet);
		finish(quiet);
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		assertEquals(1, quiet.after);
	}
}
