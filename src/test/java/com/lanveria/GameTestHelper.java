/*
 * Launches the game activity under Robolectric and acts out the GPU and the Lua scripts. It
 * replays the renderer's surface callbacks with StandInGL10, and it writes dict entries and then
 * calls LuaEvent.OnLuaCall(). All dict access goes through onGL, which queues the work on the GL
 * view's thread and blocks until it has run. Calls then idle the main looper so that work posted
 * there runs too. Answers are read back by polling: awaitEvent waits for the event's CallResult
 * and returns its _result string.
 */
package com.lanveria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.lanveria.app.sys.NetStateChangeBroadcastReceiver;
import com.lanveria.app.sys.SystemInfo;
import com.lanveria.bluetooth.BluetoothHelper;
import com.lanveria.engineddz.Game;
import com.lanveria.made.AppActivity;
import com.lanveria.made.AppMediaPlayer;
import com.lanveria.made.LuaEvent;
import com.lanveria.standin.StandInGL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Starts the game as the phone would and plays the parts that these machines lack: the GPU (the
 * renderer's surface callbacks, with the GL10 stand-in) and the Lua scripts (dict values and
 * LuaEvent.OnLuaCall() on the GL thread).
 */
public class GameTestHelper {
	/**
	 * The surface size used by start(); GameStartTest expects it in nativeInit.
	 */
	public static final int WIDTH = 1280;
	public static final int HEIGHT = 720;

	/**
	 * Drives the activity's lifecycle, for example the pause and resume in the accelerometer test.
	 */
	public final ActivityController<Game> controller;
	public final Game game;

	private GameTestHelper(ActivityController<Game> controller) {
		this.controller = controller;
		this.game = controller.get();
	}

	/** Grants the manifest's permissions, launches Game and plays the first surface. */
	public static GameTestHelper start() throws Exception {
		// Statics are cleared before the activity is built, so the new Game never sees a previous
		// test's values.
		newProcess();
		// Every permission the manifest requests is granted before setup, so the game's permission
		// checks pass at launch.
		grantManifestPermissions();
		GameTestHelper helper = new GameTestHelper(Robolectric.buildActivity(Game.class).setup());
		// setup() gives no GL surface; this plays one so the renderer's start-up runs.
		helper.surface(StandInGL10.RENDERER, WIDTH, HEIGHT);
		return helper;
	}

	/**
	 * Each test is a new process on the phone, but the JVM keeps the game's statics: forget what
	 * the last test's process left in them.
	 */
	private static void newProcess() {
		ReflectionHelpers.setStaticField(NetStateChangeBroadcastReceiver.class, "receiver", null);
		ReflectionHelpers.setStaticField(SystemInfo.class, "internalUpdatePath", null);
		ReflectionHelpers.setStaticField(AppMediaPlayer.class, "audioMediaPlayer", null);
		ReflectionHelpers.setStaticField(BluetoothHelper.class, "cacheInfos", null);
		// false here means the accelerometer starts disabled, so the first resume registers no
		// sensor listener.
		ReflectionHelpers.setStaticField(AppActivity.class, "mAccelerometerEnabled", false);
	}

