/*
 * Stand-in for Firebase Crash reporting, which is not served: report() writes the throwable
 * to the Android log instead of sending it to the crash service.
 */
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
	public static void report(Throwable e) {
		Log.e("FirebaseCrash", "report", e);
	}
}
