package com.amap.panorama.util;

/**
 * One touch input for the native engine: the MotionEvent action (or 1 for a single tap, 3 for a
 * double tap) and its position in view pixels.
 */
public class PanoramaEvent {
	public int mAction;
	public float mX;
	public float mY;
}
