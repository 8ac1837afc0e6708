package com.amap.panorama.util;

import com.amap.panorama.api.AMapPanorama;

/**
 * Events of the native engine, raised by PanoramaApi on the thread the engine runs on.
 */
public interface PanoramaCallBack {

	/** A new panorama starts loading */
	void onSceneReset();

	/** A panorama has loaded */
	void onPanoramaLoaded(AMapPanorama panorama);

	/** The first panorama has loaded, before onPanoramaLoaded */
	void onPanoramaChanged(AMapPanorama panorama);

	/** A marker was tapped */
	void onMarkerSelected(String markerId);

	/** A tap outside every control */
	void onStateChanged(int state);

	/** A download failed */
	void onLoadFailed();

	/** The camera has turned or zoomed */
	void onCameraChanged(float heading, float tilt, float zoom);
}