	public static void grantManifestPermissions() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
	}

	/** The GPU's part: a new surface of the given size from a renderer of the given name. */
	public void surface(final String renderer, final int width, final int height) throws Exception {
		onGL(new Callable<Void>() {
			@Override
			public Void call() {
				// onSurfaceCreated runs before onSurfaceChanged, the order a GLSurfaceView calls
				// them in. Each call gets its own StandInGL10.
				game.mGLView.getRenderer().onSurfaceCreated(StandInGL10.create(renderer), null);
				game.mGLView.getRenderer().onSurfaceChanged(StandInGL10.create(renderer), width, height);
				return null;
			}
		});
		// Idling lets whatever the renderer posted to the main thread run before the caller goes
		// on.
		idle();
	}

	/** Runs the code on the GL thread (as the engine runs Lua) and waits for its answer. */
	public <T> T onGL(final Callable<T> code) throws Exception {
		final AtomicReference<T> result = new AtomicReference<T>();
		final AtomicReference<Exception> error = new AtomicReference<Exception>();
		final CountDownLatch done = new CountDownLatch(1);
		// queueEvent hands the code to the GL view's thread. The latch is released in finally, so
		// the wait also ends when the code throws.
		game.mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				try {
					result.set(code.call());
				} catch (Exception e) {
					error.set(e);
				} finally {
					done.countDown();
				}
			}
		});
		// If ten seconds pass without the latch, the GL thread never ran the event.
		if (!done.await(10, TimeUnit.SECONDS)) {
			throw new IllegalStateException("the GL thread did not run the code");
		}
		if (error.get() != null) {
			// An exception from the code is thrown again on the test thread.
			throw error.get();
		}
		return result.get();
	}

	/** Lua's part of a call: clears the method's section, writes its JSON parameter (when given) and calls it. */
	public void call(final String method, final String paramJson) throws Exception {
		onGL(new Callable<Void>() {
			@Override
			public Void call() {
				// The section is deleted first, so a CallResult or _result left by an earlier call
				// cannot satisfy awaitEvent.
				AppActivity.dict_delete(method);
				if (paramJson != null) {
					// The parameter goes under <method>_parm, for example changeBrightness_parm.
					AppActivity.dict_set_string(method, method + "_parm", paramJson);
				}
				AppActivity.dict_set_string("LuaCallEvent", "LuaCallEvent", method);
				LuaEvent.OnLuaCall();
				return null;
			}
		});
		idle();
	}

	public void call(String method) throws Exception {
		call(method, null);
	}

	public void set(final String section, final String key, final String value) throws Exception {
		onGL(new Callable<Void>() {
			@Override
			public Void call() {
				AppActivity.dict_set_string(section, key, value);
				return null;
			}
		});
	}

	public void setInt(final String section, final String key, final int value) throws Exception {
		onGL(new Callable<Void>() {
			@Override
			public Void call() {
				AppActivity.dict_set_int(section, key, value);
				return null;
			}
		});
	}

	public void clear(final String section) throws Exception {
		onGL(new Callable<Void>() {
			@Override
			public Void call() {
				AppActivity.dict_delete(section);
				return null;
			}
		});
	}

	public String get(final String section, final String key) throws Exception {
		return onGL(new Callable<String>() {
			@Override
			public String call() {
				return AppActivity.dict_get_string(section, key);
			}
		});
	}

	public int getInt(final String section, final String key, final int def) throws Exception {
		return onGL(new Callable<Integer>() {
			@Override
			public Integer call() {
				return AppActivity.dict_get_int(section, key, def);
			}
		});
	}

	/** What the engine stand-in was last told through the named native, or null. */
	public String engine(String nativeName) throws Exception {
		return get("engine", nativeName);
	}

	public int engineCount(String nativeName) throws Exception {
		// Counts are kept under <native>_count, and the answer is 0 when the native was never
		// called.
		return getInt("engine", nativeName + "_count", 0);
	}

	/** The result of event E ({@code E/E_result}) once {@code E/CallResult} is there, or null after the timeout. */
	public String awaitEvent(final String event, long timeoutMillis) throws Exception {
		boolean answered = waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// -1 stands for "not there", so any written CallResult, 0 or 1, counts as
				// answered. After a timeout null is returned, the same value as an answer with no
				// result string.
				return getInt(event, "CallResult", -1) != -1;
			}
		}, timeoutMillis);
		return answered ? get(event, event + "_result") : null;
	}

	/** Idles the main looper until the condition holds or the time is up. */
	public boolean waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		// Idles and checks before looking at the clock, so the condition is tried at least once
		// even with a timeout of 0. It then polls every 10 ms.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			idle();
			if (condition.call()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(10);
		}
	}

	public void idle() {
		// Runs everything already due on the main looper without moving its clock; advance() is
		// the method that moves the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper's clock run on by the given time, running what falls due. */
	public void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
