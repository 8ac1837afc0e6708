package com.amap.panorama.api;

/**
 * Camera of a panorama: zoom is the field of view in degrees, heading and pitch are angles in
 * degrees.
 */
public class AMapPanoramaCamera {
	private float zoom;
	private float heading;
	private float pitch;

	public AMapPanoramaCamera(float zoom, float heading, float pitch) {
		this.zoom = zoom;
		this.heading = heading;
		this.pitch = pitch;
	}

	/** Get AMapPanoramaCamera zoom */
	public float getZoom() {
		return zoom;
	}

	/** Get AMapPanoramaCamera heading */
	public float getHeading() {
		return heading;
	}

	/** Get AMapPanoramaCamera pitch */
	public float getPitch() {
		return pitch;
	}

	/** Change AMapPanoramaCamera zoom */
	public void changeZoom(float zoom) {
		this.zoom = zoom;
	}

	/** Change AMapPanoramaCamera heading */
	public void changeHeading(float heading) {
		this.heading = heading;
	}

	/** Change AMapPanoramaCamera pitch */
	public void changePitch(float pitch) {
		this.pitch = pitch;
	}
}
