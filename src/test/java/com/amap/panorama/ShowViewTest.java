package com.amap.panorama;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.panorama.util.ViewConfig;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The view comes up with its logo, version text and hidden progress bar, then a Toast. */
public class ShowViewTest extends PanoramaTestCase {

	private int logoWidth() {
		ImageView logo = (ImageView) view.getChildAt(1);
		return ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void showsLogoVersionHiddenProgressAndToast() throws Exception {
		// the 100 px logo.png at 160 dpi is scaled by 0.6
		assertEquals(60, logoWidth());
		assertEquals(ViewConfig.sdkVersion, ((TextView) view.getChildAt(2)).getText().toString());
		assertEquals(ViewConfig.sdkVersion, view.getVersion());
		assertEquals(View.GONE, view.getChildAt(3).getVisibility());

		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		String text = new String(asset("toast_message.txt"), StandardCharsets.UTF_8).trim();
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "xxhdpi")
	public void scalesLogoByDensityBand() {
		// 480 dpi is in the 1.5 band
		assertEquals(150, logoWidth());
	}
}
