/*
 * Adds markers to the view and checks that each reaches the engine's marker map in
 * ShadowPanoramaApi, including visibility changes, removal, clear, a duplicate id, and a tap that
 * selects a marker. The markers are checked again after a move to another panorama. It also checks
 * that hiding navigation links and street names keeps the arrow and road-name images from being
 * asked for.
 */
package com.amap.panorama;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amap.panorama.api.AMapPanoramaCamera;
import com.amap.panorama.api.AMapPanoramaMarker;
import com.amap.panorama.stubs.ShadowPanoramaApi;

import java.util.UUID;

import org.junit.Test;

/** Markers, and the hidden navigation links and street names. */
public class MarkerTest extends PanoramaTestCase {

	private AMapPanoramaMarker add(AMapPanoramaMarker marker) throws Exception {
		assertTrue(view.addMarker(marker));
		// Markers reach the engine asynchronously, so the helper waits for the id in its map.
		waitFor(() -> ShadowPanoramaApi.markers.containsKey(marker.getId()));
		return marker;
	}

	@Test
	public void markersReachTheEngine() throws Exception {
		AMapPanoramaMarker marker = add(new AMapPanoramaMarker(P2));
		// The generated id must parse as a UUID, or fromString throws and the test fails.
		UUID.fromString(marker.getId());
		AMapPanoramaMarker twin = new AMapPanoramaMarker(P4);
		twin.setId(marker.getId());
		// A second marker with an id already in the view is refused.
		assertFalse(view.addMarker(twin));

		// The marker's own setVisible and remove reach the engine through the view it was added
		// to.
		marker.setVisible(false);
		assertFalse(ShadowPanoramaApi.markers.get(marker.getId()).visible);
		marker.remove();
		assertFalse(ShadowPanoramaApi.markers.containsKey(marker.getId()));

		add(new AMapPanoramaMarker(P2));
		add(new AMapPanoramaMarker(P4));
		view.clear();
		waitFor(ShadowPanoramaApi.markers::isEmpty);
		// the view's own list is empty too: the id can be used again
		add(twin);
	}

	@Test
	public void tapOnAMarkerSelectsItAndANewPanoramaGetsItAgain() throws Exception {
		open(P1);
		// P2 lies east of P1: with the camera heading east it stands in the middle of the view
		view.moveCamera(new AMapPanoramaCamera(75, 90, 11));
		AMapPanoramaMarker marker = add(new AMapPanoramaMarker(P2));
		tap(ShadowPanoramaApi.width / 2 + 20, ShadowPanoramaApi.height / 2);
		idleFor(500);
		waitFor(() -> events.contains("marker " + marker.getId()));

		// Emptying the engine's map shows that the move to P2 adds the marker to the engine again.
		ShadowPanoramaApi.markers.clear();
		view.animateToLatlng(P2, 20);
		waitFor(() -> events.contains("moved P2") && ShadowPanoramaApi.markers.containsKey(marker.getId()));
	}

	@Test
	public void hiddenLinksAndStreetNamesReachTheEngine() throws Exception {
		view.setNavigationLinksHiddenEnabled(true);
		view.setStreetNamesHiddenEnabled(true);
		assertTrue(view.isNavigationLinksHiddenEnabled());
		assertTrue(view.isStreetNamesHiddenEnabled());
		open(P1);
		assertTrue(ShadowPanoramaApi.roadDirHidden && ShadowPanoramaApi.roadNameHidden);
		// With both hidden, the load never asks for the arrow or road-name images.
		assertFalse(ShadowPanoramaApi.responses.containsKey("file:///arrow"));
		assertFalse(ShadowPanoramaApi.responses.containsKey("file:///road_name"));

		view.setNavigationLinksHiddenEnabled(false);
		view.setStreetNamesHiddenEnabled(false);
		assertFalse(view.isNavigationLinksHiddenEnabled() || view.isStreetNamesHiddenEnabled());
		// After the flags are turned off, the next load asks for both images again.
		view.animateToLatlng(P2, 20);
		waitFor(() -> events.contains("moved P2"));
		assertTrue(ShadowPanoramaApi.responses.containsKey("file:///arrow"));
		assertTrue(ShadowPanoramaApi.responses.containsKey("file:///road_name"));
	}
}
