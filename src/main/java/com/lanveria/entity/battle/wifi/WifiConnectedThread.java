package com.lanveria.entity.battle.wifi;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

// Declared for the build; the issue that owns this job writes it whole.
public class WifiConnectedThread extends Thread {
	public WifiConnectedThread(Socket socket, InputStream in, OutputStream out, OnConnectedChangedListener l) {
	}
}
