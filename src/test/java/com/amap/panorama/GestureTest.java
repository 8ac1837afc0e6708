/*
 * Drives AMapPanoramaView with touches built by PanoramaTestCase.touch and with direct moveCamera
 * calls, then checks the values ShadowPanoramaApi recorded and the cameras the listener logged.
 * The tap, pinch and drag helpers advance the main looper's clock so that gesture messages posted
 * with a delay get handled before the assertions. The expected numbers show the field of view kept
 * between 40 and 75, the pitch between 11 and 90, the heading wrapped into 0..360, and the engine
 * holding heading and pitch negated.
 */
package com.amap.panorama;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amap.panorama.api.AMapPanoramaCamera;
import com.amap.panorama.stubs.ShadowPanoramaApi;

import org.junit.Test;

/** The camera, and the gestures that move it. */
public class GestureTest extends PanoramaTestCase {

	/**
	 * The second press comes 100 ms of looper time after the first tap; the 500 ms idle lets any
	 * delayed tap message run before the test asserts.
	 */
	private void doubleTap(float x, float y) {
		tap(x, y);
		idleFor(100);
		touch(ACTION_DOWN, 0, x, y);
		touch(ACTION_UP, 10, x, y);
		idleFor(500);
	}

	/** Two fingers from 50 px apart, spread (or closed) by 2 * step px on each move */
	private void pinch(int moves, int step) {
		touch(ACTION_DOWN, 0, 100, 200);
		// The second finger's pointer index goes in bits 8 and up of the action, which is how
		// MotionEvent encodes pointer-down and pointer-up.
		touch(ACTION_POINTER_DOWN | (1 << 8), 0, 100, 200, 150, 200);
		for (int i = 1; i <= moves; i++) {
			// Each move widens the gap by 2 * step: with step 20 and i = 1 the fingers sit at 80
			// and 170, 90 px apart instead of 50; a negative step closes them.
			touch(ACTION_MOVE, 10 * i, 100 - step * i, 200, 150 + step * i, 200);
		}
		touch(ACTION_POINTER_UP | (1 << 8), 10 * moves + 10, 100 - step * moves, 200, 150 + step * moves, 200);
		touch(ACTION_UP, 10 * moves + 20, 100 - step * moves, 200);
	}

	private void drag(float dx) {
		touch(ACTION_DOWN, 0, 100, 200);
		touch(ACTION_MOVE, 10, 100 + dx, 200);
		touch(ACTION_UP, 20, 100 + dx, 200);
	}

	@Test
	public void moveCameraClampsHandsOnAndReports() throws Exception {
		// Zoom 100 is cut to 75, pitch 5 is raised to 11, and heading -30 wraps to 330, while the
		// engine stores -11 and 30.
		view.moveCamera(new AMapPanoramaCamera(100, -30, 5));
		// the engine keeps heading and pitch negated
		assertEquals(75, ShadowPanoramaApi.fov, 0);
		assertEquals(-11, ShadowPanoramaApi.pitch, 0);
		assertEquals(30, ShadowPanoramaApi.heading, 0);
		// "camera false" means the change was not made by a gesture.
		waitFor(() -> events.contains("camera false"));
		for (AMapPanoramaCamera camera : new AMapPanoramaCamera[] { cameras.get(0), view.getCamera() }) {
			assertEquals(75, camera.getZoom(), 0);
			assertEquals(330, camera.getHeading(), 0);
			assertEquals(11, camera.getPitch(), 0);
		}

		// Now the other limits: zoom 10 becomes 40, pitch 100 becomes 90, and heading 400 wraps to
		// 40, compared with a small tolerance.
		view.moveCamera(new AMapPanoramaCamera(10, 400, 100));
		AMapPanoramaCamera camera = view.getCamera();
		assertEquals(40, camera.getZoom(), 0);
		assertEquals(40, camera.getHeading(), 0.001);
		assertEquals(90, camera.getPitch(), 0);
	}

	@Test
	public void tapAndLongPressReportThePoint() throws Exception {
		tap(100, 150);
		idleFor(500);
		waitFor(() -> events.contains("click 100,150"));

		// A press held for 1000 ms of looper time counts as a long press, not a tap.
		touch(ACTION_DOWN, 0, 120, 160);
		idleFor(1000);
		touch(ACTION_UP, 1000, 120, 160);
		waitFor(() -> events.contains("longClick 120,160"));
	}

	@Test
	public void doubleTapAndPinchStepTheFov() throws Exception {
		doubleTap(100, 200);
		assertEquals(40, ShadowPanoramaApi.fov, 0);
		waitFor(() -> events.contains("camera true"));
		doubleTap(100, 200);
		assertEquals(75, ShadowPanoramaApi.fov, 0);

		// One 20 px spreading move takes the fov from 75 to 73, thirty of them stop at 40; closing
		// by 10 px raises it to 42, and thirty 1 px closing moves stop at 75.
		pinch(1, 20);
		assertEquals(73, ShadowPanoramaApi.fov, 0);
		pinch(30, 20);
		assertEquals(40, ShadowPanoramaApi.fov, 0);
		pinch(1, -10);
		assertEquals(42, ShadowPanoramaApi.fov, 0);
		pinch(30, -1);
		assertEquals(75, ShadowPanoramaApi.fov, 0);
	}

	@Test
	public void dragTurnsTheCamera() throws Exception {
		drag(60);
		waitFor(() -> events.contains("camera true"));
		// A 60 px drag turns the engine by 60 * 75 / width degrees; the listener reports 360 minus
		// that value.
		assertEquals(60f * 75 / ShadowPanoramaApi.width, ShadowPanoramaApi.heading, 0.001);
		assertEquals(360 - ShadowPanoramaApi.heading, cameras.get(0).getHeading(), 0.001);
	}

	@Test
	public void disabledGesturesChangeNothing() throws Exception {
		view.setZoomGesturesEnabled(false);
		view.setOrientationGesturesEnabled(false);
		assertFalse(view.isZoomGesturesEnabled());
		assertFalse(view.isOrientationGesturesEnabled());

		doubleTap(100, 200);
		pinch(10, 20);
		drag(60);
		// The sleep and idle give render-thread work from the gestures time to show up before
		// nothing is expected to have changed.
		Thread.sleep(200);
		idle();
		assertEquals(75, ShadowPanoramaApi.fov, 0);
		assertEquals(0, ShadowPanoramaApi.heading, 0);
		assertTrue(cameras.isEmpty());
	}
}
