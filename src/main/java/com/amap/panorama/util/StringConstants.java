package com.amap.panorama.util;

import android.content.Context;

import java.nio.charset.StandardCharsets;

/**
 * Texts the view shows, read from the asset toast_message.txt. loadResult is 0 once they are
 * read.
 */
public class StringConstants {
	private static final String TOAST_ASSET = "toast_message.txt";

	public static String toastMessage;
	public static int loadResult = -1;

	/** Throws PanoramaException when the asset is missing */
	public static void load(Context context) throws PanoramaException {
		byte[] data = AssetLoader.readAsset(context, TOAST_ASSET);
		if (data == null) {
			throw new PanoramaException("missing asset " + TOAST_ASSET);
		}
		toastMessage = new String(data, StandardCharsets.UTF_8).trim();
		loadResult = 0;
	}
}
