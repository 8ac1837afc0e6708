package com.amap.panorama.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amap.panorama.stubs.PanoramaServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example on Robolectric, which plays Android's part: creates and resumes the Activity,
 * runs its main looper until the example is done, and finishes it. main starts the stand-in
 * panorama server and points the proxy setting at it first.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLaunch {

	public static void main(String[] args) throws Exception {
		PanoramaServer server = new PanoramaServer(0, PanoramaServer.DATA);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		Result result = JUnitCore.runClasses(ExampleLaunch.class);
		server.stop();
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws InterruptedException {
		ActivityController<PanoramaExampleActivity> controller = Robolectric
				.buildActivity(PanoramaExampleActivity.class).setup();
		long end = System.currentTimeMillis() + 30000;
		while (!controller.get().done) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("the example did not finish in 30 s");
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		controller.pause().stop().destroy();
	}
}
