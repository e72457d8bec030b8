/*
 * Stand-in for Firebase Remote Config's "fetch throttled" error, which is not served.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigFetchThrottledException extends Exception {
	public FirebaseRemoteConfigFetchThrottledException(String message) {
		super(message);
	}
}
