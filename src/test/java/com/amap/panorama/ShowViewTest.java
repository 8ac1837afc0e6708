package com.amap.panorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.panorama.api.AMapPanoramaView;
import com.amap.panorama.stubs.ShadowPanoramaApi;
import com.amap.panorama.util.ViewConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 1: the view comes up with its logo, version text and hidden progress bar, then a Toast. */
@RunWith(RobolectricTestRunner.class)
public class ShowViewTest {
	private Activity activity;

	@Before
	public void setUp() {
		ShadowPanoramaApi.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private AMapPanoramaView show() {
		AMapPanoramaView view = new AMapPanoramaView(activity, null);
		activity.setContentView(view);
		return view;
	}

	private int logoWidth(AMapPanoramaView view) {
		ImageView logo = (ImageView) view.getChildAt(1);
		return ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void showsLogoVersionHiddenProgressAndToast() throws Exception {
		AMapPanoramaView view = show();

		// the 100 px logo.png at 160 dpi is scaled by 0.6
		assertEquals(60, logoWidth(view));
		assertEquals(ViewConfig.sdkVersion, ((TextView) view.getChildAt(2)).getText().toString());
		assertEquals(ViewConfig.sdkVersion, view.getVersion());
		assertEquals(View.GONE, ((ProgressBar) view.getChildAt(3)).getVisibility());

		long end = System.currentTimeMillis() + 10000;
		while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		String asset = new String(view.getContext().getAssets().open("toast_message.txt").readAllBytes(), "UTF-8");
		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertEquals(asset.trim(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "xxhdpi")
	public void scalesLogoByDensityBand() {
		// 480 dpi is in the 1.5 band
		assertEquals(150, logoWidth(show()));
	}
}
