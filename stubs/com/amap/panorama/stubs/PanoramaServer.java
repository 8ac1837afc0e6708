package com.amap.panorama.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the panorama server, which can't be had here: a small HTTP server (JDK only) that
 * answers the library's two requests from the panoramas in stubs/panoramas.tsv. The library's
 * URLs name the real server's host; the JVM proxy setting (http.proxyHost=127.0.0.1,
 * http.proxyPort=this server's port) brings them here, and the answer goes by the path.
 * <ul>
 * <li>/AnGeoPoitopanoServer?type=nearestpano&x=..&y=..&radius=..: the nearest panorama within
 * radius metres of (longitude x * UNIT, latitude y * UNIT)</li>
 * <li>/AnGeoPanoramaServer?data=vector&id=..: that panorama's data and links, 404 when unknown</li>
 * </ul>
 */
public class PanoramaServer {
	/** PanoramaView sends longitude and latitude divided by this */
	public static final double UNIT = 0.002746582;
	public static final Path DATA = Paths.get("stubs", "panoramas.tsv");
	private static final double EARTH_RADIUS = 6371000;

	private static class Panorama {
		String id, roadName, name;
		double latitude, longitude, heading;
		String[] links;
	}

	private final Map<String, Panorama> panoramas = new HashMap<String, Panorama>();
	private final HttpServer server;
	private final AtomicInteger lookups = new AtomicInteger();

	/** Serves the data file on 127.0.0.1:port (0: any free port) */
	public PanoramaServer(int port, Path data) throws IOException {
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().isEmpty()) {
				continue;
			}
			String[] f = line.split("\t");
			Panorama p = new Panorama();
			p.id = f[0];
			p.latitude = Double.parseDouble(f[1]);
			p.longitude = Double.parseDouble(f[2]);
			p.heading = Double.parseDouble(f[3]);
			p.roadName = "-".equals(f[4]) ? null : f[4];
			p.name = f[5];
			p.links = f.length > 6 ? f[6].trim().split(" +") : new String[0];
			panoramas.put(p.id, p);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/AnGeoPoitopanoServer", this::nearest);
		server.createContext("/AnGeoPanoramaServer", this::vector);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** How many nearest-panorama lookups have been answered */
	public int lookups() {
		return lookups.get();
	}

	public void stop() {
		server.stop(0);
	}

	private void nearest(HttpExchange exchange) throws IOException {
		Map<String, String> q = query(exchange);
		double longitude = Double.parseDouble(q.get("x")) * UNIT;
		double latitude = Double.parseDouble(q.get("y")) * UNIT;
		double radius = Double.parseDouble(q.get("radius"));
		Panorama best = null;
		double bestDistance = radius;
		for (Panorama p : panoramas.values()) {
			double d = distance(latitude, longitude, p.latitude, p.longitude);
			if (d <= bestDistance) {
				best = p;
				bestDistance = d;
			}
		}
		String body = "{}";
		if (best != null) {
			body = "{\"" + (best.roadName != null ? "StreetInfo" : "PanoInfo") + "\":{\"panoid\":" + quote(best.id)
					+ "}}";
		}
		lookups.incrementAndGet();
		answer(exchange, 200, body);
	}

	private void vector(HttpExchange exchange) throws IOException {
		Panorama p = panoramas.get(query(exchange).get("id"));
		if (p == null) {
			answer(exchange, 404, "{}");
			return;
		}
		StringBuilder links = new StringBuilder();
		for (String link : p.links) {
			String[] dirAndId = link.split(":");
			links.append(links.length() == 0 ? "" : ",").append("{\"dir\":").append(quote(dirAndId[0]))
					.append(",\"id\":").append(quote(dirAndId[1])).append("}");
		}
		String body = "{\"id\":" + quote(p.id) + ",\"lat\":" + p.latitude + ",\"lon\":" + p.longitude
				+ ",\"road_lat\":" + p.latitude + ",\"road_lon\":" + p.longitude + ",\"roadname\":"
				+ quote(p.roadName) + ",\"name\":" + quote(p.name) + ",\"scenename\":" + quote(p.name)
				+ ",\"sceneinfo\":" + quote(p.roadName != null ? "street" : "scene") + ",\"RFheading\":" + p.heading
				+ ",\"heading\":" + p.heading + ",\"pitch\":0,\"roll\":0,\"height\":2.5,\"version\":\"1\",\"links\":["
				+ links + "]}";
		answer(exchange, 200, body);
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> values = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	/** Great-circle distance in metres */
	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
	}

	private static String quote(String text) {
		return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void answer(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Runs the server until the process ends: main(port), port 8080 when none is given */
	public static void main(String[] args) throws IOException {
		PanoramaServer server = new PanoramaServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, DATA);
		System.out.println("panorama server on 127.0.0.1:" + server.port() + " serving " + DATA);
	}
}
