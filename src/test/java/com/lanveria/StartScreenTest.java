/*
 * Drives the game activity through Robolectric and checks its start-up splash dialog: it shows
 * full screen on a fresh start, closes when Lua calls CloseStartScreen, and does not come back
 * after a return from the background or on a restore from saved state. The no-splash checks count
 * shown dialogs before and after a step, because a dismissed dialog stays in the shadow's list.
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lanveria.app.AppStartDialog;
import com.lanveria.engineddz.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The start screen: full screen on a fresh start, closed by CloseStartScreen or the sound preload. */
@RunWith(AppTestRunner.class)
public class StartScreenTest {

	/**
	 * Takes the newest dialog the shadow saw; right after GameTestHelper.start() that is the
	 * splash, so call this before anything opens another dialog.
	 */
	private static AppStartDialog splash() {
		return (AppStartDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void closeStartScreenClosesTheFullScreenSplashForGood() throws Exception {
		GameTestHelper helper = GameTestHelper.start();
		AppStartDialog splash = splash();
		assertTrue(splash.isShowing());
		WindowManager.LayoutParams attrs = splash.getWindow().getAttributes();
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, attrs.width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, attrs.height);

		helper.call("CloseStartScreen");
		assertFalse(splash.isShowing());
		// back from the background: onStart shows no splash again
		int shown = ShadowDialog.getShownDialogs().size();
		helper.controller.pause().stop().restart().start().resume();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void aRestoredGameShowsNoSplash() throws Exception {
		GameTestHelper.start();
		int shown = ShadowDialog.getShownDialogs().size();
		// A non-null Bundle makes setup pass saved state to onCreate, as when the game is
		// restored.
		Robolectric.buildActivity(Game.class).setup(new Bundle());
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}
}
