/*
 * Single-method callback notified when the camera screen should close.
 */
package com.lanveria.ddzcamera;

/**
 * 退出相机的回调
 */
public interface ICloseCameraListener {
	void closeCamera();
}
