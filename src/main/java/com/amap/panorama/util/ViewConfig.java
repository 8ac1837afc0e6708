package com.amap.panorama.util;

/**
 * Settings shared by the views: the version text shown beside the logo, and the logo's scale,
 * which AMapPanoramaView sets from the screen density.
 */
public class ViewConfig {
	public static String sdkVersion = "V1.0";
	public static float densityScale = 1f;
}
