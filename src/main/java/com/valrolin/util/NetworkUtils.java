/*
 * Tells which kind of network the device is on, turning every failure into -1.
 */
package com.valrolin.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

	/**
	 * The ConnectivityManager type of the active network, or -1 when none is active and
	 * available (the same test as NetworkReceiver).
	 */
	public static int getNetworkType(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (activeNetwork != null && activeNetwork.isAvailable()) {
				return activeNetwork.getType();
			}
		} catch (Exception e) {
			// Failures such as a SecurityException from a missing network-state permission are
			// logged and give -1.
			Logger.logError(e);
		}
		return -1;
	}
}
