/*
 * Checks how the game answers the Lua calls that report on the phone. Each test starts a fresh
 * game through GameTestHelper and sets the phone's facts on Robolectric shadows: telephony, Wi-Fi,
 * connectivity, memory, storage, battery and sensors. It then calls a method by name and reads
 * back what the method wrote into a dict section or into its event result. The helpers phone,
 * network and memory take the helper because some facts go on the game's own system services, so
 * they run after GameTestHelper.start().
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lanveria.made.AppActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(AppTestRunner.class)
public class DeviceTest {
	/**
	 * The MAC set on the Wi-Fi shadow. The same text must come back both as the "mac" key and as
	 * "machineId", so the game reports this Wi-Fi MAC as its machine id.
	 */
	private static final String MAC = "02:11:22:33:44:55";
	/**
	 * The dict section that the ...ForLua methods write their answers into.
	 */
	private static final String T = "TerminalInfoTable";

	/** The phone's telephony and Wi-Fi facts: an IMEI, a China Mobile SIM that is ready, a MAC. */
	private static void phone(GameTestHelper helper) {
		Application app = RuntimeEnvironment.getApplication();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("860000000000001");
		shadowOf(tm).setSubscriberId("460001234567890");
		shadowOf(tm).setSimSerialNumber("89860000000000000001");
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress(MAC);
		// The connection info goes on both the application's and the game's WifiManager, so the
		// MAC is the same whichever context the game reads it through.
		for (Context context : new Context[] { app, helper.game }) {
			shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		}
		// The Android ID that getPhoneInfo must return as "androidid".
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
	}

	/**
	 * Makes info the only network and the active one. The shadow is cleared first so that a
	 * network set by an earlier call in the same test does not linger. A null info leaves no
	 * network at all, which getNetworkType reports as 0 and the availability events as 1.
	 */
	private static void network(GameTestHelper helper, NetworkInfo info) {
		ConnectivityManager cm = (ConnectivityManager) helper.game.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).clearAllNetworks();
		if (info != null) {
			shadowOf(cm).setNetworkInfo(info.getType(), info);
		}
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/**
	 * A network of the given type and mobile subtype that is available and connected, the state in
	 * which a phone reports it as in use.
	 */
	private static NetworkInfo connected(int type, int subType) {
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subType, true,
				NetworkInfo.State.CONNECTED);
	}

	@Test
	public void terminalInfoMethodsWriteTheirKeys() throws Exception {
		GameTestHelper helper = GameTestHelper.start();
		phone(helper);
		network(helper, connected(ConnectivityManager.TYPE_WIFI, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (String method : new String[] { "initLocalInfoForLua", "getLocalMacAddressForLua", "getNetWorkTypeForLua",
				"getSDCardStateForLua", "getInternalUpdatePathForLua", "isSimCardExistForLua",
				"isAndroidBluetoothAppExistForLua" }) {
			helper.call(method);
		}
		assertEquals(Build.MODEL, helper.get(T, "phone_model"));
		assertEquals("860000000000001", helper.get(T, "device_id"));
		assertEquals(Build.VERSION.SDK, helper.get(T, "sdk_version"));
		assertEquals("1.0", helper.get(T, "app_version_name"));
		assertEquals("1", helper.get(T, "app_version_code"));
		assertEquals(Build.MANUFACTURER, helper.get(T, "manufacturer"));
		assertEquals(Build.ID, helper.get(T, "build_id"));
		assertEquals(Build.BRAND, helper.get(T, "build_brand"));
		assertEquals(MAC, helper.get(T, "mac"));
		// Wi-Fi gives network type 1. The other tests trace 0 for no network and 2 or 3 for mobile
		// subtypes.
		assertEquals("1", helper.get(T, "network_type"));
		// A mounted card gives 1. sdCardAndSimStatesFollowThePhone covers read-only storage (2)
		// and removed storage (0).
		assertEquals(1, helper.getInt(T, "sdcard_state", -1));
		String updatePath = helper.get(T, "internal_update_path");
		// The update path is the game's private apkUpdate directory with a trailing separator. As
		// the isDirectory check shows, the call must also create that directory.
		assertEquals(helper.game.getDir("apkUpdate", Context.MODE_PRIVATE).getPath() + File.separator, updatePath);
		assertTrue(new File(updatePath).isDirectory());
		assertEquals(1, helper.getInt(T, "is_sim_exist", -1));
		int bluetoothApp = helper.getInt(T, "bluetooth_app", -1);
		// The key must be written as a 0/1 flag; the test does not fix which of the two.
		assertTrue(bluetoothApp == 0 || bluetoothApp == 1);
	}

	@Test
	public void sdCardAndSimStatesFollowThePhone() throws Exception {
		GameTestHelper helper = GameTestHelper.start();
		// The SIM state is set on the game's own TelephonyManager, and no phone() call is needed
		// for these two keys.
		TelephonyManager tm = (TelephonyManager) helper.game.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		helper.call("getSDCardStateForLua");
		helper.call("isSimCardExistForLua");
		// Read-only storage gives 2 and an absent SIM gives 0. The same sdcard_state key is then
		// rewritten once storage is removed.
		assertEquals(2, helper.getInt(T, "sdcard_state", -1));
		assertEquals(0, helper.getInt(T, "is_sim_exist", -1));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		helper.call("getSDCardStateForLua");
		assertEquals(0, helper.getInt(T, "sdcard_state", -1));
	}

	/**
	 * Sets what ActivityManager reports, with sizes given in MiB and shifted left by 20 into
	 * bytes. For example, 512 becomes 536870912 bytes, which the game reports back as "512", so
	 * its memory answers are in MiB.
	 */
	private static void memory(GameTestHelper helper, long availMiB, long thresholdMiB, boolean low) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.availMem = availMiB << 20;
		info.threshold = thresholdMiB << 20;
		info.lowMemory = low;
		shadowOf((ActivityManager) helper.game.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
	}

	@Test
	public void memoryEventAndTerminalKeys() throws Exception {
		GameTestHelper helper = GameTestHelper.start();
		memory(helper, 512, 64, false);
		helper.call("getMemory");
		JSONObject event = new JSONObject(helper.awaitEvent("getMemory", 2000));
		assertEquals("512", event.getString("availMem"));
		assertEquals("64", event.getString("threshold"));
		assertEquals("false", event.getString("lowMemory"));
		// memory() does not set total memory, so only a positive value is checked. The table must
		// then agree with this event's value.
		assertTrue(Long.parseLong(event.getString("totalMem")) > 0);

		helper.call("getTotalMemoryInfosForLua");
		assertEquals(event.getString("totalMem"), helper.get(T, "total_memory"));
		assertEquals("512", helper.get(T, "avail_memory"));
		assertEquals("false", helper.get(T, "is_low_memory"));
		assertEquals("64", helper.get(T, "memory_threshold"));

		// A second reading, now low: 40 MiB left under a 48 MiB threshold. Each getter must
		// refresh its own key, while total_memory stays as the event gave it.
		memory(helper, 40, 48, true);
		for (String method : new String[] { "getTotalMemoryForLua", "getAvailMemoryForLua", "getIsLowMemoryForLua",
				"getMemoryThresholdForLua" }) {
			helper.call(method);
		}
		assertEquals(event.getString("totalMem"), helper.get(T, "total_memory"));
		assertEquals("40", helper.get(T, "avail_memory"));
		assertEquals("true", helper.get(T, "is_low_memory"));
		assertEquals("48", helper.get(T, "memory_threshold"));
	}

	@Test
	public void identityEvents() throws Exception {
		GameTestHelper helper = GameTestHelper.start();
		phone(helper);
		// A mobile LTE network, which getPhoneInfo reports as networkType 4.
		network(helper, connected(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));

		helper.call("getPhoneInfo");
		JSONObject info = new JSONObject(helper.awaitEvent("getPhoneInfo", 2000));
		assertEquals(Build.MODEL, info.getString("phoneModel"));
		assertEquals("1.0", info.getString("version"));
		assertEquals("860000000000001", info.getString("deviceId"));
		assertEquals("860000000000001", info.getString("imei"));
		// machineId is the Wi-Fi MAC, not the device id checked just above.
		assertEquals(MAC, info.getString("machineId"));
		assertEquals("a1b2c3d4", info.getString("androidid"));
		assertEquals("460001234567890", info.getString("imsi"));
		assertEquals("89860000000000000001", info.getString("iccid"));
		assertEquals(1, info.getInt("phoneCardType"));
		assertEquals(4, info.getInt("networkType"));
		assertEquals("Android " + Build.VERSION.RELEASE, info.getString("releaseVersion"));

		helper.call("getMachineId");
		// getMachineId and sendSmsByGetNewPW answer with the same one-key JSON object.
		assertEquals("{\"machineId\":\"" + MAC + "\"}", helper.awaitEvent("getMachineId", 2000));
		helper.call("sendSmsByGetNewPW");
		assertEquals("{\"machineId\":\"" + MAC + "\"}", helper.awaitEvent("sendSmsByGetNewPW", 2000));
	}

	@Test
	public void networkAvailabilityActivityAndType() throws Exception {
		GameTestHelper helper = GameTestHelper.start();
		network(helper, connected(ConnectivityManager.TYPE_WIFI, 0));
		helper.call("GetNetworkAvailability");
		// With a network, the availability events answer 0; without one they answer 1. This is the
		// reverse of getNetworkType, where Wi-Fi is 1 and no network is 0.
		assertEquals("{\"isNetwork\":0}", helper.awaitEvent("GetNetworkAvailability", 2000));
		helper.call("GetNetworkActivity");
		assertEquals("{\"isActiveNetwork\":0}", helper.awaitEvent("GetNetworkActivity", 2000));
		helper.call("getNetworkType");
		// getNetworkType writes into its own networkType section under the key "type", not into
		// TerminalInfoTable.
		assertEquals("1", helper.get("networkType", "type"));
	}

	@Test
	public void noNetworkAnswersOneAndMobileNetworksGiveTheirGeneration() throws Exception {
		GameTestHelper helper = GameTestHelper.start();
		network(helper, null);
		helper.call("GetNetworkAvailability");
		assertEquals("{\"isNetwork\":1}", helper.awaitEvent("GetNetworkAvailability", 2000));
		helper.call("GetNetworkActivity");
		assertEquals("{\"isActiveNetwork\":1}", helper.awaitEvent("GetNetworkActivity", 2000));
		helper.call("getNetworkType");
		assertEquals("0", helper.get("networkType", "type"));

		// Mobile subtypes give these numbers: EDGE 2 and HSPA 3, and LTE gives 4 in
		// identityEvents.
		network(helper, connected(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE));
		helper.call("getNetworkType");
		assertEquals("2", helper.get("networkType", "type"));
		network(helper, connected(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA));
		helper.call("getNetworkType");
		assertEquals("3", helper.get("networkType", "type"));
	}

	@Test
	public void batteryLevelFromTheStickyBroadcast() throws Exception {
		GameTestHelper helper = GameTestHelper.start();
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		// Level 170 on a scale of 200. The game answers 170 * 100 / 200 = 85, as a string inside
		// the JSON.
		battery.putExtra(BatteryManager.EXTRA_LEVEL, 170);
		battery.putExtra(BatteryManager.EXTRA_SCALE, 200);
		// Sent sticky, so the intent is still there for the game to read when GetBatteryLevel runs
		// after it.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
		helper.call("GetBatteryLevel");
		assertEquals("{\"level\":\"85\"}", helper.awaitEvent("GetBatteryLevel", 2000));
	}

	@Test
	public void batteryLevelFailsWithoutABatteryBroadcast() throws Exception {
		GameTestHelper helper = GameTestHelper.start();
		helper.call("GetBatteryLevel");
		// CallResult is written as 1, so awaitEvent does not time out. It returns null because no
		// result string was written.
		assertNull(helper.awaitEvent("GetBatteryLevel", 2000));
		assertEquals(1, helper.getInt("GetBatteryLevel", "CallResult", -1));
	}

	@Test
	public void deviceShakeVibratesOnceAndBrightnessIsSet() throws Exception {
		GameTestHelper helper = GameTestHelper.start();
		helper.call("DeviceShake");
		Vibrator vibrator = (Vibrator) helper.game.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibration pattern {0, 500} means no delay, then 500 ms on. A repeat of -1 means the
		// pattern plays once.
		assertEquals(500, shadowOf(vibrator).getPattern()[1]);
		assertEquals(0, shadowOf(vibrator).getPattern()[0]);
		assertEquals(-1, shadowOf(vibrator).getRepeat());

		helper.call("changeBrightness", "{\"brightness\":0.5}");
		// The brightness parameter is copied into the window's screenBrightness.
		assertEquals(0.5f, helper.game.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	@Test
	public void brightnessBelowATenthOrUnreadableKeepsTheLevel() throws Exception {
		GameTestHelper helper = GameTestHelper.start();
		helper.call("changeBrightness", "{\"brightness\":0.7}");
		// 0.05 is under 0.1, so the level stays at 0.7. The level also stays for a parameter
		// without a brightness key and for one that is not JSON.
		helper.call("changeBrightness", "{\"brightness\":0.05}");
		assertEquals(0.7f, helper.game.getWindow().getAttributes().screenBrightness, 0.001f);
		helper.call("changeBrightness", "{\"level\":0.3}");
		helper.call("changeBrightness", "dark");
		assertEquals(0.7f, helper.game.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	@Test
	public void accelerometerReadingsGoToTheEngineWhileEnabled() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		final ShadowSensorManager shadow = shadowOf(sensors);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is added to the shadow before the game starts. The zero count after
		// start shows that starting alone registers no listener.
		shadow.addSensor(accelerometer);
		final GameTestHelper helper = GameTestHelper.start();
		assertEquals(0, shadow.getListeners().size());

		// enableAccelerometer and disableAccelerometer run on the GL thread, as a Lua call would
		// run them.
		helper.onGL(new Callable<Void>() {
			@Override
			public Void call() {
				AppActivity.enableAccelerometer();
				return null;
			}
		});
		assertEquals(1, shadow.getListeners().size());
		shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 0.5f, -1f, 9.8f }).setTimestamp(123).build());
		assertTrue(helper.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return "0.5,-1,9.8,123".equals(helper.engine("nativeAccelerometer"));
			}
		}, 2000));

		// Pausing unregisters the listener and resuming registers it again, but only while the
		// accelerometer is enabled. After disableAccelerometer, a pause and resume leaves no
		// listener.
		helper.controller.pause();
		assertEquals(0, shadow.getListeners().size());
		helper.controller.resume();
		assertEquals(1, shadow.getListeners().size());

		helper.onGL(new Callable<Void>() {
			@Override
			public Void call() {
				AppActivity.disableAccelerometer();
				return null;
			}
		});
		assertEquals(0, shadow.getListeners().size());
		helper.controller.pause().resume();
		assertEquals(0, shadow.getListeners().size());
	}
}
