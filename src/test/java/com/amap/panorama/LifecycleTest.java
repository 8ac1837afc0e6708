/*
 * Runs the view through screenshot, pause, resume, stop and destroy, and checks the flags and
 * loads recorded by ShadowPanoramaApi, the surface count kept by ShadowGLSurfaceView and the
 * callbacks logged by PanoramaTestCase. A rise in the surface count shows that resume made a new
 * GL surface, and a two-second idle afterwards lets the engine come out of pause before it is
 * used.
 */
package com.amap.panorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.amap.panorama.stubs.ShadowGLSurfaceView;
import com.amap.panorama.stubs.ShadowPanoramaApi;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** The screenshot, and pause, resume, stop and destroy. */
public class LifecycleTest extends PanoramaTestCase {

	private void takeScreenshot() throws Exception {
		view.getPanoramaScreenShot();
		// The listener in PanoramaTestCase sets screenshot when onPanoramaScreenShot arrives.
		waitFor(() -> screenshot != null);
	}

	@Test
	public void screenshotHasTheViewsSizeAndIsSaved() throws Exception {
		takeScreenshot();
		assertEquals(view.getWidth(), screenshot.getWidth());
		assertEquals(view.getHeight(), screenshot.getHeight());
		// The view also writes the capture to screenCapture.png in the app's files directory.
		assertTrue(new File(activity.getFilesDir(), "screenCapture.png").length() > 0);
	}

	@Test
	public void pauseRefusesLoadsUntilResumed() throws Exception {
		view.onPause();
		assertTrue(ShadowPanoramaApi.paused);
		// The lookup count shows that the server answered, so an empty loads list means the paused
		// engine refused the load.
		int lookups = server.lookups();
		view.initData(P1, 20);
		waitForLookup(lookups);
		assertEquals(Collections.emptyList(), ShadowPanoramaApi.loads);

		int surfaces = ShadowGLSurfaceView.surfaces;
		view.onResume();
		waitFor(() -> ShadowGLSurfaceView.surfaces > surfaces);
		assertFalse(ShadowPanoramaApi.paused);
		// the engine is unpaused 2 s after its surface is made again
		idleFor(2000);
		// After the delay the same place loads, and loads holds only P1, so nothing asked for
		// during the pause came through.
		open(P1);
		assertEquals(Arrays.asList("P1"), ShadowPanoramaApi.loads);
	}

	@Test
	public void resumeReportsAnEngineThatCantBeMade() throws Exception {
		open(P1);
		view.onPause();
		ShadowPanoramaApi.createFails = true;
		int surfaces = ShadowGLSurfaceView.surfaces;
		view.onResume();
		// Waits for both the failure callback and the new surface, whichever comes first.
		waitFor(() -> events.contains("failed") && ShadowGLSurfaceView.surfaces > surfaces);

		// the engine is made on the next resume, and unpaused 2 s later
		ShadowPanoramaApi.createFails = false;
		view.onPause();
		int again = ShadowGLSurfaceView.surfaces;
		view.onResume();
		waitFor(() -> ShadowGLSurfaceView.surfaces > again);
		idleFor(2000);
	}

	@Test
	public void stopDestroysTheEngineOnItsOwnThread() throws Exception {
		view.onStop();
		assertTrue(ShadowPanoramaApi.stopped);
		waitFor(() -> ShadowPanoramaApi.destroyedOn != null);
		// destroyedOn holds a thread name, which must not be that of the main looper's thread.
		assertNotEquals(Looper.getMainLooper().getThread().getName(), ShadowPanoramaApi.destroyedOn);
		// After stop, the renderer's request for the MarkFlag image gets an answer again.
		waitFor(() -> ShadowPanoramaApi.request("file:///MarkFlag") != null);
	}

	@Test
	public void destroyRecyclesTheScreenshotAndEndsCallbacks() throws Exception {
		takeScreenshot();
		view.onDestroy();
		assertTrue(screenshot.isRecycled());
		// Cleared so that any callback arriving after destroy would show up in the list.
		events.clear();
		view.initData(P1, 20);
		// viewPoint shows the load reached the engine; the sleep and idle leave room for a
		// callback that must not come.
		waitFor(() -> ShadowPanoramaApi.viewPoint != null);
		Thread.sleep(100);
		idle();
		assertEquals(Collections.emptyList(), events);

		// a screenshot asked for now is written once, not on every frame
		File file = new File(activity.getFilesDir(), "screenCapture.png");
		file.delete();
		view.getPanoramaScreenShot();
		waitFor(file::exists);
		Thread.sleep(50);
		// Deleting the file once it exists: if the capture were written every frame, it would be
		// back within the next 100 ms.
		file.delete();
		Thread.sleep(100);
		assertFalse(file.exists());
	}
}
