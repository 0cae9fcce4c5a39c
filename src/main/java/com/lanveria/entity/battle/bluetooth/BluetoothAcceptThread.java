/*
 * Listens for incoming RFCOMM connections on a named service record and passes each accepted
 * socket and its streams to a listener. The constructor opens the server socket up front. run then
 * loops on a blocking accept, so several clients can be accepted one after another. The loop ends
 * only when accept throws, for example after cancel closes the server socket. At that point the
 * listener gets onAcceptConnectFailed.
 */
package com.lanveria.entity.battle.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothAcceptThread extends Thread {
	private final BluetoothServerSocket mServerSocket;
	private OnAcceptChangedListener mListener;
	/**
	 * Makes sure the server socket is closed at most once, even though run calls cancel again
	 * after an outside cancel has already closed it.
	 */
	private boolean isCanceled = false;

	public BluetoothAcceptThread(BluetoothAdapter adapter, String name,
			UUID uuid) {
		// If listenUsingRfcommWithServiceRecord throws, the field stays null and run reports
		// onAcceptConnectFailed instead of listening.
		BluetoothServerSocket tmp = null;
		try {
			tmp = adapter.listenUsingRfcommWithServiceRecord(name, uuid);
		} catch (IOException e) {
		}
		mServerSocket = tmp;
	}

	/**
	 * Closing the server socket makes a blocked accept in run throw, so an outside cancel also
	 * produces an onAcceptConnectFailed callback before the thread ends.
	 */
	public synchronized void cancel() {
		try {
			if (!isCanceled && mServerSocket != null) {
				isCanceled = true;
				mServerSocket.close();
			}
		} catch (IOException e) {
		}
	}

	@Override
	public void run() {
		BluetoothSocket socket = null;
		// The server socket could not be opened (Bluetooth off, for example): listening has failed.
		if (mServerSocket == null) {
			if (mListener != null) {
				mListener.onAcceptConnectFailed();
			}
			return;
		}
		while (true) {
			try {
				// Blocks until a client connects; the loop then goes back to listening for the
				// next one.
				socket = mServerSocket.accept();
				InputStream inputStream = socket.getInputStream();
				OutputStream outputStream = socket.getOutputStream();
				if (socket != null) {
					if (mListener != null) {
						// The socket and streams now belong to the listener; this thread never
						// closes them.
						mListener.onConnectedSuccess(socket, socket.getRemoteDevice(), inputStream, outputStream);
					}
				}
			} catch (IOException e) {
				if (mListener != null) {
					mListener.onAcceptConnectFailed();
				}
				cancel();
				break;
			}
		}

	}

	public void setOnAcceptChangedListener(OnAcceptChangedListener listener) {
		mListener = listener;
	}

	public interface OnAcceptChangedListener {
		abstract void onAcceptConnectFailed();
		abstract void onConnectedSuccess(BluetoothSocket socket, BluetoothDevice device, InputStream inputStream, OutputStream outputStream);
	}
}
