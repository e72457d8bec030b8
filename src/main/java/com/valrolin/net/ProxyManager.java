/*
 * Wraps the downloader's proxy setting so that a bad value is logged and reported as false instead
 * of thrown.
 */
package com.valrolin.net;

import android.content.Context;

import com.valrolin.download.HttpDownloader;
import com.valrolin.util.Logger;

public class ProxyManager {

	/**
	 * Hands "host:port" to the downloader; null or empty clears the proxy. Returns false when the
	 * value cannot be used as a proxy.
	 */
	public static boolean setProxy(Context context, String hostPort) {
		try {
			HttpDownloader.setProxy(hostPort);
			return true;
		} catch (Exception e) {
			Logger.logError(e);
			return false;
		}
	}
}
