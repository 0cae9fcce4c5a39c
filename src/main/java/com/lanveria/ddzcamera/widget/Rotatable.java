/*
 * Implemented by views that can be turned to a given angle, with or without animation.
 */
package com.lanveria.ddzcamera.widget;

/**
 * 可旋转的控件
 */
public interface Rotatable {
	void setOrientation(int degrees, boolean animation);
}
