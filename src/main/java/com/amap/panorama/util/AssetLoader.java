package com.amap.panorama.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the library's assets and downloads from the panorama server.
 */
public class AssetLoader {
	// assets already read by loadAsset, by name; the renderer asks for the same images for every
	// panorama
	private static final Map<String, byte[]> loaded = new ConcurrentHashMap<String, byte[]>();

	/** The bytes of an asset, or null when it is missing */
	public static byte[] readAsset(Context context, String name) {
		try {
			InputStream in = context.getAssets().open(name);
			try {
				return readAll(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** As readAsset, keeping what it read until prepare() */
	public static byte[] loadAsset(Context context, String name) {
		byte[] data = loaded.get(name);
		if (data == null) {
			data = readAsset(context, name);
			if (data != null) {
				loaded.put(name, data);
			}
		}
		return data;
	}

	/** Called when the render thread starts: forgets the assets kept so far */
	public static void prepare() {
		loaded.clear();
	}

	/** The body of an HTTP GET; throws on failure or an answer other than 2xx */
	public static byte[] loadUrl(String url, Context context) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			InputStream in = connection.getInputStream();
			try {
				return readAll(in);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/** The body of an HTTP GET as text; throws as loadUrl does */
	public static String httpGet(String url) throws IOException {
		return new String(loadUrl(url, null), StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
