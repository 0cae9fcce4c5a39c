package com.lanveria.entity.battle.wifi;

// Declared for the build; the issue that owns this job writes it whole.
public class WifiBattleManager {
	private static WifiBattleManager sInstance;

	public static synchronized WifiBattleManager getInstance() {
		if (sInstance == null) {
			sInstance = new WifiBattleManager();
		}
		return sInstance;
	}

	public static synchronized void releaseInstance() {
		sInstance = null;
	}

	public String getAddress() {
		return "";
	}

	public boolean isWifiConnected() {
		return false;
	}

	public void openWifiSettingActivity() {
	}

	public void sendBroadcast(String broadcast, int port) {
	}

	public void startBroadcastListeningForLua(String jsonStr) {
	}

	public void startListeningForLua(String jsonStr) {
	}

	public void stopBroadcastListening() {
	}

	public void stopOneConnectedForLua(String jsonStr) {
	}

	public void stopListening() {
	}

	public void writeBytes(String ip, String writeData) {
	}

	public void startConnectingForLua(String jsonStr) {
	}
}
