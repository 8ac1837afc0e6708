package com.amap.panorama.util;

/**
 * Lets a marker reach the engine of the view it was added to.
 */
public interface MarkerBridge {

	void setMarkerVisible(String markerId, boolean visible);

	void removeMarker(String markerId);
}
