package com.fensatia.test;

/**
 * One touch point of the stroke PaintView is drawing, in pixels.
 */
public class MyPath {

	public float x;
	public float y;

	public MyPath(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
