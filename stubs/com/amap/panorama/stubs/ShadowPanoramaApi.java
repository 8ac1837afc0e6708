package com.amap.panorama.stubs;

import com.amap.panorama.api.AMapPanoramaCamera;
import com.amap.panorama.util.PanoramaApi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native renderer library panoramaAmapV1.0, which can't be had here: a
 * Robolectric shadow of PanoramaApi's native methods. It keeps what the Java side hands it (the
 * config, the camera, the hide flags, the markers) and answers the getters from that. It draws
 * nothing. Its state is static, as the native library's is: tests call reset() first.
 */
@Implements(PanoramaApi.class)
public class ShadowPanoramaApi {

	/** A marker as the engine holds it */
	public static class Marker {
		public final double latitude;
		public final double longitude;
		public final Object data;
		public volatile boolean visible = true;

		Marker(double latitude, double longitude, Object data) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.data = data;
		}
	}

	public static volatile String config;
	public static volatile float fov;
	public static volatile float pitch;
	public static volatile float heading;
	public static volatile boolean roadDirHidden;
	public static volatile boolean roadNameHidden;
	public static final Map<String, Marker> markers = new ConcurrentHashMap<String, Marker>();

	public static void reset() {
		config = null;
		fov = 75;
		pitch = 0;
		heading = 0;
		roadDirHidden = false;
		roadNameHidden = false;
		markers.clear();
	}

	@Implementation
	protected static boolean nativeOnCreate(String rootpath) {
		return true;
	}

	@Implementation
	protected static void nativeEnvJ2C(String rootpath) {
		config = rootpath;
	}

	@Implementation
	protected static float nativeGetCameraFOV() {
		return fov;
	}

	@Implementation
	protected static void nativeSetCameraFOV(float value) {
		fov = value;
	}

	/** The engine keeps heading and pitch negated (see PanoramaView.setCamera) */
	@Implementation
	protected static AMapPanoramaCamera nativeGetAMapPanoramaCamera() {
		return new AMapPanoramaCamera(fov, -heading, -pitch);
	}

	@Implementation
	protected static void nativeSetAMapPanoramaCamera(float fov, float pitch, float heading, int theTime) {
		ShadowPanoramaApi.fov = fov;
		ShadowPanoramaApi.pitch = pitch;
		ShadowPanoramaApi.heading = heading;
	}

	@Implementation
	protected static void SetHideRoadDir(int flag) {
		roadDirHidden = flag != 0;
	}

	@Implementation
	protected static void SetHideRoadName(int flag) {
		roadNameHidden = flag != 0;
	}

	/** The callers pass the latitude first */
	@Implementation
	protected static boolean nativeAddMarker(double latitude, double longitude, double height, String markerId,
			Object data) {
		markers.put(markerId, new Marker(latitude, longitude, data));
		return true;
	}

	@Implementation
	protected static void nativeclearAllMaker() {
		markers.clear();
	}

	@Implementation
	protected static boolean TurnVisiableMark(String id, boolean visible) {
		Marker marker = markers.get(id);
		if (marker == null) {
			return false;
		}
		marker.visible = visible;
		return true;
	}

	@Implementation
	protected static boolean DelMark(String id) {
		return markers.remove(id) != null;
	}
}
