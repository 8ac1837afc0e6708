/*
 * Bridges a native panorama renderer and Java: static native methods drive rendering, camera, UI
 * flags and markers, while the instance methods receive events and resource requests from the
 * native side. Events are forwarded to the static PanoramaCallBack when one is set. Resource
 * requests enter through nativeOnPanoramaHTTP_Get, which serves marker icons as PNG bytes, bundled
 * arrow and road-name assets, or downloads with retries. Shared static state (context, callback,
 * marker list, pause and first-load flags, default pitch) must be set through the static setters
 * before these callbacks need it, and the pause flag makes most request paths return null.
 */
package com.amap.panorama.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.RemoteException;

import com.amap.panorama.api.AMapPanorama;
import com.amap.panorama.api.AMapPanoramaCamera;
import com.amap.panorama.api.AMapPanoramaMarker;

import java.io.ByteArrayOutputStream;
import java.net.UnknownHostException;
import java.util.concurrent.CopyOnWriteArrayList;

public class PanoramaApi {

	/**
	 * Searched by findMarker to resolve icons for ID= requests; it is iterated directly, so
	 * setMarkerNative must run before any such request.
	 */
	private static CopyOnWriteArrayList<AMapPanoramaMarker> markers;
	private static Context mContext;
	/**
	 * Stays true until the first panorama finishes loading; setfirstload(true) re-arms the
	 * one-time default camera setup in nativeOnPanoLoadingEnd.
	 */
	private static boolean firstload = true;
	/**
	 * May be null; every path that uses it checks first.
	 */
	private static PanoramaCallBack mCallBack;
	/**
	 * Passed as the pitch, not the heading, of the first camera set in nativeOnPanoLoadingEnd.
	 */
	private static int mDefaultCameraAngle = 11;
	/**
	 * 本地方法Native 方法, C++底层渲染接口开始
	 */
	protected static native boolean nativeOnCreate(String rootpath);

	protected static native void nativeSendEvent(PanoramaEvent event);

	protected static native void nativeEnvJ2C(String rootpath);

	protected static native void nativeDrawIteration();

	protected static native void nativeGetStatus(PanoramaStatus status);

	protected static native void nativeOnPause();

	protected static native void nativeOnResume();

	protected static native void nativeStopAnime();

	protected static native void nativeOnDestroy();

	protected static native void nativeResize(int width, int height);

	protected static native void nativeSetViewPointWihthID(String viewpointid);

	protected static native AMapPanorama nativeGetViewPoint();

	protected static native float nativeGetCameraFOV();

	protected static native void nativeSetCameraFOV(float fov);

	protected static native AMapPanoramaCamera nativeGetAMapPanoramaCamera();

	protected static native void nativeSetAMapPanoramaCamera(float fov,
			float pitch, float heading, int theTime);

	protected static native void SetVerticalAngleBottom(
			float verticalAngleBottom);

	protected static native void nativeSetFovThreshold(float threshold);

	protected static native void nativeSetHideUI(int flag);

	protected static native void SetHideRoadDir(int flag);

	protected static native void SetHideRoadName(int flag);

	protected static native boolean nativeAddMarker(double longitude,
			double latitude, double height, String markerId, Object data);

	protected static native void nativeclearAllMaker();

	protected static native boolean TurnVisiableMark(String id, boolean visiable);

	protected static native boolean DelMark(String id);
	/**
	 * 控制是否第一次加载的标签
	 * 
	 * @param isfirstload
	 *            是否是第一次加载
	 */
	protected static void setfirstload(boolean isfirstload) {
		firstload = isfirstload;
	}

	/**
	 * 获取第一次加载的标签
	 */
	protected static boolean getfirstload() {
		return firstload;
	}

	protected static Context getContext() {
		return mContext;
	}

	protected static void setContext(Context context) {
		mContext = context;
		// The default marker bytes come from here, so until setContext runs, MarkFlag requests and
		// icon-less markers yield null.
		defMark = AssetLoader.loadAsset(mContext, "MarkFlag.png");
	}

	// 第一次进入全景时，默认视角设定为这个值
	protected static void setDefaultCameraAngle(int angle) {
		mDefaultCameraAngle = angle;
	}

	protected static void setCallBack(PanoramaCallBack callback) {
		mCallBack = callback;
	}

	public static void setMarkerNative(
			CopyOnWriteArrayList<AMapPanoramaMarker> mMarkerList) {
		// Keeps the caller's list itself; CopyOnWriteArrayList lets findMarker iterate a snapshot
		// while the list is changed elsewhere.
		markers = mMarkerList;
	}

