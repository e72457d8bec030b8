/*
 * Draws up to three overlay buttons (close, sound, replay) as asset bitmaps on a translucent
 * surface and reports finished taps to a ButtonListener by key. A set*Path call marks a button
 * present. layoutButtons then places the present buttons in a row at the right edge and draws
 * them, and clearButtons removes them all. layoutButtons needs the view already sized, because it
 * reads getWidth and getHeight. Touches redraw the buttons with a pressed look, and the view
 * consumes only touches that land inside a button.
 */
package ad.overlay;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Set;

public class ButtonOverlayView extends SurfaceView {

	private final int maxButtons = 100;

	private Context context;
	private ButtonListener listener;

	private SurfaceHolder holder;

	// keys: 0 close, 1 replay, 2 sound
	private HashMap<Integer, Rect> buttonRects = new HashMap<Integer, Rect>();

	private int buttonSize = 35;
	private int buttonMargin = 5;

	private boolean hasClose = false;
	private boolean hasReplay = false;
	private boolean hasSound = false;

	private String closePath = "";
	private String replayPath = "";
	private String soundPath = "";
	private String customClosePath = "";

    @SuppressWarnings("deprecation")
	public ButtonOverlayView(Context context, ButtonListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;

		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		// Compound assignment truncates to int: 35 at density 2.0 gives 70 pixels, and 5 at
		// density 1.5 gives 7, since 7.5 is truncated.
		this.buttonSize *= metrics.density;
		this.buttonMargin *= metrics.density;

		holder = getHolder();
		// The translucent format lets content under the view show through the areas cleared to
		// transparent.
		holder.setFormat(PixelFormat.TRANSLUCENT);

	}

	public final void layoutButtons(float yPos) {
		// Buttons fill leftward from the right edge with no gap between them. With width 1080,
		// size 70 and margin 10, close sits at 1000 to 1070, sound at 930 to 1000 and replay at
		// 860 to 930. yPos is a fraction of the height, so 0.5 on a 600 pixel view gives a top of
		// 300.
		int start = this.getWidth() - this.buttonSize - this.buttonMargin;
		int top = (int) (this.getHeight() * yPos);

		if (hasClose) {
			buttonRects.put(0, new Rect(start, top, start + buttonSize, top
					+ buttonSize));
			start -= buttonSize;
		}
		if (hasSound) {
			buttonRects.put(2, new Rect(start, top, start + buttonSize, top
					+ buttonSize));
			start -= buttonSize;
		}
		if (hasReplay) {
			buttonRects.put(1, new Rect(start, top, start + buttonSize, top
					+ buttonSize));
		}

		redraw();
	}

	public final void redraw() {
		synchronized (holder) {
			// lockCanvas gives null while the surface is not ready; then nothing is drawn and no
			// unlock is owed.
			Canvas canvas = holder.lockCanvas();
			if (canvas != null) {
				try {
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

					// This return still runs the finally block, so the cleared canvas is posted
					// and the lock released.
					if (buttonRects.size() == 0)
						return;
					Set<Integer> keys = buttonRects.keySet();
					for (Integer key : keys) {
						Rect r = buttonRects.get(key);
						drawAsset(canvas, pathFor(key), r, null);
					}
				} finally {
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	public final void clearButtons() {
		synchronized (holder) {
			buttonRects.clear();
			hasClose = false;
			hasReplay = false;
			hasSound = false;

			Canvas canvas = holder.lockCanvas();
			if (canvas != null) {
				try {
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				} finally {
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	public void drawPressState(int x, int y, int action) {
		Paint paint = new Paint();
		paint.setAlpha(100);

		synchronized (holder) {
			Canvas canvas = holder.lockCanvas();
			if (canvas != null) {
				try {
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

					if (buttonRects.size() == 0)
						return;
					Set<Integer> keys = buttonRects.keySet();

					for (Integer key : keys) {
						Rect r = buttonRects.get(key);
						// On ACTION_DOWN, the button under the finger is drawn at alpha 100 to
						// look pressed. On other non-move actions, every button is drawn normally.
						if (r.contains(x, y) && action == MotionEvent.ACTION_DOWN)
							drawAsset(canvas, pathFor(key), r, paint);
						else if (action != MotionEvent.ACTION_MOVE)
							drawAsset(canvas, pathFor(key), r, null);
					}
				} finally {
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	private void drawAsset(Canvas canvas, String name, Rect r, Paint p) {
		AssetManager am = context.getAssets();
		if (am != null) {
			InputStream is = null;
			try {
				is = am.open(name);
				Bitmap b = BitmapFactory.decodeStream(is);
				// Each draw reopens and decodes the asset, scales it to a buttonSize square and
				// recycles the bitmap after drawing. An IOException only skips that one button.
				b = Bitmap.createScaledBitmap(b, buttonSize, buttonSize, true);
				canvas.drawBitmap(b, null, r, p);
				b.recycle();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// draw any changes to the visual state of the button area (for example
		// the pressed state)
		super.onTouchEvent(event);

		int x = (int) event.getX();
		int y = (int) event.getY();
		int action = event.getAction();

		// Moves are not redrawn, so the pressed look drawn on ACTION_DOWN stays until the finger
		// lifts.
		if (action != MotionEvent.ACTION_MOVE) {
			drawPressState(x, y, action);
		}

		return dispatchTouch(x, y, action);
	}

	private boolean dispatchTouch(int x, int y, int action) {
		synchronized (buttonRects) {
			if (buttonRects.size() == 0)
				return false;

			Set<Integer> keys = buttonRects.keySet();

			for (Integer key : keys) {
				Rect r = buttonRects.get(key);
				// Any action inside a button returns true, so the gesture is consumed and the
				// later ACTION_UP arrives here. Only that ACTION_UP fires the listener. Touches
				// outside every button return false and pass to the views below.
				if (r.contains(x, y)) {
					if (action == MotionEvent.ACTION_UP)
						listener.onButtonTouched(key);

					return true;
				}
			}

			return false;
		}
	}

	public void setClosePath(String path) {
		hasClose = true;
		closePath = path;
	}

	public void setReplayPath(String path) {
		hasReplay = true;
		replayPath = path;
	}

	public void setSoundPath(String path) {
		hasSound = true;
		soundPath = path;
	}

	public void setCustomClosePath(String path) {
		// This does not set hasClose, so a custom close image appears only once setClosePath has
		// also been called.
		customClosePath = path;
	}

	private String pathFor(int which) {
		String name = "";

		switch (which) {
		case 0:
			// A null or empty custom path falls back to closePath. Keys other than 0, 1 and 2 give
			// an empty name.
			name = customClosePath == null || customClosePath.equals("") ? closePath
					: customClosePath;
			break;
		case 1:
			name = replayPath;
			break;
		case 2:
			name = soundPath;
			break;
		}

		return name;
	}
}
