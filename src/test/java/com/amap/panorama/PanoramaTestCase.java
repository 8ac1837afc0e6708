/*
 * Base of the view tests: before each test it makes an Activity holding an AMapPanoramaView whose
 * listener appends a short text for each callback to events and keeps cameras and the last
 * screenshot. It points the HTTP proxy properties at a PanoramaServer shared by all tests and
 * waits until the view has a GL surface and a width. waitFor, idle and idleFor drive the main
 * looper from the test thread, and touch builds MotionEvents for the gesture helpers used by
 * subclasses.
 */
package com.amap.panorama;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.amap.panorama.api.AMapPanoramaCamera;
import com.amap.panorama.api.AMapPanoramaListener;
import com.amap.panorama.api.AMapPanoramaMarker;
import com.amap.panorama.api.AMapPanoramaView;
import com.amap.panorama.api.LatLng;
import com.amap.panorama.stubs.PanoramaServer;
import com.amap.panorama.stubs.ShadowGLSurfaceView;
import com.amap.panorama.stubs.ShadowPanoramaApi;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An Activity holding an AMapPanoramaView whose listener writes down each callback, with the
 * stand-in panorama server reached through the proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PanoramaTestCase {
	/** Places of the panoramas in stubs/panoramas.tsv */
	static final LatLng P1 = new LatLng(39.99, 116.48);
	static final LatLng P2 = new LatLng(39.99, 116.4804);
	static final LatLng P4 = new LatLng(39.99025, 116.4807);

	/**
	 * Made once on first use and shared by every test.
	 */
	static PanoramaServer server;

	Activity activity;
	AMapPanoramaView view;
	final List<String> events = new CopyOnWriteArrayList<String>();
	final List<AMapPanoramaCamera> cameras = new CopyOnWriteArrayList<AMapPanoramaCamera>();
	volatile Bitmap screenshot;
	private long downTime;

	@Before
	public void showView() throws Exception {
		if (server == null) {
			server = new PanoramaServer(0, PanoramaServer.DATA);
		}
		// Set for every test because LoadTest points the proxy port elsewhere.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		ShadowPanoramaApi.reset();
		// The count before building the view lets waitFor see the new surface.
		int surfaces = ShadowGLSurfaceView.surfaces;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new AMapPanoramaView(activity, null);
		activity.setContentView(view);
		view.setAMapPanoramaListener(new AMapPanoramaListener() {
			public void onWillMoveToPanoramaByLatlng(AMapPanoramaView v) {
				events.add("willMove");
			}

			public void onMovedToPanoramaByLatlng(AMapPanoramaView v) {
				events.add("moved " + v.getAMapPanorama().getId());
			}

			public void onPanoramaScreenShot(Bitmap bitmap) {
				screenshot = bitmap;
				events.add("screenshot");
			}

			public void onCamercaChanged(AMapPanoramaCamera camera, boolean byGesture) {
				cameras.add(camera);
				events.add("camera " + byGesture);
			}

			public void onPanoramaMarkerClick(AMapPanoramaView v, AMapPanoramaMarker marker) {
				events.add("marker " + marker.getId());
			}

			public void onPanoramaViewClick(AMapPanoramaView v, Point point) {
				events.add("click " + point.x + "," + point.y);
			}

			public void onPanoramaViewLongClick(AMapPanoramaView v, Point point) {
				events.add("longClick " + point.x + "," + point.y);
			}

			public void onPanoramaLoadFailed() {
				events.add("failed");
			}
		});
		// Waits for a GL surface made after the count above and a laid-out view, so tests start
		// with a drawable view.
		waitFor(() -> ShadowGLSurfaceView.surfaces > surfaces && view.getWidth() > 0);
	}

	@After
	public void stopRenderThreads() {
		// Ends the render threads so none carries over into the next test.
		ShadowGLSurfaceView.stopAll();
	}

	/** Runs the main looper until the condition holds; fails after 10 s */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// Fails the test with "timed out" once 10 s of wall time have passed.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			// Each round lets posted messages from other threads run on the main looper.
			idle();
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper's clock run on, for delayed messages */
	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits for the load the server has answered a lookup for */
	void waitForLookup(int before) throws InterruptedException {
		waitFor(() -> server.lookups() > before);
		// The 300 ms pause lets the answer to the lookup reach the engine before the caller checks
		// the loads.
		Thread.sleep(300);
		idle();
	}

	void open(LatLng place) throws InterruptedException {
		view.initData(place, 20);
		// Any "moved" event ends the wait, whichever panorama it names.
		waitFor(() -> events.stream().anyMatch(e -> e.startsWith("moved")));
	}

	/** Dispatches a touch to the view, at a time after the first one; two x, y pairs for two fingers */
	void touch(int action, long after, float... xy) {
		// Each pointer takes an x, y pair, so two pairs make a two-finger event.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointer ids 0 and 1 keep both fingers apart across the gesture.
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Only a down starts a gesture; later events reuse its downTime, with after as their
		// offset from it.
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = SystemClock.uptimeMillis();
		}
		// Meta state, buttons, device, edge flags, source and flags are 0; the x and y precision
		// are 1.
		view.dispatchTouchEvent(
				MotionEvent.obtain(downTime, downTime + after, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, 0, x, y);
		touch(MotionEvent.ACTION_UP, 10, x, y);
	}

	byte[] asset(String name) throws Exception {
		return activity.getAssets().open(name).readAllBytes();
	}
}
