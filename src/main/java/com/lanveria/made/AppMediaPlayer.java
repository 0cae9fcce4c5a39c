/*
 * Plays one audio file through a single MediaPlayer, taking the file path, start progress and
 * volume from the "event_mediaPlayer" dictionary and reporting playback progress back to Lua.
 * play() either restarts the file that is already loaded, or loads a new one and sets isStartPlay
 * so the prepared listener seeks and starts it; preload() loads without starting. While audio
 * plays, a timer posts the position and duration to the Lua thread once per second. Completion
 * posts a final report and resets the player. The control methods run their work inline while
 * holding the syncByte lock, which the timer task also takes.
 */
package com.lanveria.made;

import android.media.MediaPlayer;

import com.lanveria.engineddz.Game;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AppMediaPlayer {
	private boolean isStartPlay;
	private float mLeftVolume;
	private String mFilePath; // 当前加载的音频文件路径
	private MediaPlayer mPlayer;
	private float mRightVolume;
	private Timer mTimer; // 播放时间定时器
	TimerTask mTimerTask; // 播放时间定时器任务

	private static final String kDuration = "totalDuration";
	/**
	 * Dictionary shared with the game side: play, preload and setVolume read their inputs from it,
	 * and noticePercentage writes its report into it.
	 */
	private static final String kMediaPlayer = "event_mediaPlayer";
	private static final String kMediaPlayerFilePath = "mediaPlayerFilePath";
	/**
	 * Name of the Lua function that is called after each report's values are written.
	 */
	private static final String kMediaPlayerTimePeriod = "event_mediaPlayer_play_timer_period";
	private static final String kPlayDuration = "playDuration";
	private int mTotalDuration; // 音频总长度
	/**
	 * Captured by pause() and used by resume() as the position to seek back to.
	 */
	private int mPausePostion = 0; // 暂停时的进度(单位:毫秒)
	private int mPlayPostion = 0; // 当前的进度(单位:毫秒)
	/**
	 * Fraction of the track, from 0.0 to 1.0; the default 0.0 means no seek, because seekAudio
	 * ignores progress of 0 or less.
	 */
	private double mSeekProgress = 0.0;
	private static AppMediaPlayer audioMediaPlayer;
	/**
	 * Zero-length array used only as a monitor, shared by the control methods and the timer task.
	 */
	private Byte[] syncByte = new Byte[0];

	/**
	 * RunOnThread runs inline, so the player exists as soon as the constructor returns.
	 */
	public AppMediaPlayer() {
		RunOnThread(new Runnable() {
			@Override
			public void run() {
				synchronized (syncByte) {
					initData();
				}
			}
		});

	}

	/**
	 * Nulls both fields after cancelling, so a second call does nothing and startTimer always
	 * builds a fresh pair.
	 */
	private void cancelTimer() {
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}

		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Creates the shared instance on the first call and returns the same object afterwards.
	 */
	public static AppMediaPlayer getInstance() {
		if (audioMediaPlayer == null) {
			audioMediaPlayer = new AppMediaPlayer();
		}

		return audioMediaPlayer;
	}

	private void initData() {
		mLeftVolume = mRightVolume = 0.5f;
		isStartPlay = false;
		mPlayer = new MediaPlayer();
		mPlayer.setVolume(mLeftVolume, mRightVolume);
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Only play() sets this flag and preload() clears it, so preparing via preload() does
				// not start playback here.
				if (isStartPlay) {
					seekAudio(mSeekProgress);
					mp.start();
					startTimer();
				}
			}
		});
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Position is set to the total before reporting, so the last report reads 100%;
				// noticePercentage copies mFilePath before it is cleared here, so the report still
				// names the finished file.
				isStartPlay = false;
				cancelTimer();
				mPlayPostion = mTotalDuration;
				noticePercentage();
				// With the path cleared, a later play() of the same file takes the load branch
				// again.
				mFilePath = null;
				mp.reset();
			}
		});
	}

	/**
	 * Prepares synchronously; any exception is printed and leaves mFilePath null.
	 */
	private void loadAudio(String filePath) {
		if (mPlayer != null) {
			try {
				// Recorded once loaded, so play() with this path later takes the already-loaded
				// branch; a path that failed to load is not kept.
				mFilePath = null;
				mPlayer.reset();
				mPlayer.setDataSource(filePath);
				mPlayer.prepare();
				mFilePath = filePath;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void noticePercentage() {
		// The path is taken when the report is posted; the durations are read when the runnable
		// runs on the Lua thread.
		final String filePath = mFilePath;
		AppActivity.mActivity.runOnLuaThread(new Runnable() {

			@Override
			public void run() {
				AppActivity.dict_set_string(kMediaPlayer, kMediaPlayerFilePath,
						filePath);
				AppActivity.dict_set_int(kMediaPlayer, kDuration,
						mTotalDuration);
				AppActivity.dict_set_int(kMediaPlayer, kPlayDuration,
						mPlayPostion);
				AppActivity.call_lua(kMediaPlayerTimePeriod);
			}
		});
	}

	private void seekAudio(double progress) {
		if (mPlayer != null && (progress > 0)) {
			mTotalDuration = mPlayer.getDuration();
			// Example: progress 0.25 with a 200000 ms duration seeks to 50000 ms.
			double position = progress * mTotalDuration;
			mPlayer.seekTo((int) position);
		}
	}

	/**
	 * The first tick runs at once and then every 1000 ms; ticks report only while the player is
	 * playing, and the task cancels itself once the position reaches the duration.
	 */
	private void startTimer() {
		cancelTimer();
		mTimer = new Timer();
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				synchronized (syncByte) {
					if (mPlayer != null && mPlayer.isPlaying()) {
						mPlayPostion = mPlayer.getCurrentPosition();
						mTotalDuration = mPlayer.getDuration();
						noticePercentage();
						if (mPlayPostion >= mTotalDuration) {
							cancelTimer();
						}
					}
				}
			}
		};

		if (mTimer != null && mTimerTask != null) {
			mTimer.schedule(mTimerTask, 0, 1000);
		}
	}

	/**
	 * Runs the runnable synchronously on the caller's thread.
	 */
	void RunOnThread(Runnable r) {
		r.run();
	}

	/**
	 * setVolume keeps both channels equal, so this returns the value last set (0.5 initially).
	 */
	public float getVolume() {
		return (mLeftVolume + mRightVolume) / 2;
	}

	/**
	 * The timer is left running; its ticks report nothing while the player is paused.
	 */
	public void pause() {
		RunOnThread(new Runnable() {
			@Override
			public void run() {
				synchronized (syncByte) {
					mPausePostion = mPlayer.getCurrentPosition();
					mPlayer.pause();
				}
			}
		});
	}

	public void play() {
		// 需要播放的音频资源
		final String playPath = Game.dict_get_string(kMediaPlayer,
				"filePath");
		// 播放的进度(0.0 - 1.0)
		mSeekProgress = Game.dict_get_double(kMediaPlayer, "progress",
				0.0);
		RunOnThread(new Runnable() {
			@Override
			public void run() {
				synchronized (syncByte) {
					// 当前播放的音频与已经加载的音频一致,进行播放操作
					if (playPath.equals(mFilePath)) {
						try {
							// Needed after stop(); if the player is still prepared, this throws
							// IllegalStateException, which is printed, and playback still starts.
							mPlayer.prepare();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Seeks once prepared: a stopped player cannot seek.
						seekAudio(mSeekProgress);
						mPlayer.start();
						startTimer();
					} else {
						// 加载新的音频,并设置标记,等待播放
						isStartPlay = true;
						loadAudio(playPath);
					}
				}
			}
		});
	}

	/**
	 * loadAudio clears mFilePath and restores it only if loading succeeds.
	 */
	public void preload() {
		// 需要预加载的音频资源
		mFilePath = Game.dict_get_string(kMediaPlayer, "filePath");
		RunOnThread(new Runnable() {
			@Override
			public void run() {
				synchronized (syncByte) {
					isStartPlay = false;
					loadAudio(mFilePath);
				}
			}
		});
	}

	/**
	 * Must be the last call, because the other control methods use mPlayer without a null check.
	 */
	public void release() {
		RunOnThread(new Runnable() {
			@Override
			public void run() {
				synchronized (syncByte) {
					cancelTimer();
					mPlayer.release();
					mPlayer = null;
				}
			}
		});

	}

	/**
	 * Any timer still scheduled from play() resumes reporting once the player is playing again.
	 */
	public void resume() {
		RunOnThread(new Runnable() {
			@Override
			public void run() {
				synchronized (syncByte) {
					mPlayer.seekTo(mPausePostion);
					mPlayer.start();
				}
			}
		});
	}

	public void setVolume() {
		// Applies one value to both channels, defaulting to 0.5.
		mLeftVolume = mRightVolume = (float) Game.dict_get_double(
				kMediaPlayer, "volume", 0.5);
		RunOnThread(new Runnable() {
			@Override
			public void run() {
				synchronized (syncByte) {
					mPlayer.setVolume(mLeftVolume, mRightVolume);
				}
			}
		});

	}

	public void stop() {
		RunOnThread(new Runnable() {
			@Override
			public void run() {
				synchronized (syncByte) {
					mPlayer.stop();
				}
			}
		});
	}
}
