/*
 * Checked exception whose getErrorMessage returns the given text, or a fixed default message when
 * built without one.
 */
package com.amap.panorama.util;

public class PanoramaException extends Exception {
	private String message = "未知的错误";

	public PanoramaException(String message) {
		super(message);
		this.message = message;
	}

	public PanoramaException() {
	}

	public String getErrorMessage() {
		return message;
	}
}
