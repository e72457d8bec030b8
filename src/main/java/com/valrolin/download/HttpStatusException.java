/*
 * Unchecked, so it passes through callers without a throws clause; a 404 gives the message "HTTP
 * 404".
 */
package com.valrolin.download;

/**
 * An HTTP response whose status ends a request: statusCode holds that status, and fromSegment
 * tells that a part of a segmented download received it.
 */
public class HttpStatusException extends RuntimeException {
	public final int statusCode;
	/**
	 * Not final: the constructor leaves it false and it is set afterwards.
	 */
	public boolean fromSegment;

	public HttpStatusException(int statusCode) {
		super("HTTP " + statusCode);
		this.statusCode = statusCode;
	}
}
