package com.amap.panorama.stubs;

import com.amap.panorama.api.AMapPanorama;
import com.amap.panorama.api.AMapPanoramaCamera;
import com.amap.panorama.util.PanoramaApi;
import com.amap.panorama.util.PanoramaEvent;
import com.amap.panorama.util.PanoramaStatus;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native renderer library panoramaAmapV1.0, which can't be had here: a
 * Robolectric shadow of PanoramaApi's native methods. It keeps what the Java side hands it (the
 * config, the camera, the hide flags, the markers) and answers the getters from that. It draws
 * nothing, but loads a panorama as the library does: through the Java side's instance methods
 * (the download of its data, the images it shows, the loading callbacks). Of the touch events it
 * is sent, a drag turns the camera and a tap on a marker selects it. Its state is static, as the
 * native library's is: tests call reset() first.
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
	/** The render surface's size, from nativeResize */
	public static volatile int width;
	public static volatile int height;
	public static volatile boolean paused;
	/** Set by a test: the engine can't be made, as on a device whose GL driver fails */
	public static volatile boolean createFails;
	public static volatile boolean stopped;
	/** The name of the thread nativeOnDestroy ran on; null until it has run */
	public static volatile String destroyedOn;
	public static volatile float fov;
	public static volatile float pitch;
	public static volatile float heading;
	public static volatile boolean roadDirHidden;
	public static volatile boolean roadNameHidden;
	public static final Map<String, Marker> markers = new ConcurrentHashMap<String, Marker>();
	/** The panorama loaded last */
	public static volatile AMapPanorama viewPoint;
	/** The ids asked for by nativeSetViewPointWihthID, in order */
	public static final List<String> loads = new CopyOnWriteArrayList<String>();
	/** What each request to the Java side returned, by URL; a road-name strip by "char:" + text */
	public static final Map<String, Object> responses = Collections.synchronizedMap(new LinkedHashMap<String, Object>());

	/** The Java side, as the native library holds it */
	private static PanoramaApi api;
	private static float lastX;
	private static float lastY;

	public static void reset() {
		config = null;
		width = 0;
		height = 0;
		paused = false;
		createFails = false;
		stopped = false;
		destroyedOn = null;
		fov = 75;
		pitch = 0;
		heading = 0;
		roadDirHidden = false;
		roadNameHidden = false;
		markers.clear();
		viewPoint = null;
		loads.clear();
		responses.clear();
	}

	/** Calls one of the Java side's instance methods, as the native library does */
	private static Object callJava(String name, Class<?>[] types, Object... args) {
		try {
			synchronized (ShadowPanoramaApi.class) {
				if (api == null) {
					api = new PanoramaApi();
				}
			}
			Method method = PanoramaApi.class.getDeclaredMethod(name, types);
			method.setAccessible(true);
			return method.invoke(api, args);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Asks the Java side for a URL's bytes, as the renderer does */
	public static Object request(String url) {
		Object result = callJava("nativeOnPanoramaHTTP_Get", new Class<?>[] { String.class }, url);
		responses.put(url, result);
		return result;
	}

	/** Asks the Java side for a vertical strip of glyphs, as the renderer does for road names */
	public static Object charPng(String text) {
		Object result = callJava("nativeGetCharPng", new Class<?>[] { String.class }, text);
		responses.put("char:" + text, result);
		return result;
	}

	private static String config(String key) throws JSONException {
		return new JSONObject(config).getString(key);
	}

	@Implementation
	protected static void nativeSetViewPointWihthID(String id) throws JSONException, IllegalAccessException {
		loads.add(id);
		callJava("nativeOnPanoLoadingStart", new Class<?>[0]);
		Object data = request(String.format(config("vector_json_URL_format"), id));
		if (data == null) {
			// the Java side has reported the failure
			return;
		}
		JSONObject json = new JSONObject(new String((byte[]) data, StandardCharsets.UTF_8));
		AMapPanorama panorama = new AMapPanorama();
		panorama.panoramaID = json.getString("id");
		// fields are set as native code sets them, past the setters
		for (Field field : AMapPanorama.class.getDeclaredFields()) {
			if (json.has(field.getName()) && !json.isNull(field.getName())) {
				field.setAccessible(true);
				if (field.getType() == float.class) {
					field.setFloat(panorama, (float) json.getDouble(field.getName()));
				} else if (field.getType() == String.class) {
					field.set(panorama, json.getString(field.getName()));
				}
			}
		}
		if (!roadDirHidden) {
			request(config("arrow_img"));
			JSONArray links = json.getJSONArray("links");
			for (int i = 0; i < links.length(); i++) {
				request(config(links.getJSONObject(i).getString("dir") + "_img"));
			}
		}
		if (!roadNameHidden && panorama.getRoadname() != null) {
			request("file:///road_name");
			charPng(panorama.getRoadname());
		}
		for (Map.Entry<String, Marker> marker : markers.entrySet()) {
			if (marker.getValue().data == null) {
				request("ID=" + marker.getKey());
			}
		}
		viewPoint = panorama;
		callJava("nativeOnPanoLoadingEnd", new Class<?>[0]);
	}

	/**
	 * A drag turns the camera by the distance moved, a view's width for a whole fov; a single tap
	 * (action 1) near a visible marker selects it.
	 */
	@Implementation
	protected static void nativeSendEvent(PanoramaEvent event) {
		if (width == 0 || height == 0) {
			return;
		}
		if (event.mAction == 0) {
			lastX = event.mX;
			lastY = event.mY;
		} else if (event.mAction == 2) {
			heading += (event.mX - lastX) * fov / width;
			pitch += (event.mY - lastY) * fov / height;
			lastX = event.mX;
			lastY = event.mY;
			reportCamera();
		} else if (event.mAction == 1 && viewPoint != null) {
			for (Map.Entry<String, Marker> marker : markers.entrySet()) {
				float[] place = screenPlace(marker.getValue());
				if (place != null && Math.hypot(event.mX - place[0], event.mY - place[1]) <= 40) {
					callJava("OnMarkClicked", new Class<?>[] { String.class }, marker.getKey());
					return;
				}
			}
		}
	}

	/**
	 * Where a visible marker stands on the view: on the middle line, at its bearing from the
	 * panorama's position against the camera's heading; null when it is hidden or out of view
	 */
	private static float[] screenPlace(Marker marker) {
		double lat1 = Math.toRadians(viewPoint.getLat());
		double lat2 = Math.toRadians(marker.latitude);
		double dLng = Math.toRadians(marker.longitude - viewPoint.getLon());
		double bearing = Math.toDegrees(Math.atan2(Math.sin(dLng) * Math.cos(lat2),
				Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng)));
		// the camera's heading is -heading; the offset is brought into -180..180
		double offset = ((bearing + heading) % 360 + 540) % 360 - 180;
		if (!marker.visible || Math.abs(offset) > fov / 2) {
			return null;
		}
		return new float[] { (float) (width / 2f + offset / fov * width), height / 2f };
	}

	@Implementation
	protected static void nativeResize(int w, int h) {
		width = w;
		height = h;
	}

	@Implementation
	protected static void nativeGetStatus(PanoramaStatus status) {
		status.mQuit = destroyedOn != null;
	}

	@Implementation
	protected static void nativeOnPause() {
		paused = true;
	}

	@Implementation
	protected static void nativeOnResume() {
		paused = false;
	}

	@Implementation
	protected static void nativeStopAnime() {
		stopped = true;
	}

	@Implementation
	protected static void nativeOnDestroy() {
		destroyedOn = Thread.currentThread().getName();
	}

	@Implementation
	protected static AMapPanorama nativeGetViewPoint() {
		return viewPoint;
	}

	@Implementation
	protected static boolean nativeOnCreate(String rootpath) {
		return !createFails;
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
		reportCamera();
	}

	private static void reportCamera() {
		Class<?>[] types = { float.class, float.class, float.class };
		callJava("nativeOnCameraChanged", types, fov, -pitch, -heading);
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
