package com.amap.panorama.util;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.amap.panorama.api.AMapPanoramaCamera;
import com.amap.panorama.api.AMapPanoramaMarker;

/**
 * Callbacks for a PanoramaView's camera, marker, item and loading changes. isItemSelected and
 * isItemVisible are queries the implementer answers.
 */
public  interface PanoramaViewListener {

	void onCameraUpdated(AMapPanoramaCamera camera, boolean animate);

	void onMarkerUpdated(PanoramaView view, AMapPanoramaMarker marker);

	void onViewCleared();

	void onItemMoved(PanoramaView view, Point startOffset);

	void onItemPositionChanged(PanoramaView view, Point currentOffset);

	void onIconChanged(Bitmap icon);

	void onItemAdded(PanoramaView view);

	void onItemRemoved(PanoramaView view);

	boolean isItemSelected(PanoramaView view);

	boolean isItemVisible(PanoramaView view);
	
	void onPanoLoadingStart();
	
	void onPanoLoadingEnd();
	
}
