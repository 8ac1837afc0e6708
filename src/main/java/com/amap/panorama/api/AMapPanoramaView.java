/*
 * Wraps a PanoramaView engine in a RelativeLayout and stacks a density-scaled logo, an SDK version
 * label and a centred progress bar over it. Engine callbacks are forwarded to one
 * AMapPanoramaListener, with this view given as the source. Most public methods delegate to the
 * engine, while initData and animateToLatlng run the engine's location calls on new threads.
 * moveCamera and onCameraChanged share the followCamera flag and camera field, so a camera set by
 * code replaces the engine's camera in the next change callback. Building a view also installs a
 * static marker bridge pointing at its engine.
 */
package com.amap.panorama.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.panorama.util.AssetLoader;
import com.amap.panorama.util.MarkerBridge;
import com.amap.panorama.util.PanoramaView;
import com.amap.panorama.util.PanoramaViewListener;
import com.amap.panorama.util.StringConstants;
import com.amap.panorama.util.ViewConfig;

import java.lang.reflect.Field;

public class AMapPanoramaView extends RelativeLayout {

	/**
	 * Set in the constructor before initView, so the anonymous callbacks can pass this view as the
	 * event source; it always equals AMapPanoramaView.this.
	 */
	private AMapPanoramaView self = null;
	private PanoramaView engine;
	private Context context;
	/**
	 * Holds the camera last passed to moveCamera; it stands in for the engine's camera in the next
	 * onCameraChanged callback.
	 */
	private AMapPanoramaCamera camera;
	private boolean followCamera = true;// true: get camera instance from
										// engine (when orientation changed).
										// false: get camera instance from
										// moveCamera
	private LatLng initLatLng = null;
	private float initHeading;
	/**
	 * Only one listener is held, and every forwarding callback checks it for null, so events
	 * raised before setAMapPanoramaListener are dropped.
	 */
	private AMapPanoramaListener listener;

	private ImageView logoImage;
	private ProgressBar progressBar;

	/** constructor */
	public AMapPanoramaView(Context context, AttributeSet attribute) {
		super(context, attribute);
		self = this;
		initView(context);
	}

	// initialize member view
	private void initView(Context context) {
		this.context = context;

		// panorama engine view
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		engine = new PanoramaView(this.context);
		// The engine starts on a panorama with the ID "first"; onMoved recognises that ID and does
		// not notify the listener for it.
		engine.loadPanorama("first");
		addView(engine, layoutParams);

		// logo eview
		RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		logoParams.addRule(ALIGN_PARENT_BOTTOM, TRUE);
		logoParams.addRule(ALIGN_PARENT_LEFT, TRUE);
		logoParams.leftMargin = 5;
		logoParams.bottomMargin = 5;
		logoImage = new ImageView(this.context);
		// The fixed ID lets the version label's RIGHT_OF and ALIGN_BOTTOM rules refer to the logo.
		logoImage.setId(7777);
		addView(logoImage, logoParams);

		// version number view
		RelativeLayout.LayoutParams versionParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		versionParams.addRule(RelativeLayout.RIGHT_OF, logoImage.getId());
		versionParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, TRUE);
		versionParams.addRule(RelativeLayout.ALIGN_BOTTOM, logoImage.getId());
		TextView versionNumber = new TextView(context);
		versionNumber.setText(ViewConfig.sdkVersion);
		versionNumber.setTextColor(Color.BLACK);

		versionNumber.getPaint().setAntiAlias(true);
		versionNumber.getPaint().setStyle(Paint.Style.STROKE);
		// Paint.setTextSize takes pixels, so the label is 15 px on every screen density.
		versionNumber.getPaint().setTextSize(15);
		addView(versionNumber, versionParams);

		// create a progressBar
		progressBar = new ProgressBar(this.context);
		RelativeLayout.LayoutParams progressBarLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressBarLayoutParams.addRule(CENTER_HORIZONTAL);
		progressBarLayoutParams.addRule(CENTER_VERTICAL);
		addView(progressBar, progressBarLayoutParams);
		// Stays hidden until initData or an engine loading or move callback shows it.
		progressBar.setVisibility(View.GONE);

		// set screen density
		DisplayMetrics metrics = this.context.getApplicationContext().getResources().getDisplayMetrics();
		// This fallback applies when the field exists but reading it throws. If the field lookup
		// itself fails, the band block is skipped and ViewConfig.densityScale keeps its earlier
		// value.
		int densityDpi = 160;

