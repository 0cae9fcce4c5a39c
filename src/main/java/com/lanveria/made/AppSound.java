package com.lanveria.made;

// Declared for the build; the issue that owns this job writes it whole.
public class AppSound {
	public void preloadEffect(String path) {
	}

	public int playEffect(String path, boolean isLoop) {
		return 0;
	}

	public void pauseEffect(int soundId) {
	}

	public void resumeEffect(int soundId) {
	}

	public void stopEffect(int soundId) {
	}

	public void unloadEffect(String path) {
	}

	public void pauseAllEffects() {
	}

	public void resumeAllEffects() {
	}

	public void stopAllEffects() {
	}

	public void setEffectsVolume(float volume) {
	}

	public float getEffectsVolume() {
		return 0;
	}

	public void end() {
	}

	public void Release() {
	}
}
