/*
 * Turns a byte stream that arrives in arbitrary chunks back into the frames that write produced.
 * parseBuffer appends each chunk to a carry-over buffer and alternates readHead and readBody until
 * one of them runs out of bytes. The state, the body start and the leftover bytes persist between
 * calls without locking, so each stream needs its own instance, fed from one thread.
 */
package com.lanveria.entity.battle;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * 对战连接（蓝牙、Wi-Fi）共用的分包：包头 数据 包尾。
 * 读到的字节交给 parseBuffer，每个完整的数据包交给 OnFrameListener。
 */
public class BattleFrameParser {
	// 数据结构：
	// 包头 数据 包尾
	// HEAD byte[] END
	private static final int STATUS_DONE = 0;
	private static final int STATUS_READ_HEAD = 1;
	private static final int STATUS_READ_BODY = 2;
	private int mReadStatus = STATUS_DONE;

	private int mBodyIndex = -1;
	private byte[] tempReadBuffers = null;

	/**
	 * Four-byte markers; a body must never contain the END sequence, or it would be cut short
	 * there.
	 */
	private static final byte[] HEAD = { -62, -104, -62, -103 };
	private static final byte[] END = { -62, -102, -62, -101 };

	private final OnFrameListener mListener;

	public BattleFrameParser(OnFrameListener listener) {
		mListener = listener;
	}

	public static void write(OutputStream out, byte[] bytes) throws IOException {
		out.write(HEAD);
		out.write(bytes);
		out.write(END);
	}

	public void parseBuffer(byte[] buffers, int readLength) {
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
				// Example: chunk one is HEAD plus ab, and chunk two is c plus END. Call one finds
				// the head, keeps ab and waits; call two finds END at index 3, emits abc, and
				// stops on the empty remainder.
				if (readHead(tempReadBuffers, tempReadBuffers.length)) {
					mReadStatus = STATUS_READ_BODY;
				} else {
					// Without a head the whole buffer is kept, so a head split across two chunks
					// is found once the rest arrives.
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
		// Scans from the body start; between calls the buffer is trimmed so that this start is
		// index 0.
		for (int index = mBodyIndex; index <= readLength - END.length; index++) {
			if (bytes[index] == END[0] && bytes[index + 1] == END[1] && bytes[index + 2] == END[2] && bytes[index + 3] == END[3]) {
				byte[] body = Arrays.copyOfRange(bytes, mBodyIndex, index);
				mListener.onFrame(body);
				// Bytes after END stay for the next frame, which the loop in parseBuffer looks for
				// at once.
				tempReadBuffers = Arrays.copyOfRange(bytes, index + END.length, readLength);
				mBodyIndex = -1;
				return true;
			}
		}
		if (mBodyIndex < readLength) {
			// Keeping only the partial body drops anything that came before the head.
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

	public interface OnFrameListener {
		void onFrame(byte[] body);
	}
}
