/*
 * Drives the loading overlay through Lua calls by name and counts it by searching Robolectric's
 * window manager for windows that contain the loading image. Each test starts a fresh game and
 * advances the helper's clock across the overlay's timeouts. The overlay leaves on its own after
 * ten seconds, 2.5 seconds after HideLoadingScene, and at once on pause.
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lanveria.iloveddz.uc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** The loading scene: ShowLoadingScene (515) and HideLoadingScene (516). */
@RunWith(AppTestRunner.class)
public class LoadingSceneTest {
	private GameTestHelper helper;

	@Before
	public void setUp() throws Exception {
		helper = GameTestHelper.start();
	}

	/** The loading-scene windows that are up. */
	private List<View> scenes() {
		// The shadow lists every view added as a window, so only those that hold loading_scene_img
		// are counted, whatever other windows the game has.
		ShadowWindowManagerImpl wm = Shadow.extract(
				helper.game.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
		List<View> scenes = new ArrayList<View>();
		for (View view : wm.getViews()) {
			if (view.findViewById(R.id.loading_scene_img) != null) {
				scenes.add(view);
			}
		}
		return scenes;
	}

	@Test
	public void showLoadingSceneAddsTheAnimatedOverlayForTenSeconds() throws Exception {
		helper.call("ShowLoadingScene");
		List<View> scenes = scenes();
		assertEquals(1, scenes.size());
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) scenes.get(0).getLayoutParams();
		assertEquals(WindowManager.LayoutParams.TYPE_PHONE, params.type);
		assertEquals(helper.game.mWidth, params.width);
		ImageView img = (ImageView) scenes.get(0).findViewById(R.id.loading_scene_img);
		AnimationDrawable anim = (AnimationDrawable) img.getBackground();
		assertEquals(2, anim.getNumberOfFrames());
		// The two-frame animation is already running when the call returns.
		assertTrue(anim.isRunning());

		// 9900 ms plus 100 ms lands exactly on ten seconds, so both sides of the boundary are
		// checked.
		helper.advance(9900);
		assertEquals(1, scenes().size());
		helper.advance(100);
		assertEquals(0, scenes().size());
		// The drawable was fetched before removal, so this shows the animation is stopped, not
		// just detached.
		assertFalse(anim.isRunning());
	}

	@Test
	public void hideLoadingSceneRemovesItTwoAndAHalfSecondsLaterAndPauseAtOnce() throws Exception {
		helper.call("ShowLoadingScene");
		// A second show while one is up does not stack another window.
		helper.call("ShowLoadingScene");
		assertEquals(1, scenes().size());
		helper.call("HideLoadingScene");
		helper.advance(2400);
		assertEquals(1, scenes().size());
		helper.advance(100);
		assertEquals(0, scenes().size());

		helper.call("ShowLoadingScene");
		assertEquals(1, scenes().size());
		// Pausing removes a showing overlay without waiting for any delay.
		helper.controller.pause();
		assertEquals(0, scenes().size());
	}
}
