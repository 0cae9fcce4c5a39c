/*
 * Drives the game's Bluetooth calls from Lua, the bb* functions served by BluetoothManager, plus
 * shareApkByBluetooth, with the adapter, peers and sockets supplied by Robolectric's shadows.
 * setUp configures the adapter and two peers before starting the game. It then releases any
 * manager left from an earlier game and clears the result tables, so every value read comes from
 * this test; tearDown releases again. Answers come back either as events awaited with
 * helper.awaitEvent or as JSON strings in a Lua table, polled by awaitResult and awaitState.
 * Messages pass through the socket shadows: the output sink holds what the game wrote, and the
 * input feeder carries what a peer sends.
 */
package com.lanveria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.lanveria.entity.battle.bluetooth.BluetoothManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.Callable;

/** Bluetooth battle and APK sharing, with the adapter, the peers and the share app in Robolectric's shadows. */
@RunWith(AppTestRunner.class)
public class BluetoothTest {
	/**
	 * Event whose result field reports connection states, each with the peer's name and address.
	 */
	private static final String STATE = "bbOnConnectionStateChanged";
	/**
	 * Used both in the game's calls and by the test, to reach the socket for the same device and
	 * service.
	 */
	private static final String UUID_STRING = "0c1e7a3e-5d0b-4c7e-9a59-3f0f0a4b2d11";
	/**
	 * Frame markers: every message the game writes is HEAD, then the message bytes, then END,
	 * which readFrame checks byte for byte.
	 */
	private static final byte[] HEAD = { -62, -104, -62, -103 };
	private static final byte[] END = { -62, -102, -62, -101 };

	private GameTestHelper helper;
	private BluetoothAdapter adapter;
	private BluetoothDevice one;
	private BluetoothDevice two;

	@Before
	public void setUp() throws Exception {
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setAddress("00:11:22:33:44:55");
		adapter.setName("My Phone");
		one = device("AA:BB:CC:DD:EE:01", "Peer One");
		two = device("AA:BB:CC:DD:EE:02", "Peer Two");
		helper = GameTestHelper.start();
		helper.call("bbRelease"); // a manager left by an earlier game
		// Clearing these tables stops a leftover value from satisfying a wait or an assertNull.
		for (String event : new String[] { STATE, "bbOnReadBytes", "bbOnBluetoothStateChanged", "bbOnFoundDevice",
				"bbOnFoundDeviceFinished", "bbGetBoundedDevices" }) {
			helper.clear(event);
		}
	}

	@After
	public void tearDown() throws Exception {
		helper.call("bbRelease");
	}

