/*
 * Plays short effects through one SoundPool of five streams. The sound id loaded for each path is
 * cached so each path is loaded once, and the stream ids that each play returns are recorded under
 * the same path. stopAllEffects, unloadEffect and setEffectsVolume act on these recorded streams;
 * a stream that ended on its own stays listed until it is stopped or unloaded. end() releases the
 * pool and creates a fresh one, while Release() only releases it.
 */
package com.lanveria.made;

import android.media.AudioManager;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 音效：一个SoundPool，按文件路径记下加载得到的音效id和它正在播放的流id。预加载也会来自后台线程（ThreadUtil），所以方法都加锁。
 */
public class AppSound {
	private static final int MAX_STREAMS = 5;
	private SoundPool mSoundPool;
	private HashMap<String, Integer> mPathSoundIdMap = new HashMap<String, Integer>(); // 文件路径 -> 音效id
	private HashMap<String, ArrayList<Integer>> mPathStreamIdsMap = new HashMap<String, ArrayList<Integer>>(); // 文件路径 -> 流id
	private float mVolume = 0.5f;

	public AppSound() {
		mSoundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
	}

	public synchronized void preloadEffect(String path) {
		if (!mPathSoundIdMap.containsKey(path)) {
			// SoundPool loads asynchronously, so a play right after the first preload can return 0
			// while the sample is still loading.
			mPathSoundIdMap.put(path, mSoundPool.load(path, 1));
		}
	}

	/**
	 * 返回流id，播放失败时为0；循环播放直到停止。
	 */
	public synchronized int playEffect(String path, boolean isLoop) {
		preloadEffect(path);
		// A loop count of -1 repeats until stopped and 0 plays once; both channels use the shared
		// mVolume, and rate 1.0f is normal speed.
		int streamId = mSoundPool.play(mPathSoundIdMap.get(path), mVolume, mVolume, 1, isLoop ? -1 : 0, 1.0f);
		// A stream id of 0 means the pool could not play, so nothing is recorded for it.
		if (streamId != 0) {
			ArrayList<Integer> streamIds = mPathStreamIdsMap.get(path);
			if (streamIds == null) {
				streamIds = new ArrayList<Integer>();
				mPathStreamIdsMap.put(path, streamIds);
			}
			streamIds.add(streamId);
		}
		return streamId;
	}

	/**
	 * The argument is a stream id as returned by playEffect, passed straight to SoundPool.pause.
	 */
	public synchronized void pauseEffect(int soundId) {
		mSoundPool.pause(soundId);
	}

	public synchronized void resumeEffect(int soundId) {
		mSoundPool.resume(soundId);
	}

	public synchronized void stopEffect(int soundId) {
		mSoundPool.stop(soundId);
		// Removes the id from every path's list, because a stream id alone does not say which path
		// it came from; Integer.valueOf makes this call remove(Object) rather than remove(int
		// index).
		for (ArrayList<Integer> streamIds : mPathStreamIdsMap.values()) {
			streamIds.remove(Integer.valueOf(soundId));
		}
	}

	public synchronized void unloadEffect(String path) {
		ArrayList<Integer> streamIds = mPathStreamIdsMap.remove(path);
		if (streamIds != null) {
			for (Integer streamId : streamIds) {
				mSoundPool.stop(streamId);
			}
		}
		Integer soundId = mPathSoundIdMap.remove(path);
		if (soundId != null) {
			mSoundPool.unload(soundId);
		}
	}

	public synchronized void pauseAllEffects() {
		// autoPause and autoResume act on every active stream in the pool, whether or not it is
		// recorded in the maps.
		mSoundPool.autoPause();
	}

	public synchronized void resumeAllEffects() {
		mSoundPool.autoResume();
	}

	public synchronized void stopAllEffects() {
		for (ArrayList<Integer> streamIds : mPathStreamIdsMap.values()) {
			for (Integer streamId : streamIds) {
				mSoundPool.stop(streamId);
			}
		}
		mPathStreamIdsMap.clear();
	}

	/**
	 * 新音量也作用于正在播放的音效。
	 */
	public synchronized void setEffectsVolume(float volume) {
		mVolume = volume;
		for (ArrayList<Integer> streamIds : mPathStreamIdsMap.values()) {
			for (Integer streamId : streamIds) {
				mSoundPool.setVolume(streamId, volume, volume);
			}
		}
	}

	public synchronized float getEffectsVolume() {
		return mVolume;
	}

	/**
	 * 释放全部音效，换一个新的SoundPool，之后的音效重新加载。
	 */
	public synchronized void end() {
		Release();
		// A released SoundPool cannot be reused, so a new one with the same settings replaces it;
		// Release cleared both maps, so every path loads again.
		mSoundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
	}

	public synchronized void Release() {
		mSoundPool.release();
		mPathSoundIdMap.clear();
		mPathStreamIdsMap.clear();
	}
}