		Field fieldDpi = null;
		try {
			// getField finds only public fields; either caught exception leaves fieldDpi null.
			fieldDpi = metrics.getClass().getField("densityDpi");
		} catch (SecurityException e) {
			fieldDpi = null;
		} catch (NoSuchFieldException e) {
			fieldDpi = null;
		}
		if (fieldDpi != null) {
			try {
				densityDpi = fieldDpi.getInt(metrics);
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			}

			// Bands map dpi to a logo scale: 240 dpi gives 0.65, 320 gives 1, 480 gives 1.5 and above 2.
			// For example, a 100 px logo becomes 65 px at 240 dpi and 150 px at 480 dpi.
			if (densityDpi <= 120) {
				ViewConfig.densityScale = 0.5f;
			} else if (densityDpi <= 160) {
				// A 160 dpi screen fails the 120 test and lands here, so a 100 px logo is drawn 60
				// px wide.
				ViewConfig.densityScale = 0.6f;
			} else if (densityDpi <= 240) {
				ViewConfig.densityScale = 0.65f;
			} else if (densityDpi <= 320) {
				ViewConfig.densityScale = 1f;
			} else if (densityDpi <= 480) {
				ViewConfig.densityScale = 1.5f;
			} else {
				ViewConfig.densityScale = 2f;
			}
		}

		// set Logo image
		Bitmap bitmap = null;
		// If the asset is missing or cannot be decoded, the logo ImageView stays empty and layout
		// carries on.
		byte[] buffer = AssetLoader.readAsset(this.context, "logo.png");
		if (buffer != null)
			bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
		if (bitmap != null) {
			Matrix matrix = new Matrix();
			matrix.postScale(ViewConfig.densityScale, ViewConfig.densityScale);
			// Produces a resized copy using the scale matrix; the true flag filters the scaled
			// pixels.
			Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			logoImage.setImageBitmap(resizeBmp);
		}