	private static boolean isPause = false;

	protected static void setPaused(boolean activityPausedFlag) {
		isPause = activityPausedFlag;
	}

	protected static boolean getPaused() {
		return isPause;
	}

	/**
	 * C++->JAVA接口
	 */
	protected void nativeLocationChange(float longitude, float latitude) {
	}

	/**
	 * The native order is fov, pitch, heading; the callback receives them reversed as heading,
	 * pitch, fov.
	 */
	protected void nativeOnCameraChanged(float fov, float pitch, float heading) {

		if (mCallBack != null) {
			mCallBack.onCameraChanged(heading, pitch, fov);
		}
	}

	protected void nativeonClickNonFuncArea(int expand) {
		if (mCallBack != null) {
			mCallBack.onStateChanged(expand);
		}

	}

	protected void OnUIHide(int UIMask) {

	}

	protected void OnStreetToScene(String tzqh) {

	}

	protected void OnMarkClicked(String markerID) {
		if (mCallBack != null) {
			mCallBack.onMarkerSelected(markerID);
		}
	}

	/**
	 * The start of every panorama load is reported as a scene reset.
	 */
	protected void nativeOnPanoLoadingStart() {
		if (mCallBack != null) {
			mCallBack.onSceneReset();
		}
	}

	/**
	 * Runs after each load; only the first one sets the camera and reports onPanoramaChanged,
	 * while every load reports onPanoramaLoaded with a fresh viewpoint query.
	 */
	protected void nativeOnPanoLoadingEnd() {
		if (firstload == true) {
			// Cleared before the camera is set so later loads skip this block.
			firstload = false;
			AMapPanorama amappanorama = nativeGetViewPoint();
			if (amappanorama != null) {
				float angle = amappanorama.getRFHeading();
				// With the default of 11 this applies fov 75, pitch 11 and the viewpoint's own
				// heading, with a time of 0.
				nativeSetAMapPanoramaCamera(75, // fov
						mDefaultCameraAngle, // pitch
						angle, // heading
						0); // theTime
			}
			if (mCallBack != null) {
				// Reported even when the viewpoint was null.
				mCallBack.onPanoramaChanged(amappanorama);
			}
		}
		if (mCallBack != null) {
			mCallBack.onPanoramaLoaded(nativeGetViewPoint());
		}
	}

	protected Object nativeOnPanoramaHTTP_Get(String url) {

		// Any url containing one of these markers anywhere is served; all others return null to
		// the native side.
		if (url.indexOf("file:///") != -1 || url.indexOf("http://sv.amap.com") != -1 || url.indexOf("ID=") != -1)
			return loadResource(url, 0);

		return null;

	}

