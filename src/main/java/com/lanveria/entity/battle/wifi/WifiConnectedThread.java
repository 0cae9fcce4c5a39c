package com.lanveria.entity.battle.wifi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * Reads and writes the messages of one LAN peer, framed as BluetoothConnectedThread frames them.
 * The peer is named by the IP address of the socket.
 */
public class WifiConnectedThread extends Thread {
	private final Socket mmSocket;
	private final InputStream mmInStream;
	private final OutputStream mmOutStream;
	private final String mRemoteIp;
	private final OnConnectedChangedListener mListener;
	// 数据结构：
	// 包头 数据 包尾
	// HEAD byte[] END
	private static final int STATUS_DONE = 0;
	private static final int STATUS_READ_HEAD = 1;
	private static final int STATUS_READ_BODY = 2;
	private int mReadStatus = STATUS_DONE;

	private int mBodyIndex = -1;
	private byte[] tempReadBuffers = null;

	private final byte[] HEAD = { -62, -104, -62, -103 };
	private final byte[] END = { -62, -102, -62, -101 };

	public WifiConnectedThread(Socket socket, InputStream in, OutputStream out, OnConnectedChangedListener l) {
		mmSocket = socket;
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

	private void parseBuffer(byte[] buffers, int readLength) {
		if (tempReadBuffers == null || tempReadBuffers.length == 0) {
			tempReadBuffers = Arrays.copyOfRange(buffers, 0, readLength);
		} else {
			byte[] copyBuffers = new byte[tempReadBuffers.length + readLength];
			System.arraycopy(tempReadBuffers, 0, copyBuffers, 0, tempReadBuffers.length);
			System.arraycopy(buffers, 0, copyBuffers, tempReadBuffers.length, readLength);
			tempReadBuffers = copyBuffers;
		}
		while (true) {
			switch (mReadStatus) {
			case STATUS_DONE:
			case STATUS_READ_HEAD:
				if (readHead(tempReadBuffers, tempReadBuffers.length)) {
					mReadStatus = STATUS_READ_BODY;
				} else {
					mReadStatus = STATUS_READ_HEAD;
					mBodyIndex = -1;
					return;
				}
				break;
			case STATUS_READ_BODY:
				if (readBody(tempReadBuffers, tempReadBuffers.length)) {
					mReadStatus = STATUS_READ_HEAD;
				} else {
					return;
				}
				break;
			}
		}
	}

	private boolean readBody(byte[] bytes, int readLength) {
		for (int index = mBodyIndex; index <= readLength - END.length; index++) {
			if (bytes[index] == END[0] && bytes[index + 1] == END[1] && bytes[index + 2] == END[2] && bytes[index + 3] == END[3]) {
				byte[] body = Arrays.copyOfRange(bytes, mBodyIndex, index);
				if (mListener != null) {
					mListener.onReadBytes(body, body.length, mRemoteIp);
				}
				tempReadBuffers = Arrays.copyOfRange(bytes, index + END.length, readLength);
				mBodyIndex = -1;
				return true;
			}
		}
		if (mBodyIndex < readLength) {
			tempReadBuffers = Arrays.copyOfRange(bytes, mBodyIndex, readLength);
		} else {
			tempReadBuffers = new byte[0];
		}
		mBodyIndex = 0;
		return false;
	}

	private boolean readHead(byte[] bytes, int readLength) {
		for (int i = 0; i <= readLength - HEAD.length; i++) {
			if (bytes[i] == HEAD[0] && bytes[i + 1] == HEAD[1] && bytes[i + 2] == HEAD[2] && bytes[i + 3] == HEAD[3]) {
				mBodyIndex = i + HEAD.length;
				return true;
			}
		}
		return false;
	}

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
			parseBuffer(buffer, bytes);
		}
	}

	public void write(byte[] bytes) {
		try {
			mmOutStream.write(HEAD);
			mmOutStream.write(bytes);
			mmOutStream.write(END);
			if (mListener != null) {
				mListener.onWriteBytes(bytes, mRemoteIp);
			}
		} catch (IOException e) {
			onConnectionLost();
		}
	}
}
