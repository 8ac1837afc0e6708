/*
 * Opens places and moves between them against the local PanoramaServer, then checks the callback
 * order, the progress view, the panorama's id, position and road name, and the loads
 * ShadowPanoramaApi recorded. It also covers a server that cannot be reached and a place with no
 * panorama in range, where nothing may load.
 */
package com.amap.panorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.amap.panorama.api.AMapPanorama;
import com.amap.panorama.api.LatLng;
import com.amap.panorama.stubs.ShadowPanoramaApi;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** Open a place, move to another, and the failures. */
public class LoadTest extends PanoramaTestCase {

	@Test
	public void initDataLoadsTheNearestPanorama() throws Exception {
		// Child 3 of the view is read as the progress indicator: visible while loading, gone once
		// moved.
		View progress = view.getChildAt(3);
		// About a metre from P1, inside the 20 m radius, so P1 is the nearest panorama.
		view.initData(new LatLng(39.99001, 116.48001), 20);
		assertEquals(View.VISIBLE, progress.getVisibility());

		waitFor(() -> events.contains("moved P1"));
		assertEquals(Arrays.asList("willMove", "moved P1"), events);
		assertEquals(View.GONE, progress.getVisibility());
		AMapPanorama panorama = view.getAMapPanorama();
		assertEquals("P1", panorama.getId());
		assertEquals(39.99, panorama.latLng.latitude, 1e-5);
		assertEquals(116.48, panorama.latLng.longitude, 1e-5);
		assertEquals("望京街", panorama.getRoadname());
	}

	@Test
	public void animateToLatlngLoadsAnotherPanoramaOnce() throws Exception {
		open(P1);
		events.clear();

		// P4 has no road name: the server answers with PanoInfo
		view.animateToLatlng(P4, 20);
		waitFor(() -> events.contains("moved P4"));
		assertEquals(Arrays.asList("willMove", "moved P4"), events);
		assertNull(view.getAMapPanorama().getRoadname());

		// Moving to the panorama already shown still asks the server but loads nothing and raises
		// no callback.
		int lookups = server.lookups();
		view.animateToLatlng(P4, 20);
		waitForLookup(lookups);
		assertEquals(Arrays.asList("P1", "P4"), ShadowPanoramaApi.loads);
		assertEquals(Arrays.asList("willMove", "moved P4"), events);
	}

	@Test
	public void serverDownFailsTheLoad() throws Exception {
		int closedPort;
		// A port just freed by this socket, so connecting through it as proxy is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty("http.proxyPort", String.valueOf(closedPort));
		view.initData(P1, 20);
		waitFor(() -> events.contains("failed"));
		assertEquals(Collections.emptyList(), ShadowPanoramaApi.loads);
	}

	@Test
	public void nothingInRangeLoadsNothing() throws Exception {
		int before = server.lookups();
		// Far from every place in the server's data, so the lookup finds nothing.
		view.initData(new LatLng(39.9, 116.3), 20);
		waitForLookup(before);
		assertEquals(Collections.emptyList(), ShadowPanoramaApi.loads);
		assertEquals(Collections.emptyList(), events);
	}
}
