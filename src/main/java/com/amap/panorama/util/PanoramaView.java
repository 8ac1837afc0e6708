package com.amap.panorama.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.amap.panorama.api.AMapPanorama;
import com.amap.panorama.api.AMapPanoramaCamera;
import com.amap.panorama.api.AMapPanoramaMarker;
import com.amap.panorama.api.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.IntBuffer;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;

public class PanoramaView extends GLSurfaceView {
	private static PanoramaView instance = null;
	private PanoramaViewListener listener;
	private static AMapPanoramaCamera cachedCamera = null; // current camera
															// position
	private static AMapPanorama currentPanorama = null; // current panorama
	private PanoramaRenderer renderer; // panorama renderer
	private EventQueue eventQueue = new EventQueue(); // event queue for native
														// engine

	private final int MSG_SCENE_RESET = 1;// Message type for scene reset
	private final int MSG_SCENE_READY = 2;// Message type for scene ready
	private final int MSG_LOAD_FAILED = 3; // Message type for load failure
	private final int MSG_CAMERA_UPDATE = 4; // definition of message type for
												// camera update
	private final int MSG_TAP = 5; // Tap event message
	private final int MSG_SCREENSHOT = 7; // Message type for take screenshot
	private final int MSG_LONG_PRESS = 9; // Long press
	private final int MSG_MARKER_SELECTED = 10; // The message to tell a marker
												// is selected
	private final int MSG_RESOURCES_LOADED = 11; // Resources have been loaded
	private final int MSG_STATE_CHANGED = 8; // Native state change (not handled)
	private final int MSG_CAMERA_ZOOM = 12; // Camera update caused by zooming
	private final int MSG_CREATE_FAILED = 13; // Native engine could not be created
	private final int MSG_FRAME_READY = 14; // Not used
	private final int MSG_UNPAUSE = 15; // Unpause the native engine
	private String currentId = "first"; // String of current ID
	private boolean roadNameHidden = false;
	private boolean roadDirHidden = false;
	private boolean panEnabled = true;
	private boolean zoomEnabled = true;
	private boolean cameraDirty = false;
	private GL10 gl; // GL handle
	private boolean touching = false; // Touch event indicator
	private boolean zoomedIn = false; // Zoomed in status
	private boolean gestureBusy = false; // While set, touch input is not
											// forwarded to the native engine
	private GestureDetector gestureDetector; // GestureDetector supports
												// double-click
	private ScaleGestureDetector scaleDetector; // ScaleGuestureDetector
												// (Android 2.1 no support)
	private Context context;
	private TouchListener touchHandler; // TouchListener is the touch listener
										// for pinch-to-zoom gesture
	private boolean captureRequested = false; // if screen capture request
	private boolean defaultTilt = true;
	private boolean positionMode = false; // Programatically controlled position
											// mode.
	private PanoramaEvent downEvent;
	private Bitmap screenshot = null; // The handle for the screenshot
	private Thread destroyThread; // destroy thread
	private boolean running = true; // indicator for activity running

	// If the user application has succesfully initalized
	private StringConstants stringConstants = null;

	// tempolarily store the nearest panorama_id when receives a jump command
	private String lookupId = null;
	private int lookupStatus = -1;
	private CopyOnWriteArrayList<AMapPanoramaMarker> markers = new CopyOnWriteArrayList<AMapPanoramaMarker>();

	// making simple clearing of markers
	private void clearMarkers() {
		markers.clear();
	}

	// Finding markers by id
	private AMapPanoramaMarker findMarker(String marker_id) throws RemoteException {
		Iterator<AMapPanoramaMarker> markeriterator = markers.iterator();
		while (markeriterator.hasNext()) {
			AMapPanoramaMarker tempmarker = markeriterator.next();
			if (null != tempmarker) {
				if (tempmarker.getId().equals(marker_id)) {
					return tempmarker;
				}
			}
		}
		// find fail, we return null directly
		return null;
	}

	// Adding marker to internal list
	private void addMarkerToList(AMapPanoramaMarker marker) {
		markers.add(marker);
	}

	// Remove marker from internal list
	private boolean removeMarkerFromList(AMapPanoramaMarker marker) {
		return markers.remove(marker);
	}

	// every id is currently treated as valid
	private boolean isValidPanoId(String id) {
		return true;
	}

	// Handler for passing event to main UI thread
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// update UI in the main thread
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SCENE_RESET:
				if (listener != null) {
					if (positionMode) {
						listener.onWillMove(instance);
					} else {
						listener.onLoadingStart(instance);
					}
				}
				break;
			case MSG_CAMERA_ZOOM:
				if (listener != null && cameraDirty) {
					AMapPanoramaCamera camera = (AMapPanoramaCamera) (msg.obj);
					listener.onCameraChanged(camera, zoomEnabled);
					cameraDirty = false;
				}
				break;
			case MSG_CAMERA_UPDATE:

