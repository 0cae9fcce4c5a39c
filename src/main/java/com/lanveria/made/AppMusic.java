package com.lanveria.made;

// Declared for the build; the issue that owns this job writes it whole.
public class AppMusic {
	public void preloadBackgroundMusic(String path) {
	}

	public void playBackgroundMusic(String path, boolean isLoop) {
	}

	public void pauseBackgroundMusic() {
	}

	public void resumeBackgroundMusic() {
	}

	public void rewindBackgroundMusic() {
	}

	public void stopBackgroundMusic() {
	}

	public boolean isBackgroundMusicPlaying() {
		return false;
	}

	public void setBackgroundVolume(float volume) {
	}

	public float getBackgroundVolume() {
		return 0;
	}

	public void end() {
	}

	public void Release() {
	}
}
