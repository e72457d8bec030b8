/*
 * Decodes a GIF into a Movie and keeps redrawing it, choosing each frame from the time since
 * playback began. startTime and pausedTime form the shared clock: a startTime of 0 means not yet
 * started, and a pausedTime of -1 means playing. Any other pausedTime is the frame time held while
 * paused. Drawing stops once destroy drops the movie.
 */
package com.valrolin.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays an animated GIF, scaled to fit the view. load may run off the UI thread.
 */
@SuppressWarnings("deprecation")
public class GifView extends View {
	private Movie movie;
	private long startTime;
	private int pausedTime = -1;

	public GifView(Context context) {
		super(context);
		// Movie.draw needs a software canvas, so hardware acceleration is turned off for this
		// view.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * Reads the whole stream and closes it; a stream that is not an image throws.
	 */
	public void load(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) != -1) {
				bos.write(buffer, 0, n);
			}
		} finally {
			is.close();
		}
		byte[] data = bos.toByteArray();
		Movie m = Movie.decodeByteArray(data, 0, data.length);
		if (m == null) {
			throw new IOException("not an image");
		}
		movie = m;
		startTime = 0;
		// postInvalidate is used because this may run off the UI thread; resetting startTime to 0
		// restarts playback from the first frame.
		postInvalidate();
	}

	public void pause() {
		if (pausedTime < 0) {
			pausedTime = currentTime();
		}
	}

	/**
	 * Paused at 1100 and resumed at 20000, startTime becomes 18900, so the next frame drawn is
	 * again 1100.
	 */
	public void resume() {
		if (pausedTime >= 0) {
			// Goes on from the frame it stopped at.
			startTime = SystemClock.uptimeMillis() - pausedTime;
			pausedTime = -1;
			invalidate();
		}
	}

	public void destroy() {
		movie = null;
	}

	private int currentTime() {
		if (movie == null) {
			return 0;
		}
		long now = SystemClock.uptimeMillis();
		if (startTime == 0) {
			startTime = now;
		}
		// A zero duration, which a still image can report, is taken as 1000 so the modulo works;
		// start 10000, now 13500 and duration 1200 give 1100.
		int duration = movie.duration() > 0 ? movie.duration() : 1000;
		return (int) ((now - startTime) % duration);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Read once so that a destroy during drawing cannot null it between checks.
		Movie m = movie;
		if (m == null || m.width() <= 0 || m.height() <= 0) {
			return;
		}
		m.setTime(pausedTime >= 0 ? pausedTime : currentTime());
		// Fits the image inside the view and centres it: a 300x200 view and a 100x100 GIF give
		// scale 2, drawn at 200x200 and shifted 50 to the right.
		float scale = Math.min(getWidth() / (float) m.width(), getHeight() / (float) m.height());
		canvas.save();
		canvas.translate((getWidth() - m.width() * scale) / 2, (getHeight() - m.height() * scale) / 2);
		canvas.scale(scale, scale);
		m.draw(canvas, 0, 0);
		canvas.restore();
		// Each frame asks for the next; while paused, nothing more is drawn until resume.
		if (pausedTime < 0) {
			invalidate();
		}
	}
}
