/*
 * Checks that starting the game shows AppStartDialog, calls nativeInit with the surface size and
 * writes the app info that Lua reads. It also checks that uuid keeps its value across a second
 * start, even though start() clears the game's statics each time.
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.lanveria.app.AppStartDialog;
import com.lanveria.made.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

@RunWith(AppTestRunner.class)
public class GameStartTest {

	@Test
	public void startShowsStartScreenAndHandsTheAppInfoToLua() throws Exception {
		GameTestHelper helper = GameTestHelper.start();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AppStartDialog);
		assertTrue(dialog.isShowing());

		// Both 1280,720 pairs match GameTestHelper's WIDTH and HEIGHT.
		assertEquals("1280,720,1280,720,0", helper.engine("nativeInit"));
		assertEquals(1, helper.getInt("android_app_info", "version_code", 0));
		assertEquals("1.0", helper.get("android_app_info", "version_name"));
		assertEquals("com.lanveria.iloveddz.uc", helper.get("android_app_info", "packages"));
		assertEquals(helper.game.getFilesDir().toString(), helper.get("android_app_info", "files_path"));
		// sys_ values are read on the GL thread, like the dict values.
		assertEquals(1, (int) helper.onGL(new Callable<Integer>() {
			@Override
			public Integer call() {
				return AppActivity.sys_get_int("clear_storage_images_when_app_install", 0);
			}
		}));

		String uuid = helper.get("android_app_info", "uuid");
		assertNotNull(uuid);
		GameTestHelper again = GameTestHelper.start();
		// The second start resets the statics, so the matching uuid must come from somewhere other
		// than those fields.
		assertEquals(uuid, again.get("android_app_info", "uuid"));
	}
}
