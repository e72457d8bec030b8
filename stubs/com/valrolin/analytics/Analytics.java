/*
 * Stand-in for the client of an analytics service, which cannot be had here. It keeps the
 * tracking mask and id that the app's tracker reads, and writes each event, user property,
 * message and error it is handed to the Android log instead of a server.
 */
package com.valrolin.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;

public class Analytics {
	private static final String TAG = "Analytics";

	public int trackingFlags;
	public String trackerId;
	private HashMap<String, String> customValues;
	private boolean enabled;

	public Analytics(Context cx, boolean enabled, int dispatchPeriod, String trackingId, HashMap<String, String> customValues) {
		this.trackerId = trackingId;
		this.customValues = customValues;
		this.enabled = enabled;
		applyTrackingMask(trackingId);
		if (enabled) {
			enableTracker();
		}
	}

	/** Each letter of the mask turns on one kind of report; here any letter turns on all. */
	public void applyTrackingMask(String mask) {
		trackingFlags = (mask == null || mask.length() == 0) ? 0 : -1;
	}

	public void enableTracker() {
		enabled = true;
	}

	public void trackEvent(String category, String action) {
		post("event", category + "/" + action);
	}

	public void sendEvent(String name, Bundle params) {
		post(name, String.valueOf(params));
	}

	public void sendUserProperties(String userId, Bundle properties) {
		post("user:" + userId, String.valueOf(properties));
	}

	public void trackMessage(byte type, String id, String head, String message) {
		post("message" + type, id + "/" + head + "/" + message);
	}

	public void logTrackedEvent(String network, String type, String action, String label) {
		post("tracked", network + "/" + type + "/" + action + "/" + label);
	}

	public void logThrowable(Throwable e) {
		post("throwable", e == null ? "ok" : Log.getStackTraceString(e));
	}

	public void sendError(String line) {
		post("error", line);
	}

	public void release() {
		enabled = false;
	}

	private void post(String name, String value) {
		if (enabled) {
			Log.i(TAG, name + " " + value + " " + customValues);
		}
	}
}