				if (listener != null && cameraDirty) {
					AMapPanoramaCamera camera = (AMapPanoramaCamera) (msg.obj);
					listener.onCameraChanged(camera, panEnabled);
					cameraDirty = false;

				}
				break;
			case MSG_RESOURCES_LOADED:
				if (stringConstants == null) {
					return;
				}
				// Application framework has initalized correctly
				if (listener != null) {
					listener.onShowMessage();
				}
				break;
			case MSG_SCREENSHOT:
				if (listener != null) {
					Bitmap screen = (Bitmap) (msg.obj);
					listener.onScreenShot(screen);
				}
				break;
			case MSG_SCENE_READY:
				// Force to change the vertical view range
				if (defaultTilt) {
					PanoramaApi.setDefaultCameraAngle(11);
					PanoramaApi.SetVerticalAngleBottom(11);
					PanoramaApi.nativeSetCameraFOV(75.0f);
				} else {
					PanoramaApi.setDefaultCameraAngle(-8);
					PanoramaApi.SetVerticalAngleBottom(-8);
				}
				// update camera
				cachedCamera = getCamera();
				if (listener != null) {
					if (positionMode) {
						listener.onMoved(instance);
						positionMode = false;
					} else {
						listener.onLoadingFinished(instance);
					}
				}

