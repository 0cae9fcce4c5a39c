/*
 * Drives an established Bluetooth link: reads incoming data on its own thread and writes framed
 * messages on it. run reads raw chunks and feeds them to a BattleFrameParser, and each frame body
 * the parser reports reaches the listener as onReadBytes, tagged with the remote device. write
 * frames outgoing bytes with BattleFrameParser.write on the caller's thread. A read error, end of
 * stream or write error all report onConnectionLost and then close both streams and the socket.
 */
package com.lanveria.entity.battle.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.lanveria.entity.battle.BattleFrameParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothConnectedThread extends Thread {
	private final BluetoothSocket mmSocket;
	private final InputStream mmInStream;
	private final OutputStream mmOutStream;
	private final BluetoothDevice mRemoteDevice;
	private OnConnectedChangedListener mListener;
	/**
	 * Each body the parser reports is forwarded whole, using its full array length as the byte
	 * count.
	 */
	private final BattleFrameParser mParser = new BattleFrameParser(new BattleFrameParser.OnFrameListener() {
		@Override
		public void onFrame(byte[] body) {
			if (mListener != null) {
				mListener.onReadBytes(body, body.length, mRemoteDevice);
			}
		}
	});

	public BluetoothConnectedThread(BluetoothSocket socket, BluetoothDevice remoteDevice, InputStream inStream, OutputStream outStream) {
		mmSocket = socket;
		mRemoteDevice = remoteDevice;
		mmInStream = inStream;
		mmOutStream = outStream;
	}

	private void onConnectionLost() {
		if (mListener != null) {
			mListener.onConnectionLost(mRemoteDevice);
		}
		cancel();
	}

	/**
	 * Each close is tried on its own, so a failure on one stream still lets the other stream and
	 * the socket be closed. Closing the socket from another thread makes a blocked read in run
	 * throw, which then reports onConnectionLost.
	 */
	public void cancel() {
		try {
			mmOutStream.close();
		} catch (IOException e) {
		}
		try {
			mmInStream.close();
		} catch (IOException e) {
		}
		try {
			mmSocket.close();
		} catch (IOException e) {
		}
	}

	@Override
	public void run() {
		// The buffer is reused on every read, and only the first bytes entries are valid. That is
		// why the count is passed to parseBuffer instead of the whole array.
		byte[] buffer = new byte[4096];
		while (true) {
			int bytes;
			// Read from the InputStream
			try {
				bytes = mmInStream.read(buffer);
			} catch (IOException e) {
				onConnectionLost();
				break;
			}
			// end of stream: the remote side closed the connection
			if (bytes < 0) {
				onConnectionLost();
				break;
			}
			mParser.parseBuffer(buffer, bytes);
		}
	}

	public void setOnConnectedChangedListener(OnConnectedChangedListener listener) {
		mListener = listener;
	}

	/**
	 * Runs on the calling thread, not on this one. onWriteBytes fires only after the framed write
	 * returns without an exception.
	 */
	public void write(byte[] bytes) {
		try {
			BattleFrameParser.write(mmOutStream, bytes);
			if (mListener != null) {
				mListener.onWriteBytes(bytes, mRemoteDevice);
			}
		} catch (IOException e) {
			// A failed write tears down the whole connection, and the closed socket then also ends
			// the read loop in run.
			onConnectionLost();
		}

	}

	public interface OnConnectedChangedListener {
		abstract void onConnectionLost(BluetoothDevice device);

		abstract void onWriteBytes(byte[] buffer, BluetoothDevice device);

		abstract void onReadBytes(byte[] buffer, int bytes, BluetoothDevice device);
	}
}
