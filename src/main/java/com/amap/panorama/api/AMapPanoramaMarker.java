package com.amap.panorama.api;

import android.graphics.Bitmap;

import com.amap.panorama.util.MarkerBridge;

public class AMapPanoramaMarker {
	private LatLng latLng;
	private String markerId;
	private Object userObject;
	private boolean visible;
	private Bitmap icon;
	/**
	 * Static, so one bridge serves every marker. Each new AMapPanoramaView replaces it, so
	 * visibility and removal reach the most recently constructed view's engine.
	 */
	private static MarkerBridge markerBridge;

	/** Construct This Marker from an LatLng object */
	public AMapPanoramaMarker(LatLng latlng) {
		this.latLng = latlng;
		this.markerId = "";
		this.visible = true;
		this.icon = null;
	}

	public AMapPanoramaMarker() {
		this.latLng = null;
		this.markerId = "";
		this.visible = true;
		this.icon = null;
	}

	/** Get AMapPanoramaMarker Latitude and Longitude */
	public LatLng getLatlng() {
		return this.latLng;
	}

	/** Get AMapPanoramaMarker markerId */
	public String getId() {
		return this.markerId;
	}

	/** Get AMapPanoramaMarker userObject */
	public Object getObject() {
		return this.userObject;
	}

	/** Get AMapPanoramaMarker visibilited */
	public boolean isVisible() {
		return visible;
	}

	 /** Get AMapPanoramaMarker icon image */
    public Bitmap getIcon(){
    	return icon; 
    }
	
	/** Set AMapPanoramaMarker Latitude and Longitude */
	public void setLatlng(LatLng latlng) {
		this.latLng = latlng;
	}

	/** Set AMapPanoramaMarker markerId */
	public void setId(String markerId) {
		this.markerId = markerId;
	}

	/** Set AMapPanoramaMarker userObject */
	public void setObject(Object object) {
		this.userObject = object;
	}

	/** Set AMapPanoramaMarker visible */
	public void setVisible(boolean visible) {
		// The field changes even without a bridge; the engine is told only when one is set.
		this.visible = visible;
		if (markerBridge != null) {
			markerBridge.setMarkerVisible(this.markerId, this.visible);
		}
	}

	/** Set AMapPanoramaMarker icon image */
    public void setIcon(Bitmap icon){
    	
    	// Only stores the bitmap; unlike setVisible, nothing is sent to the engine.
    	this.icon = icon;
    }
	
	/** Remove this AMapPanoramaMarker */
	public void remove() {
		// Does nothing without a bridge; the marker's own fields are left unchanged either way.
		if (markerBridge != null) {
			markerBridge.removeMarker(this.markerId);
		}
	}

	protected static void setIMarker(MarkerBridge markerBridge) {

		AMapPanoramaMarker.markerBridge = markerBridge;
	}

	public String toString() {

		return "AMapPanoramaMarker [Latlng " + latLng + " id " + markerId + " visble " + visible + "]";
	}

}
