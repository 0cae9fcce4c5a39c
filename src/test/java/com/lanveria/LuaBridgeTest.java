/*
 * Exercises the bridge between the activity and the Lua engine through GameTestHelper. The helper
 * runs code on the GL thread, advances the clock and reads back the engine's calls by name, as
 * last arguments and as counts. Most tests follow one pattern: set dictionary values, trigger a
 * call, lifecycle step or Android event, then wait for the engine or Lua side to show the effect,
 * since much of the work lands asynchronously on the GL thread. Two tests rely on shared statics,
 * AppRenderer's animation interval and the frame pacing set by setFPS.
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lanveria.made.AppActivity;
import com.lanveria.made.AppRenderer;
import com.lanveria.made.LuaEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import java.util.concurrent.Callable;

@RunWith(AppTestRunner.class)
public class LuaBridgeTest {

	@Test
	public void luaCallRunsTheNamedMethodAndSkipsUnknownOrEmptyNames() throws Exception {
		GameTestHelper helper = GameTestHelper.start();
		// Clearing first means a non-null type afterwards can only come from this call.
		helper.clear("networkType");
		helper.call("getNetworkType");
		assertNotNull(helper.get("networkType", "type"));

		// Unknown or empty names must not reach Lua at all, so the callLua count must stay where
		// it was.
		int calls = helper.engineCount("callLua");
		helper.call("noSuchMethod");
		helper.call("");
		assertEquals(calls, helper.engineCount("callLua"));
	}

	@Test
	public void checkedWrappersGiveTheirFallbacksOffTheGLThread() throws Exception {
		GameTestHelper helper = GameTestHelper.start();
		helper.set("offThread", "key", "7");
		// Called from the test thread instead of through onGL, every wrapper returns its fallback:
		// -1 for calls and writes, the given default for numbers, null for strings. The last check
		// shows the refused write left "7" in place.
		assertEquals(-1, AppActivity.call_lua("event_call"));
		assertEquals(5, AppActivity.dict_get_int("offThread", "key", 5));
		assertNull(AppActivity.dict_get_string("offThread", "key"));
		assertEquals(-1, AppActivity.dict_set_string("offThread", "key", "8"));
		assertEquals(2.5, AppActivity.sys_get_double("anything", 2.5), 0);
		assertEquals("7", helper.get("offThread", "key"));
	}

	@Test
	public void systemTimerFiresOnceInItsRangeAndStops() throws Exception {
		GameTestHelper helper = GameTestHelper.start();
		helper.clear("SystemTimer");
		// 1502 is also the scan command's code: the timer only reaches Lua
		helper.setInt("SystemTimer", "Id", 1502);
		helper.setInt("SystemTimer", "Time", 200);
		helper.call("StartSystemTimer");
		// Resetting Id to 0 after starting means 1502 can reappear only when the timer fires and
		// writes its id back.
		helper.setInt("SystemTimer", "Id", 0);
		// At 100 ms the 200 ms timer is not yet due; by 250 ms it is, and delivery is
		// asynchronous, hence waitFor.
		helper.advance(100);
		assertEquals(0, helper.getInt("SystemTimer", "Id", 0));
		helper.advance(150);
		assertTrue(helper.waitFor(() -> helper.getInt("SystemTimer", "Id", 0) == 1502, 2000));
		assertEquals("event_system_timer", helper.engine("callLua"));
		assertNull(shadowOf(helper.game).getNextStartedActivity());

		// stopped before it is due
		helper.setInt("SystemTimer", "Id", 1002);
		helper.call("StartSystemTimer");
		helper.call("StopSystemTimer");
		helper.setInt("SystemTimer", "Id", 0);
		helper.advance(300);
		assertEquals(0, helper.getInt("SystemTimer", "Id", 0));

		// out of range
		helper.setInt("SystemTimer", "Id", 2000);
		helper.call("StartSystemTimer");
		helper.setInt("SystemTimer", "Id", 0);
		helper.advance(300);
		assertEquals(0, helper.getInt("SystemTimer", "Id", 0));
	}

	@Test
	public void surfaceSetsUpTheEngineAndFramesSkipThreeBeforeRendering() throws Exception {
		GameTestHelper helper = GameTestHelper.start();
		// Paths written through the GL-thread setters are read back by a second game started
		// afterwards, each with a trailing slash added.
		helper.onGL(() -> AppActivity.sys_set_string("storage_images", "/data/images"));
		helper.onGL(() -> AppActivity.sys_set_string("storage_audio", "/data/audio"));
		GameTestHelper again = GameTestHelper.start();
		assertEquals("/data/images/", again.game.getImagePath());
		assertEquals("/data/audio/", again.game.getAudioPath());

		int inits = again.engineCount("nativeInit");
		again.onGL(() -> {
			// A surface change at 800×600 calls nativeInit once more with the size twice and a
			// trailing 0, then sends changeSurface to Lua.
			again.game.mGLView.getRenderer().onSurfaceChanged(null, 800, 600);
			return null;
		});
		assertEquals(inits + 1, again.engineCount("nativeInit"));
		assertEquals("800,600,800,600,0", again.engine("nativeInit"));
		assertEquals("changeSurface", again.engine("callLua"));

		final AppRenderer renderer = again.game.mGLView.getRenderer();
		int renders = again.engineCount("nativeRender");
		// The first three frames after the surface change render nothing; the fourth is the first
		// to reach nativeRender.
		for (int i = 0; i < 3; i++) {
			again.onGL(() -> {
				renderer.onDrawFrame(null);
				return null;
			});
		}
		assertEquals(renders, again.engineCount("nativeRender"));
		again.onGL(() -> {
			renderer.onDrawFrame(null);
			return null;
		});
		assertEquals(renders + 1, again.engineCount("nativeRender"));
	}

	@Test
	public void setFPSPacesTheFramesAndTheIntervalIsKept() throws Exception {
		final GameTestHelper helper = GameTestHelper.start();
		final AppRenderer renderer = helper.game.mGLView.getRenderer();
		helper.setInt("SETFPS", "fps", 20);
		// At 20 fps a frame lasts 50 ms. The 40 warm-up frames come first, then five timed frames
		// would take 250 ms; the check only requires 200.
		long took = helper.onGL(new Callable<Long>() {
			@Override
			public Long call() {
				LuaEvent.setFPS();
				for (int i = 0; i < 40; i++) {
					renderer.onDrawFrame(null);
				}
				long begin = SystemClock.uptimeMillis();
				for (int i = 0; i < 5; i++) {
					renderer.onDrawFrame(null);
				}
				return SystemClock.uptimeMillis() - begin;
			}
		});
		assertTrue("5 frames at 20 fps took " + took + " ms", took >= 200);
		helper.onGL(() -> {
			AppActivity.dict_delete("SETFPS");
			LuaEvent.setFPS();
			return null;
		});

		// The interval is given in seconds and kept in nanoseconds: 0.5 s becomes 500,000,000.
		AppActivity.setAnimationInterval(0.5);
		assertEquals(500000000L, AppRenderer.animationInterval);
	}

	@Test
	public void softwareRendererShowsNotSupportedAndOkEndsTheProcess() throws Exception {
		GameTestHelper helper = GameTestHelper.start();
		// The renderer name given to the surface is a software one, which brings up the
		// not-supported dialog instead of starting the engine.
		helper.surface("PixelFlinger 1.4", 800, 480);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("device not support!", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Pressing OK kills the process and finishes the activity; idle lets the posted work run
		// before the checks.
		helper.idle();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertTrue(helper.game.isFinishing());
	}

	@Test
	public void lifecycleFocusAndConnectivityReachTheEngineAndLua() throws Exception {
		GameTestHelper helper = GameTestHelper.start();
		int pauses = helper.engineCount("nativeOnPause");
		int resumes = helper.engineCount("nativeOnResume");
		helper.controller.pause();
		helper.controller.resume();
		// The resume reaches the engine asynchronously, so the test waits for it before checking
		// that exactly one pause went through.
		assertTrue(helper.waitFor(() -> helper.engineCount("nativeOnResume") == resumes + 1, 2000));
		assertEquals(pauses + 1, helper.engineCount("nativeOnPause"));

		helper.clear("onWindowFocusChanged");
		helper.game.onWindowFocusChanged(true);
		// Gaining focus reaches Lua as an event whose JSON maps the event name to itself.
		assertEquals("{\"onWindowFocusChanged\":\"onWindowFocusChanged\"}",
				helper.awaitEvent("onWindowFocusChanged", 2000));

		ConnectivityManager cm = (ConnectivityManager) helper.game.getSystemService(Context.CONNECTIVITY_SERVICE);
		// This is a connected Wi-Fi network with subtype 0 and extra info "home". The broadcast
		// must report networkType 1, the platform's TYPE_WIFI, and copy the extra info and subtype
		// name into network_info.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(wifi).setExtraInfo("home");
		shadowOf(cm).setActiveNetworkInfo(wifi);
		helper.clear("connectivityChanged");
		helper.clear("network_info");
		Intent broadcast = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		broadcast.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi);
		helper.game.sendBroadcast(broadcast);
		assertEquals("{\"networkType\":1}", helper.awaitEvent("connectivityChanged", 2000));
		assertEquals("home", helper.get("network_info", "extra_info"));
		assertEquals("0", helper.get("network_info", "type_sub_name"));
	}

	@Test
	public void touchesAndKeysReachTheEngine() throws Exception {
		GameTestHelper helper = GameTestHelper.start();
		long now = SystemClock.uptimeMillis();
		helper.game.mGLView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
		helper.game.mGLView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 15, 25, 0));
		helper.game.mGLView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 16, 26, 0));
		helper.game.mGLView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 1, 2, 0));
		helper.game.mGLView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Waiting on an empty GL-thread task before reading the engine log means the input queued
		// ahead of it has been handled.
		helper.onGL(() -> null);
		// Each touch is passed on as pointer id 0 followed by its x and y.
		assertEquals("0,10,20", helper.engine("nativeTouchesBegin"));
		assertEquals("0,15,25", helper.engine("nativeTouchesMove"));
		assertEquals("0,16,26", helper.engine("nativeTouchesEnd"));
		assertEquals("0,1,2", helper.engine("nativeTouchesCancel"));
		assertEquals(String.valueOf(KeyEvent.KEYCODE_BACK), helper.engine("nativeKeyDown"));
		helper.game.mGLView.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		helper.onGL(() -> null);
		assertEquals(String.valueOf(KeyEvent.KEYCODE_MENU), helper.engine("nativeKeyDown"));
	}

	@Test
	public void pauseArmsTheTwelveHourExitResumeCancelsItAndTheAlarmEndsTheGame() throws Exception {
		GameTestHelper helper = GameTestHelper.start();
		AlarmManager alarms = (AlarmManager) helper.game.getSystemService(Context.ALARM_SERVICE);
		helper.controller.pause();
		helper.idle();
		// The due time is compared with the wall clock taken after scheduling, so any value above
		// 11 hours up to 12 hours is accepted.
		long due = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
		assertTrue(due > 11 * 3600 * 1000L && due <= 12 * 3600 * 1000L);
		helper.controller.resume();
		helper.idle();
		assertNull(shadowOf(alarms).getNextScheduledAlarm());

		helper.controller.pause();
		helper.idle();
		// Sending the alarm's PendingIntent by hand stands in for the alarm going off. It ends the
		// process, finishes the activity and leaves no alarm scheduled.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		helper.idle();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertTrue(helper.game.isFinishing());
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
	}
}
