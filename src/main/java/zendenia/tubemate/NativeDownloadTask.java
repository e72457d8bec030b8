/*
 * Loads the native library through ReLinker and links it with the hosting activity and a single
 * static listener. The constructor starts the load; success passes the context to c, while failure
 * reports the first error to analytics and either posts the error runnable or finishes the
 * activity. startTask and applyVideoInfo hand the selection to the activity by reflection, and
 * startWhenOnline finds the task through AppConfig.downloadTask to ask its activity to start.
 * notifyStatus and queryStatusCode forward to the static listener, and onDestroy calls a and drops
 * every reference.
 */
package zendenia.tubemate;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.getkeepsafe.relinker.ReLinker;
import com.valrolin.util.PrefsHelper;
import com.valrolin.util.Reflect;

import zendenia.tubemate.model.DownloadItem;
import zendenia.tubemate.model.VideoInfo;

public class NativeDownloadTask implements ReLinker.LoadListener {
	
	public static final int RET_SUCCESS = 0;
	public static final int RET_ERR = -1;
	public static final int RET_CANCELED = -255;
	
	public static final int STATUS_RUN = 0;
	public static final int STATUS_PAUSED = 1;
	public static final int STATUS_CANCELED = 2;
	
	public static final int MSG_LOG = 0;
	public static final int MSG_INFO = 1;
	public static final int MSG_PROGRESS = 2;
	public static final int MSG_EXIT = 3;
	public static final int MSG_ERR = 4;
	public static final int MSG_STATUS = 5;
	
	private Runnable errorRunnable;
	private Handler handler;
	private Context context;
	
	public native int c(Object p0);
	public native void f();
	public native void d(Object p0, Object p1);
	public static native void a();
	public static native void b();
	public static native int e();
	
	/**
	 * The no-argument Handler binds to the constructing thread's looper, so this must run on a
	 * looper thread; handleError later posts the error runnable there. ReLinker reports back
	 * through success or failure.
	 */
	public NativeDownloadTask(Context context, Runnable errorRunnable) {
		this.context = context;
		this.errorRunnable = errorRunnable;
		handler = new Handler();
		ReLinker.loadLibrary(context.getApplicationContext(), "tubemate", this);
	}
	
	/**
	 * Hands the item and its streams to the activity as its page script does: the item is shown,
	 * the activity keeps them as the pending selection, checks the network and then starts the download.
	 */
	public void startTask(VideoInfo info, DownloadItem item) {
		item.setVisible(true);
		Reflect.invokeMethodWithArgs(context, "setPendingSelection", new Class[] { Object.class, Object.class }, new Object[] { item, info });
		Reflect.invokeMethod(context, "checkNetwork");
	}

	/**
	 * Newly resolved streams for an item already in the list take the same way as a new task.
	 */
	public void applyVideoInfo(VideoInfo info, DownloadItem item) {
		startTask(info, item);
	}

	/**
	 * Called once the network checks pass: the activity starts its pending selection.
	 */
	public static void startWhenOnline() {
		NativeDownloadTask task = AppConfig.downloadTask;
		// Does nothing when no task is registered or the task has already been destroyed.
		if (task != null && task.context != null) Reflect.invokeMethod(task.context, "startDownload");
	}

	/**
	 * After this, success and failure skip their work because context is null. listener is static,
	 * so it is cleared for every instance.
	 */
	public void onDestroy() {
		a();
		context = null;
		handler = null;
		errorRunnable = null;
		listener = null;
	}
	
	@Override
	public void success() {
		if (context != null) {
			try {
				PrefsHelper prefs = PrefsHelper.currentInstance();
				//report the first successful load once
				if (prefs.getBoolean("l.dbg_relink_s", true)) {
					AnalyticsTracker at = AnalyticsTracker.getInstance();
					if (at != null) {
						at.logThrowable(null);
					}
					prefs.getEditor().putBoolean("l.dbg_relink_s", false).commit();
				}
			}
			catch (Throwable e) {
			}
			
			c(context);
		}
	}

	public void handleError() {
		handler.post(errorRunnable);
	}
	
	@Override
	public void failure(Throwable e) {
		if (context != null) {
			boolean reinstall = false;
			
			try {
				PrefsHelper prefs = PrefsHelper.currentInstance();
				
				//report the first load failure, otherwise close the activity
				if (prefs.getBoolean("l.dbg_relink_f", true)) {
					AnalyticsTracker at = AnalyticsTracker.getInstance();
					if (at != null) {
						at.logThrowable(e);
					}
					prefs.getEditor().putBoolean("l.dbg_relink_f", false);
					
					if (prefs.getBoolean("l.dbg_relink_s", true)) {
						reinstall = false;
						handleError();
					}
					else {
						reinstall = true;
					}
				}
				else {
					reinstall = true;
				}
			}
			catch (Throwable _e) {
				reinstall = true;
			}
			
			if (reinstall) {
				((Activity)context).finish();
			}
		}
	}
	
	/**
	 * Returns 0 when no listener is set.
	 */
	public static int notifyStatus(int code, String message) {
		if (listener != null) {
			return listener.onMessage(code, message);
		}
		else {
			return 0;
		}
	}
	
	public static NativeListener listener = null;
	
	public interface NativeListener {
		int onMessage(int code, String message);
		int queryState();
	}
	
	public static void setListener(NativeListener l) {
		listener = l;
	}
	
	/**
	 * Requires a listener set through setListener; a null listener throws NullPointerException.
	 */
	public static int queryStatusCode() {
		return listener.queryState();
	}
}
