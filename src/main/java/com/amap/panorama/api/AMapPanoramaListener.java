package com.amap.panorama.api;

import android.graphics.Bitmap;
import android.graphics.Point;

/**
 * Callbacks raised by AMapPanoramaView, each only while a listener is registered.
 */
public interface AMapPanoramaListener {
	
	/* Called before the view moves to a panorama by latlng */
	public void onWillMoveToPanoramaByLatlng(AMapPanoramaView streetView);

	/* Called after the view has moved to a panorama by latlng */
	public void onMovedToPanoramaByLatlng(AMapPanoramaView streetView);
	
	/* Panorama screenshot result */
	public void onPanoramaScreenShot(Bitmap screenshot);
	
	/* The panorama camera has changed */
	public void onCamercaChanged( AMapPanoramaCamera camera,boolean trigeredByGesture);
	
	/* A single Tap on Marker */
	void onPanoramaMarkerClick(AMapPanoramaView streetView, AMapPanoramaMarker marker);
	
	/* A single Tap on AMapPanoramaView */
	void onPanoramaViewClick(AMapPanoramaView streetView, Point point);
	
	/* A long press on AMapPanoramaView */
	void onPanoramaViewLongClick(AMapPanoramaView streetView, Point point);
	
	/* Cannot load this panorama */
	public void onPanoramaLoadFailed();
}