		// set custom panorama listener
		engine.setPanoramaListener(new PanoramaViewListener() {

			@Override
			public void onLoadFailed() {
				// onLoadFailed and onLoadError both map to onPanoramaLoadFailed, so listeners
				// cannot tell them apart.
				if (listener != null) {
					listener.onPanoramaLoadFailed();
				}
			}

			@Override
			public void onMarkerClick(PanoramaView panoramaView, AMapPanoramaMarker panoramaMarker) {
				if (listener != null) {
					listener.onPanoramaMarkerClick(self, panoramaMarker);
				}
			}

			@Override
			public void onClick(PanoramaView panoramaView, Point point) {
				if (listener != null) {
					listener.onPanoramaViewClick(self, point);
				}
			}

			@Override
			public void onWillMove(PanoramaView panoramaView) {
				// Shows the spinner before a move; onMoved hides it again.
				progressBar.setVisibility(View.VISIBLE);
				if (listener != null) {
					listener.onWillMoveToPanoramaByLatlng(self);
				}
			}

			@Override
			public void onLongClick(PanoramaView panoramaView, Point point) {
				if (listener != null) {
					listener.onPanoramaViewLongClick(self, point);
				}
			}

			@Override
			public boolean onLoadingStart(PanoramaView panoramaView) {
				progressBar.setVisibility(View.VISIBLE);
				return false;
			}
			
			@Override
			public boolean onLoadingFinished(PanoramaView panoramaView) {
				progressBar.setVisibility(View.GONE);
				return false;
			}

			@Override
			public void onMoved(PanoramaView panoramaView) {
				progressBar.setVisibility(View.GONE);
				String panoid = self.getAMapPanorama().getId();
				
				// Only the placeholder panorama loaded in initView skips
				// onMovedToPanoramaByLatlng. Putting the literal first makes the comparison
				// null-safe.
				if ("first".equals(panoid)) {

					new Thread(new Runnable() {
						
						@Override
						public void run() {
						}
					}).start();
				} else {
					if (listener != null) {
						listener.onMovedToPanoramaByLatlng(self);
					}
				}
			}

			@Override
			public void onScreenShot(Bitmap screenShotBitmap) {
				if (listener != null) {
					listener.onPanoramaScreenShot(screenShotBitmap);
				}
			}

			@Override
			public void onCameraChanged(AMapPanoramaCamera camera, boolean trigeredByGesture) {
				// When the change follows moveCamera, the engine's camera argument is replaced by
				// the caller's object, so listeners receive the instance they set.
				if (followCamera == false) {// from moveCamera
					camera = self.camera;
				}
				// The heading is normalised on whichever camera was picked, after the swap.
				self.engine.normalizeHeading(camera);

				if (listener != null) {
					// The flag passed on is followCamera, so it reads false for the change
					// following moveCamera and true for all other changes.
					listener.onCamercaChanged(camera, followCamera);
				}
				
				// Resetting here means only the first change after a moveCamera uses the stored
				// camera; later changes use the engine's camera.
				followCamera = true;

			}

			@Override
			public void onShowMessage() {
				Toast.makeText(context, StringConstants.toastMessage, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onLoadError() {
				if (listener != null) {
					listener.onPanoramaLoadFailed();
				}
			}

		});

		// The bridge is static in AMapPanoramaMarker, so the view built last receives setVisible
		// and remove calls from every marker, including markers added to other views.
		AMapPanoramaMarker.setIMarker(new MarkerBridge() {

			@Override
			public void setMarkerVisible(String markerId, boolean visible) {
				engine.setMarkerVisible(markerId, visible);
			}

			@Override
			public void removeMarker(String markerId) {
				engine.removeMarker(markerId);
			}
		});
	}

	/** Set the listener for AMapPanoramaView events */
	public void setAMapPanoramaListener(AMapPanoramaListener listener) {
		this.listener = listener;
	}

	/**
	 * Initialize AMapPanoramaView after construct AMapPanoramaView instance
	 * 
	 * LatLng latlng: initial location
	 * 
	 * float heading: initial direction
	 */
	public void initData(final LatLng latLng, final float heading) {
		// Shown here and hidden again by onLoadingFinished or onMoved.
		progressBar.setVisibility(View.VISIBLE);
		initLatLng = latLng;
		initHeading = heading;
		// Each call starts a new thread for the engine load, keeping it off the calling thread;
		// earlier threads are neither joined nor cancelled.
		new Thread(new Runnable() {
			@Override
			public void run() {
				engine.setLocationAndLoad(latLng, heading);
			}
		}).start();
	}

	/** get current AMapPanoramaView info */
	public AMapPanorama getAMapPanorama() {
		// Reflects the engine's current scene, which is the one onMoved compares against "first".
		return engine.getPanorama();
	}

	/** pause AMapPanoramaView *MUST* be called */
	public void onPause() {
		engine.onPause();
	}

	/** resume AMapPanoramaView *MUST* be called */
	public void onResume() {
		engine.onResume();
	}

	/** stop AMapPanoramaView */
	public void onStop() {

		// Starts an asynchronous engine teardown; resources are released separately by onDestroy
		// through recycleResources.
		engine.destroyAsync();
	}

	/** recycle AMapPanoramaView */
	public void onDestroy() {

		engine.recycleResources();
	}

	/** Request panorama screenshot */
	public void getPanoramaScreenShot() {
		engine.requestScreenshot();
	}

	/** Enable zoom user gesture */
	public void setZoomGesturesEnabled(boolean enabled) {
		engine.setZoomEnabled(enabled);
	}

	public boolean isZoomGesturesEnabled() {
		return engine.isZoomEnabled();
	}

	/** Enable orientation user gesture */
	public void setOrientationGesturesEnabled(boolean enabled) {
		engine.setPanEnabled(enabled);
	}

	public boolean isOrientationGesturesEnabled() {
		return engine.isPanEnabled();
	}

	/** Show or hide navigation link */
	public void setNavigationLinksHiddenEnabled(boolean enabled) {
		// Passing true hides the navigation links, because the flag goes straight to
		// setRoadDirHidden.
		engine.setRoadDirHidden(enabled);
	}

	public boolean isNavigationLinksHiddenEnabled() {
		return engine.isRoadDirHidden();
	}

	/** Show or hide street names */
	public void setStreetNamesHiddenEnabled(boolean enabled) {
		// Passing true hides street names, because the flag goes straight to setRoadNameHidden.
		engine.setRoadNameHidden(enabled);
	}

	public boolean isStreetNamesHiddenEnabled() {
		return engine.isRoadNameHidden();
	}

	/** Move AMapPanoramaView to target latlng point */
	public void animateToLatlng(final LatLng latlng, final float heading) {
		// Uses the same threading as initData, but calls setLocation and does not show the
		// progress bar here; onWillMove shows it if the engine reports a move.
		new Thread(new Runnable() {
			@Override
			public void run() {
				engine.setLocation(latlng, heading);
			}
		}).start();
	}

	/** get current navigation Camera */
	public AMapPanoramaCamera getCamera() {
		return engine.getCamera();
	}

	/** Set new navigation Camera */
	public void moveCamera(AMapPanoramaCamera camera) {
		// The flag and camera are stored before setCamera, so any onCameraChanged the engine
		// raises for this move already sees them.
		followCamera = false;
		this.camera = camera;
		// this.camera and camera are the same object, so setCamera receives whatever clampCamera
		// left in it.
		engine.clampCamera(this.camera);
		engine.setCamera(camera);
	}

	/** get SDK version */
	public String getVersion() {
		return ViewConfig.sdkVersion;
	}

	/** add Mark to current Panorama scene */
	public boolean addMarker(AMapPanoramaMarker marker) {
		// Returns the engine's result unchanged; marker visibility and removal later go through
		// the static bridge instead.
		return engine.addMarker(marker);
	}

	/** remove all Markers from enging */
	public void clear() {
		engine.clearAllMarkers();
	}

}
