/*
 * Exercises AppDatabase against Robolectric's SQLite. Download rows are inserted, updated one
 * field group at a time, loaded and deleted. History is trimmed against the w.hmax preference, and
 * bookmarks reject duplicate URLs and follow a reordered list. Every test starts from a new
 * AppDatabase singleton created after w.hmax has been committed as 3.
 */
package zendenia.tubemate.model;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.valrolin.util.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zendenia.tubemate.v2.model.HistoryItem;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppDatabaseTest {
	AppDatabase db;

	/** A fresh store for each test: the singleton is dropped, and w.hmax is read on creation. */
	@Before public void open() throws Exception {
		PrefsHelper.getInstance(RuntimeEnvironment.getApplication(), null).putInt("w.hmax", 3).commit();
		// The private static "instance" field is cleared through reflection, so the getInstance
		// call below creates a store that reads the w.hmax value just written.
		Field f = AppDatabase.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		db = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test public void downloadsAreStoredUpdatedAndRemoved() {
		// An empty store reports 135000 as its highest id, and the items below are numbered above
		// it.
		assertEquals(135000, db.getMaxId());
		DownloadItem web = new DownloadItem(135001, "/sd/Video/a.mp4", 5000, 2, "http://v/a", 22, "http://v/a.jpg", "2024-01-02 03:04");
		DownloadItem local = new DownloadItem(135002, "/sd/mp3/b.mp3", 700, 0, "b.mp3", 0, null, "2024-01-03 03:04");
		db.insertItem(web);
		db.insertItem(local);
		assertEquals(135002, db.getMaxId());

		web.size = 9000;
		// The second argument picks which part is written: 2 after the size change, 1 after the
		// path change. The loaded row shows both 9000 and c.mp4, so neither call undid the other.
		db.updateItem(web, 2);
		web.setPath("/sd/Video/c.mp4");
		db.updateItem(web, 1);

		ArrayList<DownloadItem> items = new ArrayList<>();
		// The list passed in is filled and then reused, which is why it is cleared before the
		// second load. The second load passes a null order and still returns the one remaining
		// row.
		db.loadItems(items, "id");
		assertEquals(2, items.size());
		DownloadItem a = items.get(0);
		assertEquals(135001, a.id);
		assertEquals("/sd/Video/c.mp4", a.getFullPath());
		assertEquals(9000, a.size);
		assertEquals(2, a.type);
		assertEquals("http://v/a", a.url);
		assertEquals(22, a.quality);
		assertEquals("http://v/a.jpg", a.format);
		assertEquals("2024-01-02 03:04", a.date);
		// a local file keeps no url
		assertEquals(null, items.get(1).url);

		db.deleteItem(135001);
		items.clear();
		db.loadItems(items, null);
		assertEquals(Arrays.asList(local), items);
	}

	@Test public void historyKeepsTheNewestUpToTheLimit() throws Exception {
		for (int i = 1; i <= 6; i++) {
			db.addHistory("http://h/" + i, "t" + i);
			// The short sleep gives each visit its own timestamp, so the newest-first order read
			// back below is fixed.
			Thread.sleep(3);
		}
		// a repeat of the newest is not added
		assertEquals(-1, db.addHistory("http://h/6", "again"));

		List<String> urls = new ArrayList<>();
		// try-with-resources closes the cursor even if a column lookup throws.
		try (Cursor c = db.getHistory()) {
			while (c.moveToNext()) urls.add(c.getString(c.getColumnIndexOrThrow(AppDatabase.URL)));
		}
		// w.hmax 3: one row over the limit stays, the oldest go
		assertEquals(Arrays.asList("http://h/6", "http://h/5", "http://h/4", "http://h/3"), urls);
	}

	@Test public void bookmarksKeepTheirOrder() {
		db.addBookmark("http://a", "A", 0);
		db.addBookmark("http://b", "B", 1);
		db.addBookmark("http://c", "C", 2);
		// A URL that is already bookmarked is refused with -1 and not stored, whatever its title
		// or position, so the list below still holds three.
		assertEquals(-1, db.addBookmark("http://b", "B again", 3));

		List<HistoryItem> list = db.getBookmarks();
		assertEquals(Arrays.asList("http://a", "http://b", "http://c"), urls(list));

		// c dragged to the top
		list.add(0, list.remove(2));
		// After the move the list reads c, a, b, and its positions are written from index 0.
		// Deleting index 1 then removes a, which leaves c before b.
		db.updateBookmarkOrder(list, 0);
		db.deleteBookmark(list.get(1).rowId);
		assertEquals(Arrays.asList("http://c", "http://b"), urls(db.getBookmarks()));
	}

	static List<String> urls(List<HistoryItem> items) {
		List<String> urls = new ArrayList<>();
		for (HistoryItem h : items) urls.add(h.url);
		return urls;
	}
}
