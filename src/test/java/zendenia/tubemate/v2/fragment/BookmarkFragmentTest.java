/*
 * Drives BookmarkFragment on the main TubeMate screen, which is started through
 * HistoryFragmentTest's shared helpers. It checks that a drag reorder and a row's delete button
 * both reach AppDatabase. Each test clears the PrefsHelper and AppDatabase singletons and
 * initializes AppConfig again before the screen is opened.
 */
package zendenia.tubemate.v2.fragment;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valrolin.util.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zendenia.tubemate.AppConfig;
import zendenia.tubemate.model.AppDatabase;
import zendenia.tubemate.v2.model.HistoryItem;
import zendenia.tubemate.v4.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BookmarkFragmentTest {
	static List<String> titles(List<HistoryItem> items) {
		List<String> t = new ArrayList<>();
		for (HistoryItem i : items) t.add(i.title);
		return t;
	}

	/** On the main screen's bookmarks page, a bookmark dragged down two rows keeps its new place in the store, and so do the rows it passed. */
	@Test public void reorderIsKeptInTheStore() throws Exception {
		// a bookmarks page of an earlier test may still be storing its default sites: let it end first
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : e.getValue()) {
				// startsWith also matches nested classes of the fragment, and the join waits at
				// most 10 s for that thread.
				if (frame.getClassName().startsWith(BookmarkFragment.class.getName())) {
					e.getKey().join(10000);
					break;
				}
			}
		}
		Application app = RuntimeEnvironment.getApplication();
		HistoryFragmentTest.reset(PrefsHelper.class);
		HistoryFragmentTest.reset(AppDatabase.class);
		AppConfig.wakeReceiver = null;
		AppConfig.initialize(app);
		// Set here because the rows below are added before startTubeMate runs.
		PrefsHelper.currentInstance().putBoolean("l.bm_migrated", true).commit();
		AppDatabase store = AppDatabase.getInstance(app);
		String[] names = { "A", "B", "C", "D" };
		// Positions 0 to 3 give the starting order A, B, C, D.
		for (int i = 0; i < names.length; i++) store.addBookmark("http://" + names[i] + ".example/", names[i], i);

		BookmarkFragment fragment = HistoryFragmentTest.page(HistoryFragmentTest.startTubeMate(), BookmarkFragment.class);
		assertEquals(4, fragment.bookmarkAdapter.getItemCount());

		// the steps of one drag of A from row 0 to row 2, then the drop
		fragment.bookmarkAdapter.onItemMove(0, 1);
		fragment.bookmarkAdapter.onItemMove(1, 2);
		fragment.bookmarkAdapter.onItemMoveCommitted(0, 2);

		List<String> expected = java.util.Arrays.asList("B", "C", "A", "D");
		List<String> stored = titles(store.getBookmarks());
		// The store may be written after the commit returns, so the test polls for up to about 2 s
		// (100 × 20 ms) before the final check.
		for (int i = 0; i < 100 && !expected.equals(stored); i++) {
			Thread.sleep(20);
			stored = titles(store.getBookmarks());
		}
		assertEquals(expected, stored);
	}

	/** A bookmark added from a page, then removed with its row's delete button, leaves the store too. */
	@Test public void addedBookmarkDeletedFromItsRowLeavesTheStore() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		HistoryFragmentTest.reset(PrefsHelper.class);
		HistoryFragmentTest.reset(AppDatabase.class);
		AppConfig.wakeReceiver = null;
		AppConfig.initialize(app);
		BookmarkFragment fragment = HistoryFragmentTest.page(HistoryFragmentTest.startTubeMate(), BookmarkFragment.class);
		fragment.addBookmark(new HistoryItem("Example", "http://example.org/", 0));
		RecyclerView list = (RecyclerView) fragment.getView();
		// Measuring and laying out the list creates its row views, so the first row's delete
		// button can be clicked.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		list.getChildAt(0).findViewById(R.id.delete).performClick();
		// The store is checked at once, with no wait, after the delete click.
		assertEquals(0, AppDatabase.getInstance(app).getBookmarks().size());
	}
}
