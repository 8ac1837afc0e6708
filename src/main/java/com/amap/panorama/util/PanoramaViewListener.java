/*
 * Declares the events a panorama view reports to its listener; implementers must supply every
 * method, and only the two loading hooks return a value, a boolean handed back to their caller.
 */
package com.amap.panorama.util;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.amap.panorama.api.AMapPanoramaCamera;
import com.amap.panorama.api.AMapPanoramaMarker;

/**
 * Callbacks for a PanoramaView's loading, touch, marker, screenshot and camera events, raised on
 * the main thread.
 */
public  interface PanoramaViewListener {

	void onCameraChanged(AMapPanoramaCamera camera, boolean trigeredByGesture);

	void onMarkerClick(PanoramaView view, AMapPanoramaMarker marker);

	void onShowMessage();

	void onClick(PanoramaView view, Point point);

	void onLongClick(PanoramaView view, Point point);

	void onScreenShot(Bitmap screenShotBitmap);

	void onWillMove(PanoramaView view);

	void onMoved(PanoramaView view);

	boolean onLoadingStart(PanoramaView view);

	boolean onLoadingFinished(PanoramaView view);
	
	void onLoadError();
	
	void onLoadFailed();
	
}
