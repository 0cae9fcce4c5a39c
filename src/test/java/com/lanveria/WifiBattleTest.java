/*
 * Drives the game's Wi-Fi battle bridge from the Lua side: each test calls a "wb" function through
 * GameTestHelper, then waits for the JSON event the bridge raises and compares it. A second
 * WifiBattleManager, built by reflection on the same game, plays the remote player over loopback.
 * Its calls to Lua go through the same engine as the game's, so engine call counts and the STATE
 * event cover both ends. Connectivity and the DHCP lease are faked through Robolectric shadows.
 * setUp and tearDown release managers and clear events, so a socket or event left by one test
 * cannot satisfy another.
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.lanveria.entity.battle.wifi.WifiBattleManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

/** Wi-Fi battle: two managers' sockets on 127.0.0.1, the game's (played by Lua) and a peer's. */
@RunWith(AppTestRunner.class)
public class WifiBattleTest {
	/**
	 * Event names. The latest state JSON is also read under the key STATE + "_result". The tests
	 * expect these state codes: 1 connected, 2 connect failed, 3 connection lost, 4 listening
	 * started, 5 listener failed.
	 */
	private static final String STATE = "wbOnConnectionStateChanged";
	private static final String READ = "wbOnReadBytes";
	/**
	 * Least significant byte first: 0x7f (127), 0x00, 0x00, 0x01 gives 127.0.0.1.
	 */
	private static final int LOOPBACK = 0x0100007f; // 127.0.0.1 as Android's little-endian int

	private GameTestHelper helper;
	private WifiBattleManager peer;

	@Before
	public void setUp() throws Exception {
		helper = GameTestHelper.start();
		helper.call("wbRelease"); // a manager left by an earlier game
		// Clears these events so an event from an earlier test cannot answer this test's waits.
		for (String event : new String[] { STATE, READ, "wbOnReceiveBroadcast" }) {
			helper.clear(event);
		}
	}

	@After
	public void tearDown() throws Exception {
		helper.call("wbRelease");
		// peer stays null in tests that never call peer(), so only the game's manager is released
		// there.
		if (peer != null) {
			ReflectionHelpers.callInstanceMethod(peer, "release");
		}
	}

	@Test
	public void wifiStateAddressAndSettings() throws Exception {
		// No Wi-Fi network has been shadowed yet, so the first query must answer 0.
		helper.call("wbIsWifiConnected");
		assertEquals("{\"isConnected\":0}", helper.awaitEvent("wbIsWifiConnected", 1000));

		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

		helper.call("wbIsWifiConnected");
		assertEquals("{\"isConnected\":1}", helper.awaitEvent("wbIsWifiConnected", 1000));
		helper.call("wbGetAddress");
		assertEquals("{\"address\":\"127.0.0.1\"}", helper.awaitEvent("wbGetAddress", 1000));
		helper.call("wbOpenWifiSetting");
		// wbOpenWifiSetting is checked through the activity it starts: the next started intent
		// must carry ACTION_WIFI_SETTINGS.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(helper.game).getNextStartedActivity().getAction());
	}

