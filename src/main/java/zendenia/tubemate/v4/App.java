/*
 * Sets up the process and handles crashes. MultiDex is installed before anything else runs, shared
 * config is initialized on create, and the class installs itself as the default handler for
 * uncaught exceptions. On a crash it logs the error and stops the download service. A Host-header
 * failure is wrapped in a new exception after clearing a stored URL and pushing a timestamp ahead.
 * The error is reported to Firebase when Play services are present and to analytics as a compact
 * string, then the process exits.
 */
package zendenia.tubemate.v4;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.multidex.MultiDex;

import com.google.firebase.crash.FirebaseCrash;
import com.valrolin.ads.AdException;
import com.valrolin.util.DeviceUtils;
import com.valrolin.util.Logger;
import com.valrolin.util.PrefsHelper;

import zendenia.tubemate.AnalyticsTracker;
import zendenia.tubemate.AppConfig;

@SuppressLint("DefaultLocale")
public class App extends Application implements Thread.UncaughtExceptionHandler {
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Must run in attachBaseContext so classes in secondary dex files can load before onCreate
		// touches them.
		MultiDex.install(this);
	}
	
	@Override public void onCreate() {
        super.onCreate();
		Logger.TAG = "TubeMate";
		AppConfig.initialize(this);
		// Set only after AppConfig.initialize, so an uncaught exception from any thread lands in
		// uncaughtException with config already loaded.
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	@Override public void onTerminate() {
		AppConfig.unregisterReceivers(this);
		super.onTerminate();
	}
	
	@Override public void uncaughtException(Thread t, Throwable e) {
		Logger.logError(e);
		stopService(new Intent(this, DownloadService.class));
		
		// add trace to e
		Throwable er = e;
		String msg = e.getMessage();
		if (msg != null && msg.contains("Null or empty value for header \"Host\"")) {
			try {
				// Drops the saved last URL and stores now plus 21600000 ms (6 hours) under
				// "l.e_my_ts"; any failure here is swallowed so the crash path still reaches
				// reporting and exit.
				PrefsHelper.currentInstance()
						.remove("l.last_url")
						.putLong("l.e_my_ts", System.currentTimeMillis() + 21600000)
						.commit();
			} catch (Exception ignored) {}
			
			er = new RuntimeException("Mobile YouTube Crash", e);
		}

		if (AppConfig.playServicesAvailable) {
			FirebaseCrash.report(er);
		}
		
		try {
			AnalyticsTracker tracker = AnalyticsTracker.getInstance();
			if (tracker != null) {
				// Produces type/sdk/stack, e.g. "X/23/…" for a plain exception on API 23, or the
				// AdException's errorType in place of "X".
				String errorInfo = String.format("%s/%d/%s",
						(er instanceof AdException) ? ((AdException) er).errorType : "X",
						Build.VERSION.SDK_INT,
						DeviceUtils.describeStack(er, 1));
				tracker.sendError(errorInfo);
			}
		} catch (Exception ignored) {
		}
		
		// Exits with status 2 rather than passing the exception to any earlier handler.
		System.exit(2);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
}
