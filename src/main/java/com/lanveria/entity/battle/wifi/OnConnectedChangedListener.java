/*
 * Callbacks a Wi-Fi connection thread makes, with the remote IP attached; WifiBattleManager
 * implements them to forward reads and losses to Lua.
 */
package com.lanveria.entity.battle.wifi;

/**
 * What a WifiConnectedThread reports about its peer, who is named by IP address, as
 * BluetoothConnectedThread.OnConnectedChangedListener names the peer by its device.
 */
public interface OnConnectedChangedListener {
	abstract void onConnectionLost(String ip);

	abstract void onWriteBytes(byte[] buffer, String ip);

	abstract void onReadBytes(byte[] buffer, int bytes, String ip);
}