	@Test
	public void lanGameCarriesMessagesBothWays() throws Exception {
		final int port = freeTcpPort();
		helper.call("wbStartListening", "{\"port\":" + port + "}");
		// The peer is not started until the listener reports state 4.
		awaitState(4, null);

		// The peer joins: it hears "connecting" and "connected", the game hears "connected".
		int before = helper.engineCount("callLua");
		peer().startConnectingForLua("{\"ip\":\"127.0.0.1\",\"port\":" + port + "}");
		awaitCalls(before + 3);
		// normalize puts "state" first, so the comparison does not depend on key order.
		assertEquals("{\"state\":1,\"ip\":\"127.0.0.1\"}", normalize(helper.get(STATE, STATE + "_result")));

		// Lua writes; an empty IP sends nothing, the peer's manager reports the message.
		helper.set("wb_table", "wb_key_ip", "");
		// wbWriteBytes reads its target and its text from wb_table. With the ip still empty,
		// nothing should arrive.
		helper.set("wb_table", "wb_key_writeData", "出牌 3 4 5");
		helper.call("wbWriteBytes");
		// No read event within 300 ms is taken to mean that nothing was sent.
		assertNull(helper.awaitEvent(READ, 300));
		helper.set("wb_table", "wb_key_ip", "127.0.0.1");
		helper.call("wbWriteBytes");
		assertEquals("出牌 3 4 5", awaitRead("127.0.0.1"));

		// The peer answers; the game's manager reports it.
		helper.clear(READ);
		peer.writeBytes("127.0.0.1", "不要");
		assertEquals("不要", awaitRead("127.0.0.1"));

		// Lua drops the peer: the connection is lost, and a write to it goes nowhere.
		helper.call("wbStopConnection", "{\"ip\":\"127.0.0.1\"}");
		awaitState(3, "127.0.0.1");
		helper.clear(READ);
		helper.call("wbWriteBytes");
		assertNull(helper.awaitEvent(READ, 300));

		// No longer listening: the peer cannot join (once the port is really closed).
		helper.call("wbStopListening");
		// Polls until a plain connect to the port is refused. A connect that still succeeds is
		// closed at once and returns false.
		helper.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				try {
					new Socket("127.0.0.1", port).close();
					return false;
				} catch (IOException e) {
					return true;
				}
			}
		}, 3000);
		// Cleared so only a state raised after the connect attempt below is compared.
		helper.clear(STATE);
		peer.startConnectingForLua("{\"ip\":\"127.0.0.1\",\"port\":" + port + "}");
		awaitState(2, "127.0.0.1");
	}

	@Test
	public void broadcastsFindGames() throws Exception {
		// The phone's Wi-Fi lease: 127.0.0.1/32, so its broadcast address is 127.0.0.1.
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = LOOPBACK;
		dhcp.netmask = 0xffffffff;
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

		// The game listens on, and sends to, the same UDP port.
		int port = freeUdpPort();
		helper.call("wbStartBroadcastListening", "{\"port\":" + port + "}");
		helper.set("wb_table", "wb_key_broadcast", "table 7, port 5000");
		helper.setInt("wb_table", "wb_key_port", port);
		helper.call("wbSendBroadcast");
		// The heard event must carry the sender's ip and the unchanged payload text.
		JSONObject heard = new JSONObject(helper.awaitEvent("wbOnReceiveBroadcast", 3000));
		assertEquals("127.0.0.1", heard.getString("ip"));
		assertEquals("table 7, port 5000", heard.getString("data"));

		helper.call("wbStopBroadcastListening");
		helper.clear("wbOnReceiveBroadcast");
		helper.call("wbSendBroadcast");
		// With the listener stopped, the same broadcast must raise nothing within 300 ms.
		assertNull(helper.awaitEvent("wbOnReceiveBroadcast", 300));
	}

	@Test
	public void badParametersAndFailuresReachLuaOrNothing() throws Exception {
		// Parameters the code checks: a missing port or IP starts nothing.
		helper.call("wbStartListening", "{}");
		helper.call("wbstartConnecting", "{\"ip\":\"127.0.0.1\"}");
		helper.call("wbStartBroadcastListening", "no json");
		// One 300 ms wait covers all three calls, since none of them should raise a state event.
		assertNull(helper.awaitEvent(STATE, 300));

		// A port that another program holds: the listener dies at once.
		ServerSocket taken = new ServerSocket(0);
		try {
			helper.call("wbStartListening", "{\"port\":" + taken.getLocalPort() + "}");
			awaitState(5, null);
		} finally {
			// Closed in finally, so the port is freed even when awaitState throws.
			taken.close();
		}

		// Nobody listens on the port: the connection fails.
		helper.call("wbstartConnecting", "{\"ip\":\"127.0.0.1\",\"port\":" + freeTcpPort() + "}");
		awaitState(2, "127.0.0.1");
	}

	/**
	 * Builds the peer by reflection on the game's context and keeps it in peer, so tearDown
	 * releases it.
	 */
	private WifiBattleManager peer() {
		peer = ReflectionHelpers.callConstructor(WifiBattleManager.class, ClassParameter.from(Context.class, helper.game));
		return peer;
	}

	private void awaitState(final int state, final String ip) throws Exception {
		final String expected = ip == null ? "{\"state\":" + state + "}" : "{\"state\":" + state + ",\"ip\":\"" + ip + "\"}";
		helper.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return expected.equals(normalize(helper.get(STATE, STATE + "_result")));
			}
		}, 3000);
		assertEquals(expected, normalize(helper.get(STATE, STATE + "_result")));
	}

	/**
	 * Uses >= so that further calls do not stall the wait. It asserts nothing itself.
	 */
	private void awaitCalls(final int count) throws Exception {
		helper.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return helper.engineCount("callLua") >= count;
			}
		}, 3000);
	}

	/**
	 * Waits up to 3 s for a read event, checks the sender's ip and returns the text that was read.
	 */
	private String awaitRead(String ip) throws Exception {
		JSONObject read = new JSONObject(helper.awaitEvent(READ, 3000));
		assertEquals(ip, read.getString("ip"));
		return read.getString("data");
	}

	/** The state JSON with "state" first, whatever order the map gave. */
	private static String normalize(String json) throws Exception {
		if (json == null) {
			return null;
		}
		JSONObject o = new JSONObject(json);
		return "{\"state\":" + o.getInt("state") + (o.has("ip") ? ",\"ip\":\"" + o.getString("ip") + "\"" : "") + "}";
	}

	/**
	 * Lets the OS pick a free port, then closes the socket so the code under test can bind that
	 * port.
	 */
	private static int freeTcpPort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * The same as freeTcpPort, but for a UDP port, which the broadcast test binds.
	 */
	private static int freeUdpPort() throws Exception {
		DatagramSocket s = new DatagramSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}
}
