package com.amap.panorama.util;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Touch input pushed on the UI thread and polled on the render thread, in order.
 */
public class EventQueue {
	private final ConcurrentLinkedQueue<PanoramaEvent> events = new ConcurrentLinkedQueue<PanoramaEvent>();

	public void push(PanoramaEvent event) {
		events.add(event);
	}

	/** The oldest event, or null when there is none */
	public PanoramaEvent poll() {
		return events.poll();
	}
}
