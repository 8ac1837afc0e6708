package com.amap.panorama.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;

import com.amap.panorama.api.AMapPanorama;
import com.amap.panorama.api.AMapPanoramaCamera;
import com.amap.panorama.api.AMapPanoramaListener;
import com.amap.panorama.api.AMapPanoramaMarker;
import com.amap.panorama.api.AMapPanoramaView;
import com.amap.panorama.api.LatLng;

/**
 * An app's use of the library: a panorama view filling the screen, a listener that prints each
 * callback, and a short tour. It opens a place, shows a marker, turns the camera, takes a
 * screenshot and moves on to the neighbouring place.
 */
public class PanoramaExampleActivity extends Activity implements AMapPanoramaListener {
	// places in the stand-in server's data (stubs/panoramas.tsv): P1, and P3 north of it
	private static final LatLng START = new LatLng(39.99, 116.48);
	private static final LatLng NEIGHBOUR = new LatLng(39.9903, 116.48);
	// the view reads the second argument of initData and animateToLatlng as the search radius
	private static final float RADIUS = 30;

	private AMapPanoramaView panoramaView;
	private int moves;
	/** Set once the tour is over */
	volatile boolean done;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		panoramaView = new AMapPanoramaView(this, null);
		setContentView(panoramaView);
		panoramaView.setAMapPanoramaListener(this);
		System.out.println("panorama view " + panoramaView.getVersion() + ", opening " + START);
		panoramaView.initData(START, RADIUS);
	}

	@Override
	protected void onResume() {
		super.onResume();
		panoramaView.onResume();
	}

	@Override
	protected void onPause() {
		panoramaView.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		panoramaView.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		panoramaView.onDestroy();
		super.onDestroy();
	}

	public void onWillMoveToPanoramaByLatlng(AMapPanoramaView view) {
		System.out.println("onWillMoveToPanoramaByLatlng");
	}

	public void onMovedToPanoramaByLatlng(AMapPanoramaView view) {
		AMapPanorama panorama = view.getAMapPanorama();
		System.out.println("onMovedToPanoramaByLatlng " + panorama + " road " + panorama.getRoadname());
		if (++moves == 1) {
			AMapPanoramaMarker marker = new AMapPanoramaMarker(NEIGHBOUR);
			System.out.println("addMarker " + view.addMarker(marker) + " " + marker);
			view.moveCamera(new AMapPanoramaCamera(60, 0, 20));
			view.getPanoramaScreenShot();
		} else {
			done = true;
		}
	}

	public void onPanoramaScreenShot(Bitmap screenshot) {
		System.out.println("onPanoramaScreenShot " + screenshot.getWidth() + " x " + screenshot.getHeight());
		System.out.println("moving to " + NEIGHBOUR);
		panoramaView.animateToLatlng(NEIGHBOUR, RADIUS);
	}

	public void onCamercaChanged(AMapPanoramaCamera camera, boolean trigeredByGesture) {
		System.out.println("onCamercaChanged zoom " + camera.getZoom() + " heading " + camera.getHeading() + " pitch "
				+ camera.getPitch() + (trigeredByGesture ? " (gesture)" : ""));
	}

	public void onPanoramaMarkerClick(AMapPanoramaView view, AMapPanoramaMarker marker) {
		System.out.println("onPanoramaMarkerClick " + marker);
	}

	public void onPanoramaViewClick(AMapPanoramaView view, Point point) {
		System.out.println("onPanoramaViewClick " + point);
	}

	public void onPanoramaViewLongClick(AMapPanoramaView view, Point point) {
		System.out.println("onPanoramaViewLongClick " + point);
	}

	public void onPanoramaLoadFailed() {
		System.out.println("onPanoramaLoadFailed");
		done = true;
	}
}
