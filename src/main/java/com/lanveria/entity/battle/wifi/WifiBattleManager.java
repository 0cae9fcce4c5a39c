/*
 * Lua drives LAN battles through the ForLua methods, which parse JSON and call the start and stop
 * methods. Those methods swap the accept, connecting and broadcast threads held in fields guarded
 * by the manager's monitor. A socket from either the accept or the connecting thread passes
 * through onSocketConnected, which registers a connection thread under the peer's IP and reports
 * CONNECT_SUCCESS. Incoming data, lost peers and broadcasts return to Lua as wbOnReadBytes,
 * wbOnConnectionStateChanged and wbOnReceiveBroadcast. releaseInstance stops everything.
 */
package com.lanveria.entity.battle.wifi;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.engineddz.Game;
import com.lanveria.util.JsonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton bridge between the LAN and the Lua layer, the Wi-Fi counterpart of BluetoothManager. It
 * holds at most one accept thread (a TCP server) and one connecting thread (a TCP client), one
 * connected thread per remote IP, and one thread that listens for UDP broadcasts, by which games
 * are found. Every Lua callback is posted through runOnLuaThread.
 */
public class WifiBattleManager {

	/**
	 * Sent to Lua as "state" of wbOnConnectionStateChanged, the same numbers as BluetoothManager's.
	 */
	private static final int CONNECT_SUCCESS = 1;
	private static final int CONNECT_FAILED = 2;
	private static final int CONNECT_LOST = 3;
	private static final int CONNECT_START_LISTENING = 4;
	private static final int CONNECT_LISTENING_THREAD_DEAD = 5;
	private static final int CONNECT_START_CONNECTING = 6;

	/**
	 * Milliseconds a client waits in connect before the attempt is reported as CONNECT_FAILED.
	 */
	private static final int CONNECT_TIMEOUT = 5000;

	/**
	 * Created lazily by getInstance and set back to null by releaseInstance, so the next call
	 * builds a fresh manager.
	 */
	private static WifiBattleManager instance;
	private Context mContext;
	private WifiManager mWifiManager;
	/**
	 * Held only between startBroadcastListening and stopBroadcastListening.
	 */
	private WifiManager.MulticastLock mMulticastLock;

	private WifiAcceptThread mAcceptThread;
	private WifiConnectingThread mConnectingThread;
	private WifiBroadcastThread mBroadcastThread;

	/**
	 * Set by startListening and cleared by startConnecting; onSocketConnected reads it to decide
	 * whether the accept thread survives a new connection.
	 */
	private boolean isServer = false;

	/**
	 * Keyed by remote IP and guarded by this manager's monitor.
	 */
	private Map<String, WifiConnectedThread> mConnectedThreadMap = new HashMap<String, WifiConnectedThread>();

	public static final String s_table_name = "wb_table";
	public static final String s_key_ip = "wb_key_ip";
	public static final String s_key_writeData = "wb_key_writeData";
	public static final String s_key_broadcast = "wb_key_broadcast";
	public static final String s_key_port = "wb_key_port";

	/**
	 * Server side: accepts peers on one port until cancelled or until the socket fails, handing
	 * each one to onSocketConnected. It then clears its own field and reports
	 * CONNECT_LISTENING_THREAD_DEAD only if it was not stopped.
	 */
	private class WifiAcceptThread extends Thread {
		private ServerSocket mServerSocket;
		private volatile boolean isCanceled = false;

		public WifiAcceptThread(int port) {
			ServerSocket tmp = null;
			try {
				// Created unbound so SO_REUSEADDR is set before bind, which lets a port released
				// moments ago be bound again.
				tmp = new ServerSocket();
				tmp.setReuseAddress(true);
				tmp.bind(new InetSocketAddress(port));
				mServerSocket = tmp;
			} catch (Exception e) {
				// The port is taken or out of range: run() then reports the listener dead.
				try {
					if (tmp != null) {
						tmp.close();
					}
				} catch (IOException ce) {
				}
			}
		}

