/*
 * Copies one stream into another in fixed-size chunks, reporting progress to an optional listener
 * that can stop the copy, and closes streams while ignoring any failure.
 */
package com.rentanix.adlib.auil.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers for the disk cache.
 */
public final class IoUtils {
	/**
	 * Told of the bytes copied so far and of the total the stream announced; returning false
	 * stops the copy.
	 */
	public interface CopyListener {
		boolean onBytesCopied(int current, int total);
	}

	private IoUtils() {
	}

	/**
	 * Copies the whole stream; returns false if the listener stopped it.
	 */
	public static boolean copyStream(InputStream is, OutputStream os, CopyListener listener, int bufferSize) throws IOException {
		// available() only counts what can be read without blocking, so total may be 0 or less
		// than the real length.
		int total = is.available();
		int current = 0;
		byte[] bytes = new byte[bufferSize];
		int count;
		// The listener hears after each chunk is written, so bytes already written stay in place
		// when it stops the copy, and no flush follows then.
		while ((count = is.read(bytes, 0, bufferSize)) != -1) {
			os.write(bytes, 0, count);
			current += count;
			if (listener != null && !listener.onBytesCopied(current, total)) {
				return false;
			}
		}
		os.flush();
		return true;
	}

	/**
	 * Null is allowed, and any exception from close is dropped.
	 */
	public static void closeSilently(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception ignored) {
			}
		}
	}
}
