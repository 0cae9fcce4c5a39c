/*
 * Plays one background track through a single MediaPlayer and remembers the loaded path in
 * mCurrentPath. Replaying the same file reuses the prepared player, while a new path first
 * releases the old one through end(). Playing always goes through preload and then rewind, which
 * stops, re-prepares and restarts the track from zero. mIsPaused records only a pause made by
 * pauseBackgroundMusic, so resume does nothing after a stop or a fresh load. The volume is kept in
 * mVolume even when there is no player, and each new player gets it.
 */
package com.lanveria.made;

import android.media.MediaPlayer;

/**
 * 背景音乐：只用一个MediaPlayer。引擎在GL线程调用，预加载也会来自后台线程（ThreadUtil），所以方法都加锁。
 */
public class AppMusic {
	private MediaPlayer mBackgroundMediaPlayer; // 背景音乐播放器
	private String mCurrentPath; // 当前加载的音乐文件路径
	private boolean mIsPaused;
	/**
	 * Every player created later gets this value, so a volume set before any track loads still
	 * takes effect.
	 */
	private float mVolume = 0.5f;

	/**
	 * 加载音乐文件；已经加载的同一文件不再重复加载，换文件时释放旧的播放器。
	 */
	public synchronized void preloadBackgroundMusic(String path) {
		if (mBackgroundMediaPlayer != null && path.equals(mCurrentPath)) {
			return;
		}
		end();
		mBackgroundMediaPlayer = createMediaPlayer(path);
		// The path stays null when creation failed, so the next preload of the same path tries
		// again instead of returning early.
		mCurrentPath = mBackgroundMediaPlayer == null ? null : path;
	}

	/**
	 * 从头播放，文件无法打开时不播放。
	 */
	public synchronized void playBackgroundMusic(String path, boolean isLoop) {
		preloadBackgroundMusic(path);
		if (mBackgroundMediaPlayer == null) {
			return;
		}
		mBackgroundMediaPlayer.setLooping(isLoop);
		// Rewind restarts even a player that is already playing, so calling play twice with the
		// same path starts the track over.
		rewindBackgroundMusic();
	}

	public synchronized void pauseBackgroundMusic() {
		if (mBackgroundMediaPlayer != null && mBackgroundMediaPlayer.isPlaying()) {
			mBackgroundMediaPlayer.pause();
			mIsPaused = true;
		}
	}

	public synchronized void resumeBackgroundMusic() {
		// Only resumes after a pause made here; a stopped player must be re-prepared, which only
		// rewind does.
		if (mBackgroundMediaPlayer != null && mIsPaused) {
			mBackgroundMediaPlayer.start();
			mIsPaused = false;
		}
	}

	public synchronized void rewindBackgroundMusic() {
		if (mBackgroundMediaPlayer == null) {
			return;
		}
		try {
			// 停止后重新准备，再从头开始
			mBackgroundMediaPlayer.stop();
			mBackgroundMediaPlayer.prepare();
			mBackgroundMediaPlayer.seekTo(0);
			mBackgroundMediaPlayer.start();
			mIsPaused = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void stopBackgroundMusic() {
		if (mBackgroundMediaPlayer != null) {
			mBackgroundMediaPlayer.stop();
			mIsPaused = false;
		}
	}

	public synchronized boolean isBackgroundMusicPlaying() {
		return mBackgroundMediaPlayer != null && mBackgroundMediaPlayer.isPlaying();
	}

	public synchronized void setBackgroundVolume(float volume) {
		mVolume = volume;
		if (mBackgroundMediaPlayer != null) {
			mBackgroundMediaPlayer.setVolume(volume, volume);
		}
	}

	public synchronized float getBackgroundVolume() {
		return mVolume;
	}

	/**
	 * 释放播放器，之后的播放会重新加载文件。
	 */
	public synchronized void end() {
		if (mBackgroundMediaPlayer != null) {
			mBackgroundMediaPlayer.release();
			mBackgroundMediaPlayer = null;
		}
		mCurrentPath = null;
		mIsPaused = false;
	}

	public void Release() {
		end();
	}

	private MediaPlayer createMediaPlayer(String path) {
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.prepare();
			player.setVolume(mVolume, mVolume);
			return player;
		} catch (Exception e) {
			e.printStackTrace();
			player.release();
			return null;
		}
	}
}