	/**
	 * Returns bytes or whatever AssetLoader yields, or null when paused or failed; trytime counts
	 * retries after unknown-host errors.
	 */
	private Object loadResource(String url, int trytime) {

		if (isPause == true) {
			return null;
		}

		byte[] data = null;

		if (url.indexOf("ID=") != -1) {

			if (isPause == true) {
				return null;
			}

			// The id is everything after the first three characters, so ID=shop7 gives shop7.
			return getMarkerIcon(url.substring("ID=".length()));
		}

		try {
			if (url.indexOf("file:///") != -1) {
				String filename = url.substring("file:///".length());

				if (filename.equals("east")) {

					if (isPause == true) {
						return null;
					}

					return AssetLoader.loadAsset(mContext, "real_arrow_east.png");

				} else if (filename.equals("north")) {

					if (isPause == true) {
						return null;
					}

					return AssetLoader.loadAsset(mContext, "real_arrow_north.png");
				} else if (filename.equals("south")) {

					if (isPause == true) {
						return null;
					}

					return AssetLoader.loadAsset(mContext, "real_arrow_south.png");
				} else if (filename.equals("west")) {

					if (isPause == true) {
						return null;
					}

					return AssetLoader.loadAsset(mContext, "real_arrow_west.png");
				} else if (filename.equals("east_north")) {

					if (isPause == true) {
						return null;
					}

					return AssetLoader.loadAsset(mContext, "real_arrow_northeast.png");
				} else if (filename.equals("east_south")) {

					if (isPause == true) {
						return null;
					}

					return AssetLoader.loadAsset(mContext, "real_arrow_southeast.png");
				} else if (filename.equals("west_north")) {

					if (isPause == true) {
						return null;
					}

					return AssetLoader.loadAsset(mContext, "real_arrow_northwest.png");
				} else if (filename.equals("west_south")) {

					if (isPause == true) {
						return null;
					}

					return AssetLoader.loadAsset(mContext, "real_arrow_southwest.png");
				} else if (filename.equals("arrow")) {

					if (isPause == true) {
						return null;
					}

					return AssetLoader.loadAsset(mContext, "real_arrow.png");
				} else if (filename.equals("road_name")) {

					if (isPause == true) {
						return null;
					}

					return AssetLoader.loadAsset(mContext, "real_roadname.png");

				} else if (filename.equals("MarkFlag")) {

					if (isPause == true) {
						return null;
					}

					return defMark;

				}

			}

			if (isPause == true) {
				return null;
			}

			data = AssetLoader.loadUrl(url, mContext);
			// Checked again after the download so data fetched while pausing is dropped.
			if (isPause == true) {
				return null;
			}

		} catch (UnknownHostException e) {
			e.printStackTrace();
			// Starting from 0, retries run with 1, 2 and 3 and at once, so a host that stays
			// unknown is tried four times before onLoadFailed.
			if (trytime < 3) {
				return loadResource(url, trytime + 1);
			} else {
				if (mCallBack != null) {
					mCallBack.onLoadFailed();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (mCallBack != null) {
				mCallBack.onLoadFailed();
			}
		}

		// Null whenever a download failed.
		return data;
	}

	/**
	 * Linear scan that skips null entries and returns the first match, so with duplicate ids the
	 * earliest marker wins.
	 */
	private AMapPanoramaMarker findMarker(String id) throws RemoteException {
		for (AMapPanoramaMarker marker : markers) {
			if (marker != null && marker.getId().equals(id)) {
				return marker;
			}
		}
		return null;
	}

	/**
	 * Returns null for an unknown id, the default marker bytes when the marker has no icon,
	 * otherwise the icon encoded as lossless PNG.
	 */
	private byte[] getMarkerIcon(String Id) {

		AMapPanoramaMarker marker = null;

		try {
			marker = findMarker(Id);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		if (marker != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			if (marker.getIcon() == null) {
				return defMark;
			} else {

				marker.getIcon().compress(Bitmap.CompressFormat.PNG, 100, baos);

			}
			return baos.toByteArray();
		} else {
			return null;
		}
	}

	/**
	 * Shared by all instances and replaced on each setContext call.
	 */
	private static byte[] defMark = null;

	static {
		try {
			// Runs once when the class is initialized, binding the native methods before their
			// first use.
			System.loadLibrary("panoramaAmapV1.0");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws the text as a vertical white column on a transparent bitmap 32 px wide and 64 px tall
	 * per character, then encodes it as PNG.
	 */
	private byte[] renderCharBitmap(String text) {

		if (isPause == true) {
			return null;
		}

		int charLength = text.length();

		int charSize = 32;

		Bitmap bitmap = Bitmap.createBitmap(charSize, charSize * 2 * charLength, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		paint.setColor(Color.rgb(255, 255, 255));

		paint.setTextSize(charSize * 0.75f);

		paint.setTextAlign(Paint.Align.CENTER);

		Paint.FontMetrics fm = paint.getFontMetrics();

		float textheight = (fm.bottom - fm.top);

		int width = bitmap.getWidth();

		int height = bitmap.getHeight();

		// Puts the first baseline where a single line would sit centered in the whole bitmap; for
		// "ab" the bitmap is 32 by 128.
		float y0 = height - (height - textheight) / 2.0f - fm.bottom;

		Rect bounds = new Rect();

		for (int i = 0; i < charLength; i++) {
			String singleChar = text.substring(i, i + 1);

			paint.getTextBounds(singleChar, 0, 1, bounds);

			float x = width / 2;
			{
				// Each following character is drawn 32 px lower, centered horizontally at x = 16.
				float y = y0 + i * charSize;
				canvas.drawText(singleChar, x, y, paint);
			}
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

		// Encoding is discarded if a pause began meanwhile.
		if (isPause == true) {
			return null;
		}

		return baos.toByteArray();

	}

	/**
	 * Serves native requests for rendered text images, or null while paused.
	 */
	protected Object nativeGetCharPng(String text) {

		if (isPause == true) {
			return null;
		}

		return renderCharBitmap(text);
	}

}