	@Test
	public void queriesAnswerAtOnce() throws Exception {
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Collections.singleton(one)));
		helper.call("bbIsHardWareSupportBluetooth");
		// Flag 1 means yes; these queries answer without waiting on any broadcast.
		assertEquals("{\"flag\":1}", helper.awaitEvent("bbIsHardWareSupportBluetooth", 1000));
		helper.call("bbIsBluetoothEnable");
		assertEquals("{\"flag\":1}", helper.awaitEvent("bbIsBluetoothEnable", 1000));
		helper.call("bbGetAddress");
		assertEquals("{\"address\":\"00:11:22:33:44:55\"}", helper.awaitEvent("bbGetAddress", 1000));
		// bbGetName must return the name that bbSetName has just given the adapter.
		helper.call("bbSetName", "{\"name\":\"Table 7\"}");
		helper.call("bbGetName");
		assertEquals("{\"name\":\"Table 7\"}", helper.awaitEvent("bbGetName", 1000));
		helper.call("bbGetBoundedDevices");
		// The bonded list is a JSON array. Stripping its brackets lets the single entry be parsed
		// as an object, which works only while exactly one device is bonded.
		JSONObject bonded = new JSONObject(helper.awaitEvent("bbGetBoundedDevices", 1000).replaceAll("^\\[|\\]$", ""));
		assertEquals("Peer One", bonded.getString("deviceName"));
		assertEquals("AA:BB:CC:DD:EE:01", bonded.getString("deviceAddress"));
	}

	@Test
	public void adapterRequestsAndItsBroadcasts() throws Exception {
		shadowOf(adapter).setEnabled(false);
		// With Bluetooth off, the game asks the system to enable it through an activity.
		helper.call("bbRequestEnableBluetooth");
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(helper.game).getNextStartedActivity().getAction());
		// The game maps adapter states to its own codes: TURNING_ON 2, ON 1, TURNING_OFF 4, OFF 3.
		stateBroadcast(BluetoothAdapter.STATE_TURNING_ON);
		awaitResult("bbOnBluetoothStateChanged", "{\"state\":2}");
		shadowOf(adapter).setEnabled(true);
		stateBroadcast(BluetoothAdapter.STATE_ON);
		awaitResult("bbOnBluetoothStateChanged", "{\"state\":1}");

		helper.call("bbRequestDiscoverable");
		Intent discoverable = shadowOf(helper.game).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
		// Discoverability is requested for 300 seconds.
		assertEquals(300, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));

		helper.call("bbShutdownBluetooth");
		// Shutting down disables the adapter directly, with no activity.
		assertFalse(adapter.isEnabled());
		stateBroadcast(BluetoothAdapter.STATE_TURNING_OFF);
		awaitResult("bbOnBluetoothStateChanged", "{\"state\":4}");
		stateBroadcast(BluetoothAdapter.STATE_OFF);
		awaitResult("bbOnBluetoothStateChanged", "{\"state\":3}");
	}

	@Test
	public void discoveryFindsAPeerThatTheGameJoinsAndTalksTo() throws Exception {
		// Found devices are reported only while the game's own discovery runs.
		helper.call("bbstartBluetoothDiscovery");
		assertTrue(adapter.isDiscovering());
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, two));
		JSONObject found = new JSONObject(helper.awaitEvent("bbOnFoundDevice", 2000));
		assertEquals("Peer Two", found.getString("deviceName"));
		assertEquals("AA:BB:CC:DD:EE:02", found.getString("deviceAddress"));
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		assertEquals("{\"flag\":1}", helper.awaitEvent("bbOnFoundDeviceFinished", 2000));

		// The found peer is not bonded; the game connects to it as a client.
		helper.call("bbstartConnecting", "{\"deviceAddress\":\"AA:BB:CC:DD:EE:02\",\"UUIDString\":\"" + UUID_STRING + "\"}");
		// State 1 means connected, and connecting also cancels discovery.
		awaitState(1, two);
		assertFalse(adapter.isDiscovering());
		// The test expects this to hand back the socket the game connected with, since it reads
		// the game's output from it.
		BluetoothSocket socket = two.createRfcommSocketToServiceRecord(UUID.fromString(UUID_STRING));

		write(two, "叫地主");
		// The message goes to the peer as one frame, which is read and checked here.
		byte[] sent = readFrame(shadowOf(socket).getOutputStreamSink(), "叫地主");
		// The peer answers with the same frame, in two pieces.
		OutputStream toGame = shadowOf(socket).getInputStreamFeeder();
		// Split after six bytes, the first piece holds HEAD and only part of the message. The game
		// must keep the bytes until END arrives before reporting the read.
		toGame.write(sent, 0, 6);
		toGame.flush();
		toGame.write(sent, 6, sent.length - 6);
		toGame.flush();
		assertRead(two, "叫地主");

		// The peer leaves.
		toGame.close();
		// Closing the feeder ends the game's read, which reports state 3 for that peer.
		awaitState(3, two);
	}

	@Test
	public void listeningServesSeveralPeers() throws Exception {
		helper.call("bbStartListening", "{\"serviceName\":\"ddz\",\"UUIDString\":\"" + UUID_STRING + "\"}");
		// State 4 here means the server socket is listening.
		awaitResult(STATE, "{\"state\":4}");
		// The accept thread and its server socket are reached by reflection so that peers can be
		// connected to it.
		Object acceptThread = ReflectionHelpers.getField(BluetoothManager.getInstance(), "mAcceptThread");
		BluetoothServerSocket server = ReflectionHelpers.getField(acceptThread, "mServerSocket");
		// deviceConnected plays an incoming connection, and each peer gets its own connected
		// report.
		BluetoothSocket fromOne = shadowOf(server).deviceConnected(one);
		awaitState(1, one);
		BluetoothSocket fromTwo = shadowOf(server).deviceConnected(two);
		awaitState(1, two);

		// A message goes to the peer it is addressed to only.
		write(two, "出牌 3 3 3");
		byte[] sent = readFrame(shadowOf(fromTwo).getOutputStreamSink(), "出牌 3 3 3");
		// Nothing may reach peer one when the write is addressed to peer two.
		assertEquals(0, shadowOf(fromOne).getOutputStreamSink().available());
		shadowOf(fromTwo).getInputStreamFeeder().write(sent);
		assertRead(two, "出牌 3 3 3");

		// Lua drops peer two: writes to it go nowhere, peer one stays.
		helper.call("bbStopConnection", "{\"deviceAddress\":\"AA:BB:CC:DD:EE:02\"}");
		write(two, "过");
		// After bbStopConnection, the write to peer two is dropped while peer one still gets its
		// frame.
		assertEquals(0, shadowOf(fromTwo).getOutputStreamSink().available());
		write(one, "过");
		readFrame(shadowOf(fromOne).getOutputStreamSink(), "过");
		helper.call("bbStopListening");
		// Stopping listening drops the accept thread.
		assertNull(ReflectionHelpers.getField(BluetoothManager.getInstance(), "mAcceptThread"));

		// As on the phone, the closed server socket and the peers' leaving end the game's threads.
		((Thread) acceptThread).interrupt();
		// Closing both feeders ends the read threads; the join then waits up to two seconds for
		// the accept thread to finish.
		shadowOf(fromOne).getInputStreamFeeder().close();
		shadowOf(fromTwo).getInputStreamFeeder().close();
		((Thread) acceptThread).join(2000);
	}

	/** The phone's refusal to listen while Bluetooth is off, which Robolectric's adapter lacks. */
	@Implements(BluetoothAdapter.class)
	public static class ListenRefusedWhileOff extends ShadowBluetoothAdapter {
		@Implementation
		@Override
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
			// Only while the adapter is enabled does listening go on to Robolectric's own
			// implementation.
			if (!isEnabled()) {
				throw new IOException("Bluetooth is off");
			}
			return super.listenUsingRfcommWithServiceRecord(name, uuid);
		}
	}

	@Test
	@Config(shadows = ListenRefusedWhileOff.class)
	public void listeningWhileBluetoothIsOffFails() throws Exception {
		shadowOf(adapter).setEnabled(false);
		helper.call("bbStartListening", "{\"serviceName\":\"ddz\",\"UUIDString\":\"" + UUID_STRING + "\"}");
		// State 5 reports that listening failed.
		awaitResult(STATE, "{\"state\":5}");
	}

	@Test
	public void rulesAndBadParameters() throws Exception {
		// No bonded devices: no answer. A name or UUID missing: nothing changes, nothing starts.
		helper.call("bbGetBoundedDevices");
		// awaitEvent returns null when nothing arrives within 200 ms.
		assertNull(helper.awaitEvent("bbGetBoundedDevices", 200));
		helper.call("bbSetName", "{}");
		assertEquals("My Phone", adapter.getName());
		// With no UUID given, listening does not start.
		helper.call("bbStartListening", "{\"serviceName\":\"ddz\"}");
		// An address neither found nor bonded is ignored.
		helper.call("bbstartConnecting", "{\"deviceAddress\":\"AA:BB:CC:DD:EE:09\",\"UUIDString\":\"" + UUID_STRING + "\"}");
		// A device found by a discovery the game did not start is not reported.
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, two));
		assertNull(helper.awaitEvent("bbOnFoundDevice", 200));
		// None of the calls above produced a connection-state report.
		assertNull(helper.awaitEvent(STATE, 200));

		// A bonded peer that refuses: the connection fails.
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Collections.singleton(one)));
		BluetoothSocket refused = one.createRfcommSocketToServiceRecord(UUID.fromString(UUID_STRING));
		// The test relies on the game getting this same socket, whose connect throws, so the
		// connection fails with state 2.
		shadowOf(refused).setConnectException(new IOException("refused"));
		refused.close();
		helper.call("bbstartConnecting", "{\"deviceAddress\":\"AA:BB:CC:DD:EE:01\",\"UUIDString\":\"" + UUID_STRING + "\"}");
		awaitState(2, one);

		// After release the adapter's broadcasts no longer reach Lua.
		helper.call("bbRelease");
		// Once released, the game no longer reports adapter state changes.
		stateBroadcast(BluetoothAdapter.STATE_OFF);
		assertNull(helper.awaitEvent("bbOnBluetoothStateChanged", 200));

		// A phone without Bluetooth.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		helper.call("bbIsHardWareSupportBluetooth");
		assertEquals("{\"flag\":0}", helper.awaitEvent("bbIsHardWareSupportBluetooth", 1000));
	}

	@Test
	public void shareApkGoesToTheBluetoothApp() throws Exception {
		// A third-party Bluetooth sender and the system's; the system's ("android") comes first.
		shareApp(new ComponentName("com.example.btsend", "com.example.btsend.bluetooth.SendActivity"));
		ComponentName system = shareApp(new ComponentName("com.android.bluetooth",
				"com.android.bluetooth.opp.BluetoothOppLauncherActivity"));
		helper.call("shareApkByBluetooth");
		Intent share = shadowOf(helper.game).getNextStartedActivity();
		// The system's Bluetooth sender is chosen even though the other one was registered first,
		// and the stream extra is a file URI of the installed APK.
		assertEquals(system, share.getComponent());
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(apkUri(), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void shareApkWithoutABluetoothAppGoesToTheShareChooser() throws Exception {
		shareApp(new ComponentName("com.example.mail", "com.example.mail.ComposeActivity"));
		helper.call("shareApkByBluetooth");
		Intent share = shadowOf(helper.game).getNextStartedActivity();
		assertNull(share.getComponent());
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("*/*", share.getType());
		assertEquals(apkUri(), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	private static BluetoothDevice device(String address, String name) {
		// A shadow device with the given address and name, the two fields every report carries.
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		return device;
	}

	private ComponentName shareApp(ComponentName component) throws Exception {
		// A filter matching a plain ACTION_SEND of any type in the default category, so
		// package-manager queries for a send intent find this activity.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("*/*");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
		return component;
	}

	private Uri apkUri() {
		// The APK's path on the device as a file URI, the value both share tests expect in
		// EXTRA_STREAM.
		return Uri.fromFile(new File(RuntimeEnvironment.getApplication().getPackageResourcePath()));
	}

	private void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Idling runs the registered receivers before the caller asserts.
		helper.idle();
	}

	private void stateBroadcast(int state) {
		broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
	}

	private void write(BluetoothDevice to, String data) throws Exception {
		// bbWriteBytes takes its peer address and data from bb_table, so both are set before the
		// call.
		helper.set("bb_table", "bb_key_deviceAddress", to.getAddress());
		helper.set("bb_table", "bb_key_writeData", data);
		helper.call("bbWriteBytes");
	}

	/** What the game wrote to the peer: the framed message. */
	private static byte[] readFrame(InputStream fromGame, String data) throws Exception {
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write(HEAD);
		expected.write(data.getBytes());
		expected.write(END);
		// Reads every byte already available in one go, so the whole frame must have been written
		// before this call.
		byte[] frame = new byte[fromGame.available()];
		fromGame.read(frame);
		assertArrayEquals(expected.toByteArray(), frame);
		return frame;
	}

	private void assertRead(BluetoothDevice from, String data) throws Exception {
		// Each read report names the peer and carries the decoded message.
		JSONObject read = new JSONObject(helper.awaitEvent("bbOnReadBytes", 2000));
		assertEquals(from.getName(), read.getString("deviceName"));
		assertEquals(from.getAddress(), read.getString("deviceAddress"));
		assertEquals(data, read.getString("data"));
	}

	private void awaitResult(final String event, final String expected) throws Exception {
		// The outcome of the wait is not checked; on a timeout, the assertEquals after it reports
		// the expected and actual values.
		helper.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return expected.equals(helper.get(event, event + "_result"));
			}
		}, 2000);
		assertEquals(expected, helper.get(event, event + "_result"));
	}

	private void awaitState(final int state, final BluetoothDevice device) throws Exception {
		// Reports from different peers overwrite the same result field, so the wait matches both
		// the state and the peer's address.
		helper.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				String json = helper.get(STATE, STATE + "_result");
				return json != null && new JSONObject(json).getInt("state") == state
						&& device.getAddress().equals(new JSONObject(json).optString("deviceAddress"));
			}
		}, 2000);
		JSONObject o = new JSONObject(helper.get(STATE, STATE + "_result"));
		assertEquals(state, o.getInt("state"));
		assertEquals(device.getName(), o.getString("deviceName"));
		assertEquals(device.getAddress(), o.getString("deviceAddress"));
	}
}
