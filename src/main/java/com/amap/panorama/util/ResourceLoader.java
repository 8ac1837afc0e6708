package com.amap.panorama.util;

import android.content.Context;

/**
 * Loads the images that PanoramaApi serves the renderer from assets.
 */
public class ResourceLoader {
	private static final String[] IMAGES = { "MarkFlag.png", "real_arrow.png", "real_roadname.png",
			"real_arrow_east.png", "real_arrow_west.png", "real_arrow_north.png", "real_arrow_south.png",
			"real_arrow_northeast.png", "real_arrow_northwest.png", "real_arrow_southeast.png",
			"real_arrow_southwest.png" };

	/** Throws PanoramaException naming the first image that is missing */
	public static void load(Context context) throws PanoramaException {
		for (String name : IMAGES) {
			if (AssetLoader.loadAsset(context, name) == null) {
				throw new PanoramaException("missing asset " + name);
			}
		}
	}
}
