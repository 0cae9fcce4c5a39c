/*
 * Starts the game once and prints the last arguments of a few engine natives and the
 * android_app_info keys handed to Lua, as a runnable example that checks nothing.
 */
package com.lanveria;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The start example: launches the game and prints what the engine stand-in was told and the
 * values the game hands to Lua. Run it with {@code mvn -q test -Dtest=GameStart}.
 */
@RunWith(AppTestRunner.class)
public class GameStart {
	private static final String[] APP_INFO = { "version_code", "version_name", "packages", "apk_path", "lib_path",
			"files_path", "sd_path", "lang", "country", "uuid", "device_id" };
	/**
	 * Natives whose last arguments are read back from the engine section.
	 */
	private static final String[] ENGINE = { "nativeInit", "nativeOnResume", "callLua" };

	@Test
	public void start() throws Exception {
		GameTestHelper helper = GameTestHelper.start();
		System.out.println("Game started: " + helper.game.getClass().getName());
		for (String name : ENGINE) {
			System.out.println("engine." + name + " = " + helper.engine(name));
		}
		for (String key : APP_INFO) {
			System.out.println("android_app_info." + key + " = " + helper.get("android_app_info", key));
		}
	}
}