				break;
			case MSG_LOAD_FAILED:
				if (listener != null) {
					listener.onLoadFailed();
				}
				break;
			case MSG_TAP:
				if (listener != null) {
					Point p = (Point) (msg.obj);
					listener.onClick(instance, p);
				}
				break;
			case MSG_LONG_PRESS:
				if (listener != null) {
					Point p = (Point) (msg.obj);
					listener.onLongClick(instance, p);
				}
				break;
			case MSG_MARKER_SELECTED:
				if (listener != null) {
					AMapPanoramaMarker marker = (AMapPanoramaMarker) (msg.obj);
					//making sure the panorama listener is not null
					listener.onMarkerClick(instance, marker);
				}
				break;
			case MSG_CREATE_FAILED:
				if (listener != null) {
					listener.onLoadError();
				}
				break;
			case MSG_FRAME_READY:
				break;
			case MSG_UNPAUSE:
				PanoramaApi.setPaused(false);
				break;
			}
		}
	};

	/**
	 * Constructor used from code
	 * 
	 * @param context
	 */
	public PanoramaView(Context context) {
		super(context);
		instance = this;
		positionMode = false;// We are not in loading mode
		stringConstants = new StringConstants();
		this.initialize(context);

		// Only after initialization, we can set markers and callbacks
		PanoramaApi.setMarkerNative(this.markers);
	}

	/**
	 * Constructor used with layout attributes
	 * 
	 * @param context
	 * @param attr
	 */
	public PanoramaView(Context context, AttributeSet attr) {
		super(context, attr);
		instance = this;
		positionMode = false;// We are not in loading mode
		stringConstants = new StringConstants();
		this.initialize(context);

		// Only after initialization, we can set markers and callbacks
		PanoramaApi.setMarkerNative(this.markers);
	}

	/**
	 * Set the new view point via the panorama ID
	 * 
	 * @param panoId
	 */
	public synchronized void setViewPointId(String panoId) {
		if (PanoramaApi.getPaused() || !running) {
			return;
		}

		currentId = panoId;

		defaultTilt = isValidPanoId(panoId);
		// the native call has to run on the GL thread
		this.queueEvent(new Runnable() {
			@Override
			public void run() {
				PanoramaApi.nativeSetViewPointWihthID(currentId);
			}
		});

	}

	/**
	 * Sets the panorama listener
	 */
	public void setPanoramaListener(PanoramaViewListener listener) {
		this.listener = listener;
	}

	/**
	 * 全局Panorama对象
	 */
	public AMapPanorama getPanorama() {
		return PanoramaView.currentPanorama;
	}

	/**
	 * initialize the view
	 * 
	 * @param context
	 *            该view对应的上下文
	 */
	private void initialize(Context context) {
		try {
			this.context = context;
			// Set android context
			PanoramaApi.setContext(context);

			// InitConfig
			StringBuffer config = new StringBuffer();
			config.append("{\n");
			// 全景矢量服务器url
			config.append("\"vector_json_URL_format\":"
					+ "\"http://sv.amap.com/AnGeoPanoramaServer?data=vector&id=%s\",\n");
			// 全景图片服务器url
			config.append("\"img_URL_format\":"
					+ "\"http://sv.amap.com/AnGeoPanoramaServer?data=image&id=%s&level=%d&x=%d&y=%d&type=mobile\",\n");
			// 全景图片格式
			config.append("\"level_img_type\":\".jpg\",\n");

			// 街景转全景服务器url
			config.append("\"street2scene_img_URL_format\":");
			config.append("\"http://sv.amap.com/AnGeoPanoramaServer?" + "data=image&type=mobile&id=%s&level=6\",\n");

			// POI与全景ID映射服务器url
			config.append("\"lnglat2panoid_URL\":");
			config.append("\"http://sv.amap.com/AnGeoPoitopanoServer?type=nearestpano&x=%f&y=%f&radius=%d&recommend=0\",\n");
			// 箭头图片类型
			config.append("\"arrow_img_type\":\"\",\n");
			config.append("\"dir_img_type\":\"\",\n");
			config.append("\"arrow_img\":\"file:///arrow\",\n");
			config.append("\"link_img_type\":\".png\",\n");
			config.append("\"link_img\":\"file:///arrow\",\n");
			config.append("\"east_north_img\":\"file:///east_north\",\n");
			config.append("\"east_south_img\":\"file:///east_south\",\n");
			config.append("\"west_north_img\":\"file:///west_north\",\n");
			config.append("\"west_south_img\":\"file:///west_south\",\n");
			config.append("\"north_img\":\"file:///north\",\n");
			config.append("\"south_img\":\"file:///south\",\n");
			config.append("\"west_img\":\"file:///west\",\n");
			config.append("\"east_img\":\"file:///east\",\n");
			config.append("\"Mark_img\":\"file:///MarkFlag\",\n");
			config.append("\"is_show_level2_img\":1,\n");
			config.append("\"is_show_debug_line\":0\n}");
			// pass the configuration to the native engine
			PanoramaApi.nativeEnvJ2C(new String(config));
			PanoramaApi.setfirstload(true);
			if (PanoramaApi.getfirstload()) {
				// initialize empty Panorama

				cachedCamera = new AMapPanoramaCamera(75.0f, 20f, 20f);
				currentPanorama = new AMapPanorama("first", new LatLng(0, 0));
				// load from disk and web.
				loadResourcesAsync();
			}

			// set callbacks to automatically update the current panorama
			PanoramaApi.setCallBack(new PanoramaCallBack() {
				@Override
				public void onPanoramaLoaded(AMapPanorama panorama) {
					if (!markers.isEmpty()) {
						PanoramaView.this.queueEvent(new Runnable() {

							/**
							 * 重新向Native端添加所有Marker。
							 */
							@Override
							public void run() {
								for (AMapPanoramaMarker marker : markers) {
									if (marker.getIcon() == null) {
										PanoramaApi.nativeAddMarker(marker.getLatlng().latitude,
												marker.getLatlng().longitude, 0, marker.getId(), null);
										PanoramaView.this
												.setMarkerVisible(marker.getId(), marker.isVisible());

									} else {
										// bitmap to bytearray
										ByteArrayOutputStream osr = new ByteArrayOutputStream();
										marker.getIcon().compress(Bitmap.CompressFormat.PNG, 100, osr);
										// transport to C++
										PanoramaApi.nativeAddMarker(marker.getLatlng().latitude,
												marker.getLatlng().longitude, 0, marker.getId(),
												osr.toByteArray());
										PanoramaView.this
												.setMarkerVisible(marker.getId(), marker.isVisible());

									}
								}
							}
						});
					}
					currentPanorama = panorama;

					if (currentPanorama.getLat() != 0 && currentPanorama.getLon() != 0) {
						currentPanorama.latLng = new LatLng(currentPanorama.getLat(), currentPanorama.getLon());
					} else {
						currentPanorama.latLng = new LatLng(currentPanorama.getRoad_lat(),
								currentPanorama.getRoad_lon());
					}
					currentId = currentPanorama.getId();

					if (handler != null) {
						handler.sendEmptyMessage(MSG_SCENE_READY);
					}
				}

				@Override
				public void onSceneReset() {
					// 若存在Marker则将所有Marker释放。
					if (!markers.isEmpty()) {
						PanoramaView.this.queueEvent(new Runnable() {
							@Override
							public void run() {

								PanoramaApi.nativeclearAllMaker();
							}
						});
					}
					if (handler != null) {
						handler.sendEmptyMessage(MSG_SCENE_RESET);
					}

				}

				@Override
				public void onLoadFailed() {

					if (handler != null) {
						handler.sendEmptyMessage(MSG_LOAD_FAILED);
					}
				}

				@Override
				public void onCameraChanged(float heading, float tilt, float zoom) {
					// straight camera angle update from native engine
					AMapPanoramaCamera camera = new AMapPanoramaCamera(PanoramaView.this.getCamera().getZoom(),
							heading, tilt);
					cachedCamera = PanoramaView.this.getCamera();
					if (handler != null) {
						Message msg = new Message();
						msg.obj = camera;
						msg.what = MSG_CAMERA_UPDATE;
						handler.sendMessage(msg);

					}

				}

				@Override
				public void onStateChanged(int state) {
					if (state == 0) {

					} else if (state == 1) {

					} else if (state == 2) {
						if (handler == null) {
							return;
						}
						Message msg = new Message();
						msg.what = MSG_STATE_CHANGED;
						handler.sendMessage(msg);

					}

				}

				@Override
				public void onMarkerSelected(String markerid) {
					if (handler != null) {
						Message msg = new Message();
						try {
							msg.obj = findMarker(markerid);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						msg.what = MSG_MARKER_SELECTED;
						handler.sendMessage(msg);
					}
				}

				@Override
				public void onPanoramaChanged(AMapPanorama panorama) {

					if (panorama.getId() != currentId) {
					}

				}
			});

			// Set standard gesture detector
			gestureDetector = new GestureDetector(context, new GestureListener()) {

				@Override
				public boolean onTouchEvent(MotionEvent event) {
					PanoramaEvent userInput = new PanoramaEvent();
					userInput.mAction = event.getAction();
					userInput.mX = event.getX();
					userInput.mY = event.getY();

					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// touch down burst
						touching = true;
						downEvent = userInput;
						break;
					case MotionEvent.ACTION_UP:
						// touch released
						touching = false;
						break;
					default:
						break;
					}

					if (!gestureBusy && renderer != null) {
						if (downEvent.mAction == MotionEvent.ACTION_DOWN && userInput.mAction == MotionEvent.ACTION_MOVE) {
							if (Math.abs(userInput.mX - downEvent.mX) > 10 && panEnabled) {
								cameraDirty = true;
								eventQueue.push(userInput);
							}
						} else if (userInput.mAction != MotionEvent.ACTION_UP) {

							eventQueue.push(userInput);

						}

					}
					// gesture done when touch released
					if (event.getAction() == MotionEvent.ACTION_UP && gestureBusy) {
						gestureBusy = false;
					}
					return super.onTouchEvent(event);
				}
			};

			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
				scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
			}

			touchHandler = new TouchListener();

		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * Load a panorama from its identifier
	 */
	public void loadPanorama(String panoId) {
		// panorama is not loaded from a position
		positionMode = false;
		defaultTilt = isValidPanoId(panoId);
		currentId = panoId;
		renderer = new PanoramaRenderer(this);
		setRenderer(renderer);
	}

	/**
	 * Single touches go to the gesture detector, multi-touch to the zoom
	 * handlers
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {

		default:
			if (event.getPointerCount() == 1) {
				return gestureDetector.onTouchEvent(event);

			}
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			scaleDetector.onTouchEvent(event);
		}
		return touchHandler.onTouch(this, event);
	}

	/**
	 * Update the field of view according to zooming ratio
	 * 
	 * @param fov
	 */
	private void setZoomFov(float fov) {
		cameraDirty = true;

		if (fov < 40) {
			fov = 40;
		} else if ((fov > 75)) {
			fov = 75;
		}

		PanoramaApi.nativeSetCameraFOV(fov);
		cachedCamera = getCamera();
		if (handler != null) {
			Message msg = new Message();
			msg.obj = getCamera();
			msg.what = MSG_CAMERA_ZOOM;
			handler.sendMessage(msg);
		}

	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	public void onPause() {

		// stop rendering
		pauseRendering();
		// disable opengl engine updates
		PanoramaApi.setPaused(true);
		super.onPause();
		PanoramaApi.nativeOnPause();

	}

	public void destroyAsync() {
		pauseRendering();
		// disable opengl engine updates
		PanoramaApi.setPaused(true);
		// stop animation if any
		PanoramaApi.nativeStopAnime();
		// starting destroy thread. it can use some time.
		destroyThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					PanoramaApi.nativeOnDestroy();
					// destroy finished. we can safely resume.
					PanoramaApi.setPaused(false);
				} catch (Exception e) {

				}
			}
		});
		destroyThread.setPriority(Thread.MAX_PRIORITY);
		destroyThread.setName("divide");
		destroyThread.start();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Resume native engine
		resumeRendering();
		PanoramaApi.nativeOnResume();
		// Send fake touch events before screen is really drawn.
		PanoramaEvent downevent = new PanoramaEvent();
		downevent.mAction = MotionEvent.ACTION_UP;
		downevent.mX = 0;
		downevent.mY = 0;
		eventQueue.push(downevent);

		PanoramaEvent upevent = new PanoramaEvent();
		upevent.mAction = MotionEvent.ACTION_MOVE;
		upevent.mX = 0;
		upevent.mY = 0;
		eventQueue.push(upevent);
	}

	public void recycleResources() {
		try {
			if (screenshot != null) {
				screenshot.recycle();
				screenshot = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		if (handler != null) {
			handler = null;

		}
	}

	/**
	 * This is the actual renderer that feeds the panorama OpenGL toolkit with
	 * OpenGL code face to face with rendering thread
	 */
	private class PanoramaRenderer implements GLSurfaceView.Renderer {
		private PanoramaView view;
		private PanoramaStatus status;

		public PanoramaRenderer(PanoramaView view) {
			this.view = view;
			this.status = new PanoramaStatus();
			status.mQuit = false;
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// rendering thread created
			AssetLoader.prepare();

			// initialize and render first frame
			if (currentId.length() == 0) {
				// no panorama id available
				// disable opengl engine updates
				PanoramaApi.setPaused(true);
				if (handler != null) {
					Message msg = new Message();
					msg.what = MSG_CREATE_FAILED;
					handler.sendMessage(msg);
				}
				return;
			}

			int iteration = 0;
			// retry until the native engine has been created
			while (!PanoramaApi.nativeOnCreate(currentId)) {
				// disable opengl engine updates
				PanoramaApi.setPaused(true);
				if (iteration++ > 6000) {

					// show panorama render failed and stop animation
					pauseRendering();

					if (handler != null) {
						Message msg = new Message();
						msg.what = MSG_CREATE_FAILED;
						handler.sendMessage(msg);
					}
					// check if error is valid
					if (!PanoramaApi.nativeOnCreate(currentId)) {
						running = false;
						return;
					}
				}

			}

			if (handler != null) {
				handler.sendEmptyMessageDelayed(MSG_UNPAUSE, 2000);
			}

			// update camera view angle based on if it is a street view
			// or regular panorama
			if (defaultTilt) {
				PanoramaApi.setDefaultCameraAngle(11);
				PanoramaApi.SetVerticalAngleBottom(11);
			} else {
				PanoramaApi.setDefaultCameraAngle(-8);
				PanoramaApi.SetVerticalAngleBottom(-8);
			}
			PanoramaApi.nativeSetCameraFOV(75.0f);
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int w, int h) {
			if (PanoramaApi.getPaused() || !running) {
				return;
			}
			PanoramaApi.nativeResize(w, h);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			if (PanoramaApi.getPaused() || !running) {
				return;
			}
			// send the queued events to the native engine
			PanoramaEvent event;

			while ((event = view.eventQueue.poll()) != null) {

				try {

					PanoramaApi.nativeSendEvent(event);
				} catch (Exception e) {

					e.printStackTrace();
				}

			}

			PanoramaApi.nativeDrawIteration();
			PanoramaApi.nativeGetStatus(status);
			PanoramaView.this.gl = gl;

			if (captureRequested) {
				// take screen shot if one has been requested

				screenshot = captureScreen();
				if (screenshot != null) {
					if (handler != null) {
						Message msg = new Message();
						msg.obj = screenshot;
						msg.what = MSG_SCREENSHOT;
						handler.sendMessage(msg);
					}
					captureRequested = false;
				}

			}
			if (defaultTilt) {
				PanoramaApi.setDefaultCameraAngle(11);
				PanoramaApi.SetVerticalAngleBottom(11);
			} else {
				PanoramaApi.setDefaultCameraAngle(-8);
				PanoramaApi.SetVerticalAngleBottom(-8);
			}

		}
	}

	/**
	 * GestureListener
	 * 
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent event) {

			PanoramaEvent userinput = new PanoramaEvent();
			userinput.mAction = 3;
			userinput.mX = event.getX();
			userinput.mY = event.getY();
			eventQueue.push(userinput);
			if (!gestureBusy && PanoramaView.this.zoomEnabled) {
				if (!zoomedIn) {
					setZoomFov(40);
					zoomedIn = true;
				} else {
					setZoomFov(75);
					zoomedIn = false;
				}
			}

			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			if (handler != null) {
				PanoramaEvent userinput = new PanoramaEvent();
				userinput.mAction = 1;
				userinput.mX = event.getX();
				userinput.mY = event.getY();
				eventQueue.push(userinput);

				Point p = new Point();
				p.x = (int) event.getX();
				p.y = (int) event.getY();
				Message msg = new Message();
				msg.obj = p;
				msg.what = MSG_TAP;
				handler.sendMessage(msg);

			}
			return super.onSingleTapConfirmed(event);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			gestureBusy = false;
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (handler != null) {
				Point p = new Point();
				p.x = (int) e.getX();
				p.y = (int) e.getY();
				Message msg = new Message();
				msg.obj = p;
				msg.what = MSG_LONG_PRESS;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Pinch zoom through ScaleGestureDetector, only created when the SDK
	 * version is above 7
	 */
	private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
		private float currentSpan; // Current span
		private float lastSpan; // Last span

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (PanoramaView.this.zoomEnabled) {
				currentSpan = detector.getCurrentSpan();
				float scale = currentSpan / lastSpan; // Calculate scaling ratio
				float fov = PanoramaApi.nativeGetCameraFOV();

				if (scale > 1) { // in
					float new_fov = fov - 2;
					if (new_fov < 40f) {
						new_fov = 40f;
					}

					setZoomFov(new_fov);

				} else if (scale < 1) { // out
					float new_fov = fov + 2;
					if (new_fov > 75f) {
						new_fov = 75f;
					}
					setZoomFov(new_fov);

				}
				lastSpan = currentSpan;

			}
			return false;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {

			lastSpan = detector.getCurrentSpan();
			currentSpan = detector.getCurrentSpan();
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {

			gestureBusy = true;
		}
	}

	/**
	 * Self-implemented pan-and-zoom gesture for multi-touch events. Only the
	 * zoom changes the panorama; the pan gesture is processed by the
	 * gesture detector
	 */
	private class TouchListener implements View.OnTouchListener {
		// These matrices will be used to move and zoom image
		private Matrix matrix = new Matrix();
		private Matrix savedMatrix = new Matrix();

		// 定义几个模式
		private static final int NONE = 0; // Initial state
		private static final int DRAG = 1; // Dragging
		private static final int ZOOM = 2; // 缩放

		private int mode = NONE;

		// Used for zooming
		private PointF startPoint = new PointF();
		private PointF midPoint = new PointF();
		private float startDistance;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			// 手指压下屏幕
			case MotionEvent.ACTION_DOWN:
				mode = DRAG;
				// 记录当前的矩阵
				savedMatrix.set(matrix);
				startPoint.set(event.getX(), event.getY());
				break;
			// 手指在屏幕上移动，改事件会被不断触发
			case MotionEvent.ACTION_MOVE:

				// Pan gesture is handled in method onTouchEvent.
				if (mode == DRAG) { // 若是拖拽
					matrix.set(savedMatrix);
					// 在当前的位置基础上移动
					matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
				}

				// Zoom gesture
				else if (mode == ZOOM) {
					// Minimum 10 distance is needed
					float endDistance = (float) Math.sqrt((event.getX(0) - event.getX(1))
							* (event.getX(0) - event.getX(1)) + (event.getY(0) - event.getY(1))
							* (event.getY(0) - event.getY(1)));
					if (endDistance > 10f) {
						matrix.set(savedMatrix);
						float scale = endDistance / startDistance; // Scale
																	// ratio
						matrix.postScale(scale, scale, midPoint.x, midPoint.y);

						// Update Panorama FOV here, in view
						float fov = PanoramaApi.nativeGetCameraFOV();

						if (PanoramaView.this.zoomEnabled) {
							if (scale > 1) { // in
								float new_fov = fov - 2f;
								if (new_fov < 40f) {
									new_fov = 40f;
								}
								setZoomFov(new_fov);

							} else if (scale < 1) { // out
								float new_fov = fov + 2;
								if (new_fov > 75f) {
									new_fov = 75f;
								}

								setZoomFov(new_fov);

							}
						}
					}
				}
				break;
			// 有非主点按下,双指触控
			case MotionEvent.ACTION_POINTER_DOWN:
				startDistance = (float) Math.sqrt((event.getX(0) - event.getX(1)) * (event.getX(0) - event.getX(1))
						+ (event.getY(0) - event.getY(1)) * (event.getY(0) - event.getY(1)));
				// 两个手指的距离大于10个像素，视为执行了正常的缩放操作
				if (startDistance > 10f) {
					savedMatrix.set(matrix);
					// 两个手指的中点
					midPoint.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
					mode = ZOOM;
				}
				break;
			// 当压下屏幕之后松开了，会调用这个事件
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				mode = NONE;
				// Gesture finished; mark it busy so the following touch input
				// is filtered until release.
				gestureBusy = true;
				break;
			}
			return true;
		}
	}

	/**
	 * Read from OpenGL ES screen-buffer
	 * 
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @param gl
	 * @return the pixels as a bitmap
	 */
	private static Bitmap readPixels(int x, int y, int w, int h, GL10 gl) {
		int bitmapBuffer[], bitmapSource[];
		IntBuffer intBuffer;
		int offset1, offset2;
		int i, j;

		bitmapBuffer = new int[w * h];
		bitmapSource = new int[w * h];
		intBuffer = IntBuffer.wrap(bitmapBuffer);
		intBuffer.position(0);

		gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer);

		for (i = 0; i < h; i++) {
			for (j = 0; j < w; j++) {
				int texturePixel = bitmapBuffer[i * w + j];

				int blue = (texturePixel >> 16) & 0xff;
				int red = (texturePixel << 16) & 0x00ff0000;
				int pixel = (texturePixel & 0xff00ff00) | red | blue;

				bitmapSource[(h - i - 1) * w + j] = pixel;
			}
		}

		return Bitmap.createBitmap(bitmapSource, w, h, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Capture the current framebuffer to the default bitmap We need the GL
	 * context of the surface
	 * 
	 * @return the captured bitmap
	 */
	private Bitmap captureScreen() {
		Bitmap glBitmap = PanoramaView.readPixels(0, 0, this.getWidth(), this.getHeight(), this.gl);

		// Saves the image as a local file
		try {
			FileOutputStream out = context.openFileOutput("screenCapture.png", Context.MODE_PRIVATE);
			glBitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return glBitmap;
	}

	public void requestScreenshot() {
		captureRequested = true;
	}

	private void pauseRendering() {
		// set render mode to manually render
		this.setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	private void resumeRendering() {
		// set render mode to continuous rendering
		this.setRenderMode(RENDERMODE_CONTINUOUSLY);
		this.requestRender();
	}

	// Looks up the id of the nearest panorama
	private String queryNearestPanoId(double lat, double lng, float radius) {
		String pano_id = null;
		double gcj_lat = lat / 0.002746582;
		double gcj_lng = lng / 0.002746582;
		try {
			StringBuilder sb = new StringBuilder();
			try {
				sb.append("http://sv.amap.com/AnGeoPoitopanoServer?type=nearestpano");
				sb.append("&x=");
				sb.append(gcj_lng);
				sb.append("&y=");
				sb.append(gcj_lat);
				sb.append("&radius=");
				sb.append(radius);
				sb.append("&recommend=0");
			} catch (Exception ex) {
				lookupStatus = 0;
				ex.printStackTrace();
			}

			String response = null;
			try {
				response = AssetLoader.httpGet(sb.toString());
			} catch (Exception e) {
				lookupStatus = 0;
				handler.sendEmptyMessage(MSG_LOAD_FAILED);
				return null;
			}
			JSONObject json = new JSONObject(response);
			if (json.has("StreetInfo")) {
				JSONObject panoJSON = json.getJSONObject("StreetInfo");
				if (!panoJSON.has("panoid")) {
					pano_id = null;
				} else {
					lookupStatus = 1;
					pano_id = panoJSON.getString("panoid");
				}
			} else if (json.has("PanoInfo")) {
				JSONObject panoJSON = json.getJSONObject("PanoInfo");
				if (!panoJSON.has("panoid")) {

					pano_id = null;
				} else {
					lookupStatus = 1;
					pano_id = panoJSON.getString("panoid");
				}

			} else {
				pano_id = null;
			}
		} catch (Exception e) {
			lookupStatus = 0;
			e.printStackTrace();
		}

		return pano_id;

	}

	/**
	 * 设置手势是否可用
	 * 
	 * @param zoomEnabled
	 *            设置是否允许缩放手势
	 */
	public void setZoomEnabled(boolean zoomEnabled) {

		this.zoomEnabled = zoomEnabled;

	}

	/**
	 * 是否允许缩放
	 */
	public boolean isZoomEnabled() {
		return this.zoomEnabled;
	}

	/**
	 * 设置是否允许拖动手势
	 * 
	 * @param panEnabled
	 *            设置是否允许拖动手势
	 */
	public void setPanEnabled(boolean panEnabled) {

		this.panEnabled = panEnabled;

	}

	/**
	 * 是否允许拖拽
	 */
	public boolean isPanEnabled() {
		return this.panEnabled;
	}

	/**
	 * 设置是否显示路标 true 隐藏路标 false 显示路标
	 * 
	 * @param hidden
	 */
	public void setRoadDirHidden(final boolean hidden) {
		roadDirHidden = hidden;

	   this.queueEvent(new Runnable() {
		@Override
		public void run() {
				if (hidden) {
					PanoramaApi.SetHideRoadDir(1);
				} else {
					PanoramaApi.SetHideRoadDir(0);
				}
			}
	   });

	}

	public boolean isRoadDirHidden() {
		return this.roadDirHidden;
	}

	/**
	 * 设置是否显示路标名称 true 不显示文字 false 显示文字
	 * 
	 * @param hidden
	 */
	public void setRoadNameHidden(final boolean hidden) {
		roadNameHidden = hidden;
		
		this.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (hidden) {
					PanoramaApi.SetHideRoadName(1);
				} else {
					PanoramaApi.SetHideRoadName(0);
				}
			}
		});
	}

	/**
	 * 返回当前是否显示路标名称
	 * 
	 * @return boolean
	 */
	public boolean isRoadNameHidden() {
		return this.roadNameHidden;
	}

	/**
	 * Set new location and loads the nearest panorama
	 * 
	 * @param point
	 * @param distance
	 */
	public void setLocation(LatLng point, float distance) {
		// set position load mode and hand over loading task to jni

		positionMode = true;
		lookupId = queryNearestPanoId(point.latitude, point.longitude, distance);
		// check if current panorama is newly queried one
		if (currentId.equals(lookupId)) {
			// same panorama, ignore
			return;
		}

		if (null != lookupId) {
			this.setViewPointId(lookupId);

		}

	}

	/**
	 * Get AMapPanoramaCamera
	 * 
	 * @return AMapPanoramaCamera object with current camera angles
	 */
	public AMapPanoramaCamera getCamera() {
		AMapPanoramaCamera camera = normalizeHeading(PanoramaApi.nativeGetAMapPanoramaCamera());
		// make sure there has camera ,or it will run into  error.
		if(null == camera){
			camera =new AMapPanoramaCamera(75.0f, 20f, 20f);
		}
		return camera;
	};

	/**
	 * Sets panorama camera
	 * 
	 * @param camera
	 *            set AMapPanoramaCamera
	 * 
	 */
	public void setCamera(AMapPanoramaCamera camera) {

		if (null == camera) {
			return;
		} else {

			cameraDirty = true;

			cachedCamera = camera;

			float fov = camera.getZoom();
			if (fov < 40) {
				fov = 40;
			} else if ((fov > 75)) {
				fov = 75;
			}

			PanoramaApi.nativeSetAMapPanoramaCamera(fov, -camera.getPitch(), -camera.getHeading(), 500);
		}
	}

	/**
	 * Add a marker
	 */
	public boolean addMarker(AMapPanoramaMarker marker) {

		if (null == marker) {
			return false;
		}

		if ("".equals(marker.getId())) {
			marker.setId(UUID.randomUUID().toString());
		}

		try {
			AMapPanoramaMarker original = findMarker(marker.getId());
			if (null != original) {
				return false;
			}

		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		this.queueEvent(new Runnable() {

        	/**
        	 * 在GL线程中向Native端添加Marker。
        	 */
        	@Override
    		public void run() {
        		if (marker.getIcon() == null) {
        			addMarkerToList(marker);
					PanoramaApi.nativeAddMarker(marker.getLatlng().latitude, marker.getLatlng().longitude, 0, marker.getId(),
							null);
					PanoramaView.this.setMarkerVisible(marker.getId(), marker.isVisible());

				} else {
					// bitmap to bytearray
    				ByteArrayOutputStream osr = new ByteArrayOutputStream();
    				marker.getIcon().compress(Bitmap.CompressFormat.PNG, 100, osr);
    				// transport to C++
    				addMarkerToList(marker);
    				PanoramaApi.nativeAddMarker(marker.getLatlng().latitude, marker.getLatlng().longitude, 0, marker.getId(),
    						osr.toByteArray());
    				PanoramaView.this.setMarkerVisible(marker.getId(), marker.isVisible());
				}
        	}
		});
		return true;
	}
	
	/**
	 * 清除所有的Marker，在C++端和Java端都执行清除操作。
	 */
	public void clearAllMarkers() {

		this.queueEvent(new Runnable() {

			@Override
			public void run() {
				PanoramaApi.nativeclearAllMaker();
				//清空Java端Marker列表的方法。
				clearMarkers();
			}
		});
	}

	/**
	 * 设置Marker是否可见的方法。
	 * 
	 * @param id
	 * @param visible
	 */
	public void setMarkerVisible(String id, boolean visible) {
		PanoramaApi.TurnVisiableMark(id, visible);
	}

	public boolean removeMarker(String id) {
		boolean result = PanoramaApi.DelMark(id);
		try {
			removeMarkerFromList(findMarker(id));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Set new location and loads the nearest panorama
	 * 
	 * @param point
	 * @param distance
	 */
	public void setLocationAndLoad(LatLng point, float distance) {
		// set position load mode and hand over loading task to jni

		positionMode = true;
		String startPanoId = queryNearestPanoId(point.latitude, point.longitude, distance);

		if (null != startPanoId) {
			currentId = startPanoId;

			currentPanorama = new AMapPanorama(startPanoId, point);
			this.setViewPointId(currentId);

		}

	}

	/**
	 * 对当前camera进行边界检测
	 * 
	 * @param camera
	 */
	public AMapPanoramaCamera clampCamera(AMapPanoramaCamera camera) {

		if (null == camera) {
			return null;
		} else {
			if (camera.getPitch() < 11) {
				camera.changePitch(11);
			} else if (camera.getPitch() > 90) {
				camera.changePitch(90);
			} else {

			}

			if (camera.getZoom() < 40) {
				camera.changeZoom(40);
			} else if (camera.getZoom() > 75) {
				camera.changeZoom(75);
			} else {

			}

		}
		return camera;
	}

	public AMapPanoramaCamera normalizeHeading(AMapPanoramaCamera camera) {

		if (null == camera) {
			return null;
		} else {
			if (camera.getHeading() < 0) {
				camera.changeHeading(360 + (camera.getHeading() % 360));
			} else {
				camera.changeHeading(camera.getHeading() % 360);
			}
		}
		return camera;
	}

	/**
	 * 资源加载方法
	 */
	private void loadResourcesAsync() {

		/* Load all resources in a separate thread */
		(new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// load resources
					ResourceLoader.load(PanoramaView.this.context);
					// Loads stringConstants
					StringConstants.load(PanoramaView.this.context);
					Thread.currentThread().interrupt();

					/* notify java world that load operation has completed */
					if (StringConstants.loadResult == 0 && PanoramaView.this.handler != null) {
						handler.sendEmptyMessage(MSG_RESOURCES_LOADED);
					}
				} catch (PanoramaException e) {

					Thread.currentThread().interrupt();
					e.printStackTrace();
				}

			}
		})).start();
	}

}
