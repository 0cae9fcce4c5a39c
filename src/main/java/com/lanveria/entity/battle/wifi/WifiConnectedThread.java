/*
 * Runs one blocking read loop per LAN peer socket. Bytes read into a buffer go to a
 * BattleFrameParser, and each complete frame body reaches the listener along with the peer's IP.
 * write sends outgoing bytes framed by the same parser class. A read or write failure, or end of
 * stream, reports the loss through onConnectionLost and then closes the streams and socket.
 */
package com.lanveria.entity.battle.wifi;

import com.lanveria.entity.battle.BattleFrameParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Reads and writes the messages of one LAN peer, framed by BattleFrameParser as over Bluetooth.
 * The peer is named by the IP address of the socket.
 */
public class WifiConnectedThread extends Thread {
	private final Socket mmSocket;
	private final InputStream mmInStream;
	private final OutputStream mmOutStream;
	private final String mRemoteIp;
	private final OnConnectedChangedListener mListener;
	private final BattleFrameParser mParser = new BattleFrameParser(new BattleFrameParser.OnFrameListener() {
		@Override
		public void onFrame(byte[] body) {
			if (mListener != null) {
				mListener.onReadBytes(body, body.length, mRemoteIp);
			}
		}
	});

	public WifiConnectedThread(Socket socket, InputStream in, OutputStream out, OnConnectedChangedListener l) {
		mmSocket = socket;
		// The IP text is taken once here and kept in a field, so it can still serve as the peer
		// key after the socket closes.
		mRemoteIp = socket.getInetAddress().getHostAddress();
		mmInStream = in;
		mmOutStream = out;
		mListener = l;
	}

	private void onConnectionLost() {
		if (mListener != null) {
			mListener.onConnectionLost(mRemoteIp);
		}
		cancel();
	}

	public void cancel() {
		try {
			// Each close is tried on its own, so a failing stream close does not stop the socket
			// from closing.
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
		byte[] buffer = new byte[4096];
		while (true) {
			int bytes;
			try {
				bytes = mmInStream.read(buffer);
			} catch (IOException e) {
				onConnectionLost();
				break;
			}
			// end of stream: the peer closed the connection
			if (bytes < 0) {
				onConnectionLost();
				break;
			}
			// Only the first bytes entries hold new data, because the same buffer is reused on
			// every pass.
			mParser.parseBuffer(buffer, bytes);
		}
	}

	public void write(byte[] bytes) {
		try {
			BattleFrameParser.write(mmOutStream, bytes);
			if (mListener != null) {
				mListener.onWriteBytes(bytes, mRemoteIp);
			}
		} catch (IOException e) {
			onConnectionLost();
		}
	}
}
