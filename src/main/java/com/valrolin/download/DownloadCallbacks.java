package com.valrolin.download;

import android.os.Bundle;

/**
 * Receives what HttpDownloader reports while it fetches a file, and tells it whether to go on.
 */
public interface DownloadCallbacks {
	/** The expected total length of the file in bytes; -1 or less when unknown. */
	void onTotalLength(long totalLength);

	/** Status codes: 1 connecting, 2 receiving, 4 completed, 10 merging parts, 1000 a part retries. */
	void onStatus(int status, Bundle extras);

	/** Bytes held so far, with each part's [first, next, last] byte. */
	void onProgress(long downloaded, long[][] ranges);

	/** False stops the transfer. */
	boolean isActive();

	/** A nonzero code stops the transfer. */
	int getStopCode();
}
