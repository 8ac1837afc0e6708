/*
 * Calls ShadowPanoramaApi.request and charPng as the renderer would, and checks what the Java side
 * answers: asset images for arrows and road names, a rendered strip for road-name text, and marker
 * icons by id. It also checks that answers are null while the view is paused, and that a failed
 * download returns null and reports onPanoramaLoadFailed. One test swaps the default ProxySelector
 * to count the tries for a host that cannot be resolved.
 */
package com.amap.panorama;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.amap.panorama.api.AMapPanoramaMarker;
import com.amap.panorama.stubs.ShadowGLSurfaceView;
import com.amap.panorama.stubs.ShadowPanoramaApi;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** What the renderer asks the Java side for. */
public class RendererRequestsTest extends PanoramaTestCase {
	/**
	 * The vector data URL of panorama P1.
	 */
	private static final String VECTOR_P1 = "http://sv.amap.com/AnGeoPanoramaServer?data=vector&id=P1";

	/**
	 * Takes Object because the recorded responses are kept untyped.
	 */
	private static Bitmap png(Object bytes) {
		return BitmapFactory.decodeByteArray((byte[]) bytes, 0, ((byte[]) bytes).length);
	}

	@Test
	public void loadAsksForArrowsRoadNameAndMarkerIcons() throws Exception {
		// A marker without an icon is answered with the MarkFlag asset.
		AMapPanoramaMarker flagged = new AMapPanoramaMarker(P2);
		flagged.setId("flagged");
		AMapPanoramaMarker withIcon = new AMapPanoramaMarker(P2);
		// A 7 x 9 icon, so the decoded answer's size shows it is this bitmap.
		withIcon.setIcon(Bitmap.createBitmap(7, 9, Bitmap.Config.ARGB_8888));
		view.addMarker(flagged);
		view.addMarker(withIcon);
		open(P1);

		// The answers must equal the asset bytes; west_south is answered with the southwest arrow.
		assertArrayEquals(asset("real_arrow.png"), (byte[]) ShadowPanoramaApi.responses.get("file:///arrow"));
		assertArrayEquals(asset("real_arrow_east.png"), (byte[]) ShadowPanoramaApi.responses.get("file:///east"));
		assertArrayEquals(asset("real_arrow_southwest.png"),
				(byte[]) ShadowPanoramaApi.responses.get("file:///west_south"));
		assertArrayEquals(asset("real_roadname.png"), (byte[]) ShadowPanoramaApi.responses.get("file:///road_name"));
		// one 32 px column, 64 px a character
		Bitmap strip = png(ShadowPanoramaApi.responses.get("char:望京街"));
		assertEquals(32, strip.getWidth());
		// Three characters at 64 px each give a height of 192.
		assertEquals(192, strip.getHeight());

		assertArrayEquals(asset("MarkFlag.png"), (byte[]) ShadowPanoramaApi.responses.get("ID=flagged"));
		Bitmap icon = png(ShadowPanoramaApi.request("ID=" + withIcon.getId()));
		assertEquals(7, icon.getWidth());
		assertEquals(9, icon.getHeight());
		// An id that no marker has gets null.
		assertNull(ShadowPanoramaApi.request("ID=unknown"));
	}

	@Test
	public void everythingIsNullWhilePaused() throws Exception {
		// While paused, assets, downloads and text strips all return null.
		view.onPause();
		assertNull(ShadowPanoramaApi.request("file:///arrow"));
		assertNull(ShadowPanoramaApi.request("file:///MarkFlag"));
		assertNull(ShadowPanoramaApi.request(VECTOR_P1));
		assertNull(ShadowPanoramaApi.charPng("望京街"));

		int surfaces = ShadowGLSurfaceView.surfaces;
		view.onResume();
		waitFor(() -> ShadowGLSurfaceView.surfaces > surfaces);
		// After the new surface and the two-second delay, answers come back.
		idleFor(2000);
		assertNotNull(ShadowPanoramaApi.request("file:///MarkFlag"));
		assertNotNull(ShadowPanoramaApi.request(VECTOR_P1));
	}

	@Test
	public void anErrorAnswerFailsTheDownload() throws Exception {
		// P9 is not in the server's data; the request returns null and a load failure is reported.
		assertNull(ShadowPanoramaApi.request("http://sv.amap.com/AnGeoPanoramaServer?data=vector&id=P9"));
		waitFor(() -> events.contains("failed"));
	}

	@Test
	public void unknownHostIsTriedFourTimesThenFails() throws Exception {
		AtomicInteger tries = new AtomicInteger();
		ProxySelector proxies = ProxySelector.getDefault();
		// Every connection goes through an HTTP proxy whose host cannot be resolved, and each
		// selection is counted as one try.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				tries.incrementAndGet();
				return Collections.singletonList(
						new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("unknown-host.invalid", 80)));
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			assertNull(ShadowPanoramaApi.request(VECTOR_P1));
		} finally {
			ProxySelector.setDefault(proxies);
		}
		// Four selections mean the download was tried four times before it failed.
		assertEquals(4, tries.get());
		waitFor(() -> events.contains("failed"));
		assertTrue(ShadowPanoramaApi.loads.isEmpty());
	}
}