		/**
		 * The flag is set before the close, so the IOException that the close raises in accept is
		 * read as a stop, not a failure.
		 */
		public synchronized void cancel() {
			isCanceled = true;
			try {
				if (mServerSocket != null) {
					mServerSocket.close();
				}
			} catch (IOException e) {
			}
		}

		@Override
		public void run() {
			// A constructor failure leaves mServerSocket null, so the loop is skipped and run goes
			// straight to reporting the thread dead.
			while (mServerSocket != null) {
				try {
					Socket socket = mServerSocket.accept();
					// A close can let one more peer through; a stopped listener takes no one.
					if (isCanceled) {
						socket.close();
						break;
					}
					onSocketConnected(socket, socket.getInputStream(), socket.getOutputStream(), true);
				} catch (IOException e) {
					break;
				}
			}
			// A listener that Lua stopped did not die, so only a failed one is reported.
			boolean died = !isCanceled;
			// This also closes the server socket on the failure path; died was captured first,
			// because cancel sets isCanceled.
			cancel();
			synchronized (WifiBattleManager.this) {
				// Clears the field only if no newer accept thread has replaced this one in the
				// meantime.
				if (mAcceptThread == this) {
					mAcceptThread = null;
				}
			}
			if (died) {
				onConnectionChangedCallbackForLua(CONNECT_LISTENING_THREAD_DEAD, null);
			}
		}
	}

	/**
	 * Client side: makes one connection attempt and reports either CONNECT_SUCCESS through
	 * onSocketConnected or CONNECT_FAILED with the target IP.
	 */
	private class WifiConnectingThread extends Thread {
		/**
		 * Made unconnected up front so that cancel can close it while connect is still blocking.
		 */
		private final Socket mSocket = new Socket();
		private final String mIp;
		private final int mPort;

		public WifiConnectingThread(String ip, int port) {
			mIp = ip;
			mPort = port;
		}

		public void cancel() {
			try {
				mSocket.close();
			} catch (IOException e) {
			}
		}

		@Override
		public void run() {
			try {
				mSocket.connect(new InetSocketAddress(mIp, mPort), CONNECT_TIMEOUT);
				InputStream inputStream = mSocket.getInputStream();
				OutputStream outputStream = mSocket.getOutputStream();
				// The field is cleared first so the stopAllThreads call in onSocketConnected does not
				// close this socket.
				synchronized (WifiBattleManager.this) {
					if (mConnectingThread == this) {
						mConnectingThread = null;
					}
				}
				onSocketConnected(mSocket, inputStream, outputStream, false);
			} catch (Exception e) {
				// Refused, unreachable, timed out, or a port out of range
				cancel();
				// A close by stopConnectingThread during connect also lands here, so a cancelled
				// attempt is reported as failed too.
				onConnectionChangedCallbackForLua(CONNECT_FAILED, mIp);
			}
		}
	}

	/**
	 * Listens on one UDP port and forwards each datagram's sender and text to Lua until cancelled.
	 */
	private class WifiBroadcastThread extends Thread {
		private DatagramSocket mSocket;
		private volatile boolean isCanceled = false;

		public WifiBroadcastThread(int port) {
			DatagramSocket tmp = null;
			try {
				// The null address makes an unbound socket, so reuse and broadcast are set before
				// bind.
				tmp = new DatagramSocket(null);
				tmp.setReuseAddress(true);
				tmp.setBroadcast(true);
				tmp.bind(new InetSocketAddress(port));
				mSocket = tmp;
			} catch (Exception e) {
				// The port is taken or out of range: nothing can be heard on it.
				if (tmp != null) {
					tmp.close();
				}
			}
		}

		/**
		 * Closing makes the blocked receive throw, which ends run.
		 */
		public void cancel() {
			isCanceled = true;
			if (mSocket != null) {
				mSocket.close();
			}
		}

