/*
 * Robolectric tests on an AppCompatActivity of widgets built in code the way inflation or a list
 * would build them. They cover SlidingScrollView switching pages through its buttons, a
 * CursorSelectionAdapter counting the rows of a live cursor, and ScrollAwareFABBehavior's
 * visibility callbacks. A further test checks that an image request whose bitmap was recycled
 * still delivers a bitmap that is not recycled.
 */
package com.valrolin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valrolin.ui.imageloader.ImageLoader;
import com.valrolin.ui.imageloader.ImageRequest;
import com.valrolin.ui.imageloader.ImageSource;
import com.valrolin.ui.imageloader.LoadCallback;
import com.valrolin.ui.selection.CursorSelectionAdapter;
import com.valrolin.ui.selection.SelectableAdapter;
import com.valrolin.ui.slider.SlidingScrollView;
import com.valrolin.util.directorychooser.ScrollAwareFABBehavior;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import zendenia.tubemate.v4.TubeMateTest;

/** Widgets no screen builds yet, each used as a layout or a list would use it, and the image loader. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private AppCompatActivity activity;
	private FrameLayout root;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		root = new FrameLayout(activity);
		activity.setContentView(root);
	}

	@Test
	public void sliderGoesToItsSecondPageAndBackThroughItsButtons() {
		final LinearLayout pages = new LinearLayout(activity);
		RelativeLayout main = new RelativeLayout(activity), sub = new RelativeLayout(activity);
		// The tags mark the two pages the slider works with; each page is 400 by 300, the same
		// size as the slider.
		main.setTag("hscroll_layout_main");
		sub.setTag("hscroll_layout_sub");
		pages.addView(main, 400, 300);
		pages.addView(sub, 400, 300);
		// As a layout inflates it: the (context, attributes) constructor, its child, then onFinishInflate.
		SlidingScrollView slider = new SlidingScrollView(activity, null) {{ addView(pages); onFinishInflate(); }};
		slider.setSliderButtonClickable(true);
		root.addView(slider, new FrameLayout.LayoutParams(400, 300));
		shadowOf(Looper.getMainLooper()).idle();
		// After layout, the first child of each page is an ImageView: next on the main page, prev
		// on the sub page, and prev must already have a drawable.
		ImageView next = (ImageView) main.getChildAt(0), prev = (ImageView) sub.getChildAt(0);
		assertNotNull(prev.getDrawable());

		// The page is set before the scroll animates. The animator is loaded through the system
		// class loader, which under Robolectric holds the framework outside the sandbox, so its
		// load fails here as it does not on a phone.
		try { next.performClick(); } catch (LinkageError e) { }
		// The page is already 1 after next, even though the animation failed above; prev below
		// sets it back to 0.
		assertEquals(1, slider.getMode());
		long now = SystemClock.uptimeMillis();
		slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));

		try { prev.performClick(); } catch (LinkageError e) { }
		assertEquals(0, slider.getMode());
	}

	@Test
	public void cursorListCountsNoRowsOnceItsCursorCloses() {
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
		cursor.addRow(new Object[] { 1 });
		cursor.addRow(new Object[] { 2 });
		// Flag 2 watches the cursor, as a list over a live cursor does.
		CursorSelectionAdapter<SelectableAdapter.SelectableViewHolder> list = new CursorSelectionAdapter<SelectableAdapter.SelectableViewHolder>(activity, null, null, cursor, 2) {
			public SelectableAdapter.SelectableViewHolder onCreateViewHolder(ViewGroup parent, int type) { return null; }
			public void onBindViewHolder(SelectableAdapter.SelectableViewHolder holder, int position) { }
		};
		assertEquals(2, list.getItemCount());
		cursor.close();
		// Once the cursor is closed the count falls to 0 instead of the 2 rows it held.
		assertEquals(0, list.getItemCount());
	}

	@Test
	public void fabListenerHearsHideOnScrollDownAndShowOnScrollUp() {
		CoordinatorLayout coordinator = new CoordinatorLayout(activity);
		FloatingActionButton fab = new FloatingActionButton(activity);
		coordinator.addView(fab);
		final List<String> heard = new ArrayList<String>();
		ScrollAwareFABBehavior behavior = new ScrollAwareFABBehavior();
		behavior.setVisibilityListener(new ScrollAwareFABBehavior.ScrollVisibilityListener() {
			public void onShow(View view) { heard.add("show"); }
			public void onHide(View view) { heard.add("hide"); }
		});

		// dy 10 is a scroll down and reports hide. The button is then set to GONE by hand, so the
		// scroll up with dy -10 has a hidden button to report as shown.
		behavior.onNestedScroll(coordinator, fab, coordinator, 0, 10, 0, 0);
		fab.setVisibility(View.GONE);
		behavior.onNestedScroll(coordinator, fab, coordinator, 0, -10, 0, 0);
		assertEquals("[hide, show]", heard.toString());
	}

	@Test
	public void imageQueuedAgainAfterTheLoaderDrainedStillLoads() throws Exception {
		File file = new File(activity.getCacheDir(), "art.png");
		FileOutputStream out = new FileOutputStream(file);
		// Writes a real 4 by 4 PNG to disk, so the loader decodes it from its path.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		final List<Bitmap> loaded = new ArrayList<Bitmap>();
		ImageLoader loader = ImageLoader.getInstance();
		loader.load(new ImageRequest(file.getPath(), new LoadCallback() {
			public boolean isVisible() { return true; }
			public void onLoaded(Bitmap bitmap) { loaded.add(bitmap); }
			public void onLoadFailed(ImageRequest request, ImageSource failed) { }
		}));
		// Recycled before it is delivered, the bitmap is queued again once the loader has drained.
		Bitmap first = null;
		// Polls up to 200 times with 50 ms between tries until a request with no callback returns
		// the bitmap at once, then recycles it. The first request's callback must still receive a
		// bitmap that is not recycled.
		for (int i = 0; i < 200 && (first = loader.load(new ImageRequest(file.getPath(), null))) == null; i++) Thread.sleep(50);
		first.recycle();
		TubeMateTest.waitFor(() -> !loaded.isEmpty());
		assertFalse(loaded.get(0).isRecycled());
	}
}
