/*
 * Server-side connected thread that adds no behavior to WifiConnectedThread; its constructor hands
 * the socket, streams and listener straight to the superclass.
 */
package com.lanveria.entity.battle.wifi;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class WifiServerConnectedThread extends WifiConnectedThread {

	public WifiServerConnectedThread(Socket socket, InputStream in, OutputStream out, OnConnectedChangedListener l) {
		super(socket, in, out, l);
	}
}
