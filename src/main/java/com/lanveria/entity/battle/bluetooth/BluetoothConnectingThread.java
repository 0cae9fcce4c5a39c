/*
 * Opens an outgoing RFCOMM connection to one remote device on its own thread. The constructor
 * creates the socket for the given service UUID. run stops device discovery, blocks in connect,
 * and on success hands the socket and its streams to the listener. Any failure, including a socket
 * that could not be created, goes through socketConectFail. cancel closes the socket, which also
 * aborts a connect still blocking in run.
 */
package com.lanveria.entity.battle.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothConnectingThread extends Thread {

	private final BluetoothSocket mSocket;
	private BluetoothAdapter mBluetoothAdapter;
	private final BluetoothDevice mRemoteDevice;
	private OnConnectingChangedListener mListener;

	public BluetoothConnectingThread(BluetoothDevice device, BluetoothAdapter adapter, UUID uuid) {
		mRemoteDevice = device;
		mBluetoothAdapter = adapter;
		BluetoothSocket tmp = null;
		try {
			// If creation throws, mSocket stays null and run reports failure straight away without
			// connecting.
			tmp = device.createRfcommSocketToServiceRecord(uuid);
		} catch (IOException e) {
		}
		mSocket = tmp;

	}

	public void cancel() {
		if (mSocket == null) {
			return;
		}
		try {
			mSocket.close();
		} catch (IOException e) {
		}

	}

	@Override
	public void run() {
		if (mSocket == null) {
			socketConectFail();
			return;
		}

		mBluetoothAdapter.cancelDiscovery();
		try {
			mSocket.connect();
			InputStream inputStream = mSocket.getInputStream();
			OutputStream outputStream = mSocket.getOutputStream();
			if (mListener != null) {
				// On success the listener owns the socket and streams; this thread ends without
				// closing them.
				mListener.onConnectedSuccess(mSocket, mRemoteDevice, inputStream, outputStream);
			}
		} catch (IOException e) {
			socketConectFail();
			return;
		}

	}

	public void setOnConnectingChangedListener(OnConnectingChangedListener listener) {
		mListener = listener;
	}
	
	/**
	 * Reports the failure and then closes the socket. When no listener is set, nothing is reported
	 * and the socket is not closed here.
	 */
	public void socketConectFail() {
		if (mListener != null) {
			mListener.onConnectFailed(mRemoteDevice);
			cancel();
		}
	}

	public interface OnConnectingChangedListener {
		abstract void onConnectedSuccess(BluetoothSocket socket, BluetoothDevice device, InputStream inputStream, OutputStream outputStream);

		abstract void onConnectFailed(BluetoothDevice device);
	}
}