		@Override
		public void run() {
			byte[] buffer = new byte[4096];
			while (mSocket != null) {
				// A fresh packet restores the full length each time, since receive shrinks a
				// packet's length to the datagram it got. Datagrams longer than 4096 bytes are cut
				// to that size.
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					mSocket.receive(packet);
				} catch (IOException e) {
					break;
				}
				// A close can let one more datagram through; a stopped listener reports nothing.
				if (isCanceled) {
					break;
				}
				// Decoded with the platform default charset, matching getBytes in sendBroadcast.
				String data = new String(packet.getData(), 0, packet.getLength());
				onReceiveBroadcastForLua(packet.getAddress().getHostAddress(), data);
			}
		}
	}

	private WifiBattleManager(Context context) {
		this.mContext = context;
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public static synchronized WifiBattleManager getInstance() {
		if (instance == null) {
			// Game.mActivity is taken as the context, so the first call must come after it is set.
			instance = new WifiBattleManager(Game.mActivity);
		}
		return instance;
	}

	/**
	 * The broadcast address of the Wi-Fi network, from the phone's DHCP lease.
	 */
	private InetAddress getBroadcastAddress() throws IOException {
		DhcpInfo dhcp = mWifiManager.getDhcpInfo();
		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++) {
			// Byte k is bits 8k to 8k+7, so the lowest byte becomes the first octet.
			quads[k] = (byte) ((broadcast >> (k * 8)) & 0xFF);
		}
		return InetAddress.getByAddress(quads);
	}

	/**
	 * A server keeps its accept thread running so more clients can join, and only the connecting
	 * thread is stopped. A client stops both threads.
	 */
	private void onSocketConnected(Socket socket, InputStream is, OutputStream os, boolean accepted) {
		if (isServer) {
			stopConnectingThread();
		} else {
			stopAllThreads();
		}

		// Data read from the socket goes to Lua as text; writes are not reported, and a lost peer
		// is removed from the map.
		OnConnectedChangedListener listener = new OnConnectedChangedListener() {

			@Override
			public void onWriteBytes(byte[] bytes, String ip) {

			}

			@Override
			public void onReadBytes(byte[] bytes, int lengthOfBytes, String ip) {
				// Decoded with the platform default charset, as writeBytes encodes.
				String data = new String(bytes, 0, lengthOfBytes);
				onReadBytesForLua(ip, data);
			}

			@Override
			public void onConnectionLost(String ip) {
				WifiBattleManager.this.onConnectionLost(ip);
			}
		};
		WifiConnectedThread thread;
		// Accepted sockets get the server variant of the connection thread; sockets from the
		// connecting thread get the plain one.
		if (accepted) {
			thread = new WifiServerConnectedThread(socket, is, os, listener);
		} else {
			thread = new WifiConnectedThread(socket, is, os, listener);
		}
		// The remote host address keys the map, so there is one entry per remote IP.
		String ip = socket.getInetAddress().getHostAddress();

		// The entry is stored before start(), so a quick onConnectionLost finds and removes it.
		synchronized (WifiBattleManager.this) {
			mConnectedThreadMap.put(ip, thread);
		}

		thread.start();

		// 告诉LUA层我连接上对方了
		onConnectionChangedCallbackForLua(CONNECT_SUCCESS, ip);
	}

	/**
	 * ip is null for the listening states, and then it is left out of the JSON.
	 */
	private void onConnectionChangedCallbackForLua(final int state, final String ip) {
		// Built on the calling thread and handed to the Lua thread unchanged.
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("state", state);
		if (ip != null) {
			map.put("ip", ip);
		}
		Game.mActivity.runOnLuaThread(new Runnable() {

			@Override
			public void run() {
				HandlerManager.getHandlerManager()
				.luaCallEvent("wbOnConnectionStateChanged", new JsonUtil(map).toString());
			}
		});
	}

	/**
	 * Runs on the connection's thread; the map entry goes first, so a later writeBytes to that IP
	 * is dropped.
	 */
	private void onConnectionLost(String ip) {
		synchronized (WifiBattleManager.this) {
			mConnectedThreadMap.remove(ip);
		}
		onConnectionChangedCallbackForLua(CONNECT_LOST, ip);
	}

	/**
	 * Each onReadBytes call becomes one wbOnReadBytes event carrying {ip, data}.
	 */
	private void onReadBytesForLua(String ip, String data) {
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("ip", ip);
		map.put("data", data);
		Game.mActivity.runOnLuaThread(new Runnable() {

			@Override
			public void run() {
				HandlerManager.getHandlerManager().luaCallEvent("wbOnReadBytes", new JsonUtil(map).toString());
			}
		});
	}

	private void onReceiveBroadcastForLua(String ip, String data) {
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("ip", ip);
		map.put("data", data);
		Game.mActivity.runOnLuaThread(new Runnable() {

			@Override
			public void run() {
				HandlerManager.getHandlerManager().luaCallEvent("wbOnReceiveBroadcast", new JsonUtil(map).toString());
			}
		});
	}

	/**
	 * Stops listening and connecting first, so no new connection is registered while the map is
	 * emptied.
	 */
	private void release() {
		stopAllThreads();
		stopAllConnectedThreadInMap();
		stopBroadcastListening();
	}

	public static synchronized void releaseInstance() {
		if (instance != null) {
			instance.release();
		}
		instance = null;
	}

	/**
	 * Nulling the field after cancel lets the exiting accept thread see that it is no longer
	 * current; since it was cancelled, it reports nothing.
	 */
	private void stopAcceptThread() {
		synchronized (WifiBattleManager.this) {
			if (mAcceptThread != null) {
				mAcceptThread.cancel();
				mAcceptThread = null;
			}
		}
	}

	/**
	 * The whole sweep runs under the lock, so writeBytes and onSocketConnected wait until the map
	 * is empty.
	 */
	private void stopAllConnectedThreadInMap() {
		synchronized (WifiBattleManager.this) {
			for (WifiConnectedThread thread : mConnectedThreadMap.values()) {
				thread.cancel();
			}
			mConnectedThreadMap.clear();
		}
	}

	/**
	 * Leaves established connections and broadcast listening alone.
	 */
	private void stopAllThreads() {
		stopAcceptThread();
		stopConnectingThread();
	}

	private void stopConnectingThread() {
		synchronized (WifiBattleManager.this) {
			if (mConnectingThread != null) {
				mConnectingThread.cancel();
				mConnectingThread = null;
			}
		}
	}

	/**
	 * An unknown IP does nothing.
	 */
	private void stopOneConnectedThreadInMap(String ip) {
		synchronized (WifiBattleManager.this) {
			WifiConnectedThread thread = mConnectedThreadMap.remove(ip);
			if (thread != null) {
				thread.cancel();
			}
		}
	}

	/***********************PUBLIC FUNCTIONS AREA*****************************************/

	/**
	 * The phone's IPv4 address on the Wi-Fi network, "0.0.0.0" when it has none.
	 */
	public String getAddress() {
		// The int holds the first octet in its lowest byte: 0x1701A8C0 prints as 192.168.1.23.
		int ip = mWifiManager.getConnectionInfo().getIpAddress();
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}

	public boolean isWifiConnected() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getNetworkInfo can return null, for example on a device without Wi-Fi, and that counts
		// as not connected.
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	public void openWifiSettingActivity() {
		try {
			// A device with no Wi-Fi settings screen throws here, and the call then does nothing.
			mContext.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
		} catch (Exception e) {
		}
	}

	/**
	 * Sends one UDP datagram to the Wi-Fi network's broadcast address. Without a Wi-Fi network
	 * (no DHCP lease) nothing is sent.
	 */
	public void sendBroadcast(String msg, int port) {
		// Uses a new socket for each call, closed in finally; any failure in creating, addressing
		// or sending is swallowed.
		DatagramSocket socket = null;
		try {
			// Encoded with the platform default charset, which the broadcast listener also uses to
			// decode.
			byte[] data = msg.getBytes();
			socket = new DatagramSocket();
			socket.setBroadcast(true);
			socket.send(new DatagramPacket(data, data.length, getBroadcastAddress(), port));
		} catch (Exception e) {
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

	/**
	 * Each datagram heard on the port goes to Lua as wbOnReceiveBroadcast {ip, data}, the
	 * phone's own broadcasts included. The multicast lock keeps the Wi-Fi chip from dropping them.
	 */
	public void startBroadcastListening(int port) {
		// Stopping first means at most one listener and one multicast lock exist, and the old
		// socket is closed before the new one binds the port.
		stopBroadcastListening();
		synchronized (WifiBattleManager.this) {
			mMulticastLock = mWifiManager.createMulticastLock("WifiBattleManager");
			// Not reference counted, so the single release in stopBroadcastListening frees it
			// however many times acquire ran.
			mMulticastLock.setReferenceCounted(false);
			mMulticastLock.acquire();
			mBroadcastThread = new WifiBroadcastThread(port);
			mBroadcastThread.start();
		}
	}

	/**
	 * 供LUA层调用，{port}
	 */
	public void startBroadcastListeningForLua(String jsonString) {
		// Bad JSON or a missing port throws JSONException, which is swallowed, so nothing starts.
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			int port = jsonObject.getInt("port");

			startBroadcastListening(port);
		} catch (JSONException e) {

		}
	}

	public void startConnecting(String ip, int port) {
		// Any listening or connecting thread is cancelled, but established connections in the map
		// are kept.
		stopAllThreads();

		// From here on, a socket from any thread is treated as a client connection in
		// onSocketConnected.
		isServer = false;
		// Lua hears "connecting" before the thread can report its outcome.
		onConnectionChangedCallbackForLua(CONNECT_START_CONNECTING, ip);
		synchronized (WifiBattleManager.this) {
			// Created and stored under the lock, so the stop methods see either no thread or the
			// one that was started.
			mConnectingThread = new WifiConnectingThread(ip, port);
			mConnectingThread.start();
		}
	}

	/**
	 * 供LUA层调用，启动连接 {ip, port}
	 */
	public void startConnectingForLua(String jsonString) {
		// Both ip and port are required; otherwise nothing happens.
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			String ip = jsonObject.getString("ip");
			int port = jsonObject.getInt("port");

			startConnecting(ip, port);
		} catch (JSONException e) {

		}
	}

	public void startListening(int port) {
		// The previous accept thread is cancelled first, which closes its socket so that this one
		// can bind the same port.
		stopAllThreads();

		isServer = true;
		// Lua hears "listening" before the thread can report that it died.
		onConnectionChangedCallbackForLua(CONNECT_START_LISTENING, null);
		synchronized (WifiBattleManager.this) {
			// A failed bind shows up only after start, as CONNECT_LISTENING_THREAD_DEAD from the
			// thread.
			mAcceptThread = new WifiAcceptThread(port);
			mAcceptThread.start();
		}
	}

	/**
	 * 供LUA层调用，在端口上等待连接 {port}
	 */
	public void startListeningForLua(String jsonString) {
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			int port = jsonObject.getInt("port");

			startListening(port);
		} catch (JSONException e) {

		}
	}

	public void stopBroadcastListening() {
		synchronized (WifiBattleManager.this) {
			if (mBroadcastThread != null) {
				mBroadcastThread.cancel();
				mBroadcastThread = null;
			}
			if (mMulticastLock != null) {
				// The lock goes together with the listener, so the Wi-Fi chip may filter
				// broadcasts again.
				mMulticastLock.release();
				mMulticastLock = null;
			}
		}
	}

	/**
	 * Established connections stay up, and because the thread was cancelled, Lua hears no
	 * CONNECT_LISTENING_THREAD_DEAD.
	 */
	public void stopListening() {
		stopAcceptThread();
	}

	/**
	 * 供LUA层调用，断开一个连接 {ip}
	 */
	public void stopOneConnectedForLua(String jsonString) {
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			// An IP with no connection is ignored, and so is bad JSON.
			String ip = jsonObject.getString("ip");

			stopOneConnectedThreadInMap(ip);
		} catch (JSONException e) {

		}
	}

	/**
	 * The lookup and the write happen under the lock, so a concurrent onConnectionLost cannot
	 * remove the thread in between. Unknown IPs are dropped without notice.
	 */
	public void writeBytes(String ip, String data) {
		synchronized (WifiBattleManager.this) {
			WifiConnectedThread thread = mConnectedThreadMap.get(ip);
			if (thread != null) {
				// Encoded with the platform default charset, which the reading side also uses to
				// decode.
				thread.write(data.getBytes());
			}
		}
	}
}
