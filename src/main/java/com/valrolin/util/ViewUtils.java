/*
 * Static view and display helpers: screen density, the notification title text colour,
 * drawing-cache capture, aspect-filling bitmap scaling, fullscreen flags and navigation bar size.
 * scaleBitmap reuses a single Matrix through cachedMatrix. Each call takes the Matrix out under a
 * lock on Placeholder.class and puts it back afterwards, so overlapping calls never share one.
 * getNavigationBarSize derives its result from the difference between getDisplaySize and
 * getRealDisplaySize.
 */
package com.valrolin.util;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.support.v4.app.NotificationCompat;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;

public class ViewUtils {
	/**
	 * Gets the display density
	 */
	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Gets notification text color
	 */
	public static int getNotificationTextColor(Context context) {
		try {
			// Builds a notification titled Logger.TAG and inflates its content view into a
			// throwaway layout, so the title's TextView can be found by matching that text.
			Notification notification = new NotificationCompat.Builder(context).setContentTitle(Logger.TAG).build();
			LinearLayout group = new LinearLayout(context);
			ViewGroup localView = (ViewGroup) notification.contentView.apply(context, group);
			int textColor = findTextColor(localView);
			group.removeAllViews();
			return textColor;
		} catch (Exception ex) {
		}
		return android.R.color.black;
	}

	/**
	 * Depth-first search for the TextView whose text is Logger.TAG; Color.WHITE means it was not
	 * found.
	 */
	private static int findTextColor(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof TextView) {
				TextView textView = (TextView) group.getChildAt(i);
				String value = textView.getText().toString();
				if (Logger.TAG.equals(value)) {
					return textView.getTextColors().getDefaultColor();
				}
			} else if (group.getChildAt(i) instanceof ViewGroup) {
				// A nested group without the TextView gives white, and the search goes on.
				int color = findTextColor((ViewGroup) group.getChildAt(i));
				if (color != Color.WHITE) return color;
			}
		}
		return Color.WHITE;
	}

	/**
	 * Cut image bitmap
	 */
	public static Bitmap captureDrawingCache(View view, int croppedX, int croppedY, int croppedWidth, int croppedHeight) {
		view.setDrawingCacheEnabled(true);
		view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		view.buildDrawingCache();

		if (view.getDrawingCache() == null) {
			return null;
		}

		// A croppedWidth of 0 takes the whole cache; otherwise the given rectangle is cut out,
		// before the cache is destroyed below.
		Bitmap bitmap = croppedWidth == 0 ? Bitmap.createBitmap(view.getDrawingCache())
				: Bitmap.createBitmap(view.getDrawingCache(), croppedX, croppedY, croppedWidth, croppedHeight);

		// Destroy the view cache
		view.setDrawingCacheEnabled(false);
		view.destroyDrawingCache();

		return bitmap;
	}

	/**
	 * Scales bitmap, reuse metric object and keep its aspect ratio, result is a cropped bitmap
	 * since we cannot make size smaller then the source
	 */
	public static Bitmap scaleBitmap(Bitmap sourceBitmap, int width, int height,  int marginX, int marginY, boolean filter) {
		Matrix matrix;
		Bitmap newBitmap = null;
		try {
			// Taking the Matrix and emptying the slot in one locked step means a second caller
			// builds its own Matrix instead of sharing this one.
			synchronized (Placeholder.class) {
				matrix = cachedMatrix;
				cachedMatrix = null;
			}
			if (matrix == null) {
				matrix = new Matrix();
			}
			int sourceWidth = sourceBitmap.getWidth() - marginX * 2;
			int sourceHeight = sourceBitmap.getHeight() - marginY * 2;
			float scaleWidth = (float) width / sourceWidth;
			float scaleHeight = (float) height / sourceHeight;
			// The larger factor makes the result cover both target dimensions; for an 800x400
			// source with a 200x200 target the factors are 0.25 and 0.5, and 0.5 wins. That gives
			// a centred 400x400 crop at (200,0), scaled down to 200x200.
			float scaleFactor = scaleWidth > scaleHeight ? scaleWidth : scaleHeight;

			int cropX = marginX + (sourceWidth - (int) (width / scaleFactor)) / 2;
			int cropY = marginY + (sourceHeight - (int) (height / scaleFactor)) / 2;
			// Offsets are clamped at 0 so createBitmap is never given a negative origin.
			cropX = cropX < 0 ? 0 : cropX;
			cropY = cropY < 0 ? 0 : cropY;

			matrix.setScale(scaleFactor, scaleFactor);
			newBitmap = Bitmap.createBitmap(sourceBitmap, cropX, cropY, (int) (width / scaleFactor),
					(int) (height / scaleFactor), matrix, filter);
		} catch (Exception ex) {
			// newBitmap is only assigned in the final step, so a failure returns null and the
			// Matrix is not put back.
			Logger.logError(ex);
			return newBitmap;
		}

		try {
			synchronized (Placeholder.class) {
				// The Matrix goes back only when the slot is empty, so when calls overlap one of
				// their matrices is dropped.
				if (cachedMatrix == null) {
					cachedMatrix = matrix;
				}
			}
		} catch (Exception ex2) {
			Logger.logError(ex2);
		}
		return newBitmap;
	}

	private static volatile Matrix cachedMatrix;

	/**
	 * Sets full/normal Screen
	 */
	public static void setFullScreen(Activity activity, boolean flag) {
		Window window = activity.getWindow();
		if (flag) {
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Gets Navigation bar size (height for horizontal and width for vertical)
	 */
	public static Point getNavigationBarSize(Context context) {
		// A usable area narrower than the real screen means a side bar, giving (bar width, usable
		// height); for example, a real 1080x1920 screen with 1080x1794 usable gives (1080,126) for
		// a bottom bar. Equal sizes give (0,0).
		Point appUsableSize = getDisplaySize(context);
		Point realScreenSize = getRealDisplaySize(context);

		// navigation bar on the right
		if (appUsableSize.x < realScreenSize.x) {
			return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
		}

		// navigation bar at the bottom
		if (appUsableSize.y < realScreenSize.y) {
			return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
		}
		
		// navigation bar is not present
		return new Point();
	}

	public static Point getDisplaySize(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	public static Point getRealDisplaySize(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		// API 17 and above use getRealSize; 14 to 16 call getRawWidth and getRawHeight by
		// reflection; below 14, or if reflection fails, the size stays (0,0), which
		// getNavigationBarSize reports as no bar.
		if (android.os.Build.VERSION.SDK_INT >= 17) {
			display.getRealSize(size);
		} else if (android.os.Build.VERSION.SDK_INT >= 14) {
			try {
				size.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
				size.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
			}
		}
		return size;
	}
}
