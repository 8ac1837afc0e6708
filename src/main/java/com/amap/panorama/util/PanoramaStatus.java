package com.amap.panorama.util;

/**
 * Engine state that the native side fills each frame.
 */
public class PanoramaStatus {
	public boolean mQuit;
}
