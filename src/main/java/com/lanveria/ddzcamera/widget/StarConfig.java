/*
 * Plain mutable holder for one star's drawing data: position, type, size, a start angle and an
 * angle offset. Each is an int with its own getter and setter, and nothing is validated.
 */
package com.lanveria.ddzcamera.widget;

/**
 * 一颗星星的位置、类型、大小与旋转角度
 */
public class StarConfig {
	private int X;
	private int Y;
	private int Star_type;
	private int Width;
	private int Height;
	private int FromDegree;
	private int OffsetDegree;

	public int getX() {
		return X;
	}

	public void setX(int x) {
		X = x;
	}

	public int getY() {
		return Y;
	}

	public void setY(int y) {
		Y = y;
	}

	public int getStar_type() {
		return Star_type;
	}

	public void setStar_type(int star_type) {
		Star_type = star_type;
	}

	public int getWidth() {
		return Width;
	}

	public void setWidth(int width) {
		Width = width;
	}

	public int getHeight() {
		return Height;
	}

	public void setHeight(int height) {
		Height = height;
	}

	public int getFromDegree() {
		return FromDegree;
	}

	public void setFromDegree(int fromDegree) {
		FromDegree = fromDegree;
	}

	public int getOffsetDegree() {
		return OffsetDegree;
	}

	public void setOffsetDegree(int offsetDegree) {
		OffsetDegree = offsetDegree;
	}
}
