/*
 * Opens the main TubeMate screen with four history visits at chosen times, then checks the history
 * page's day grouping and multi-select delete. The static helpers startTubeMate, page and reset
 * are shared with BookmarkFragmentTest. A test clears the singletons with reset, starts the screen
 * with startTubeMate, then looks up a drawer page with page.
 */
package zendenia.tubemate.v2.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valrolin.ui.selection.SelectableAdapter;
import com.valrolin.util.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

import zendenia.tubemate.AppConfig;
import zendenia.tubemate.helpers.PermissionManager;
import zendenia.tubemate.model.AppDatabase;
import zendenia.tubemate.v4.DownloadService;
import zendenia.tubemate.v4.TubeMate;
import zendenia.tubemate.v4.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HistoryFragmentTest {
	AppDatabase store;
	RecyclerView list;

	/** Four visits: now, yesterday (twice) and three days ago, shown in the left drawer's history page of the main screen. */
	@Before public void showHistory() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		reset(PrefsHelper.class);
		reset(AppDatabase.class);
		AppConfig.wakeReceiver = null;
		AppConfig.initialize(app);
		store = AppDatabase.getInstance(app);
		long now = System.currentTimeMillis();
		// The framework's clock (DateUtils) starts apart from the one Calendar reads; a phone has one.
		SystemClock.setCurrentTimeMillis(now);
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		long m = midnight.getTimeInMillis(), hour = 3600 * 1000;
		// With m as today's midnight, m - 60 h is noon three days ago, m - 13 h is 11:00 yesterday
		// and m - 12 h is noon yesterday. Newest first, this gives site/3, site/2, site/1 and
		// site/0.
		long[] times = { m - 60 * hour, m - 13 * hour, m - 12 * hour, now };
		// addHistory stamps the current time, so each row's timestamp is then rewritten directly
		// in the url_history table of tubemate.db.
		SQLiteDatabase raw = SQLiteDatabase.openDatabase(app.getDatabasePath("tubemate.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		for (int i = 0; i < times.length; i++) {
			String url = "http://site/" + i;
			store.addHistory(url, "page " + i);
			raw.execSQL("UPDATE url_history SET timestamp = ? WHERE url = ?", new Object[] { times[i], url });
		}
		raw.close();

		HistoryFragment fragment = page(startTubeMate(), HistoryFragment.class);
		list = fragment.getView().findViewById(R.id.recyclerview);
		// A fixed 480 × 2000 layout gives all four rows a view that row() can find.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The main screen as the user opens it, with its pages in the drawers. */
	public static TubeMate startTubeMate() {
		Application app = RuntimeEnvironment.getApplication();
		// the bookmarks are stored already, so no seeding of the default sites runs on after the test
		PrefsHelper.currentInstance().putBoolean("l.bm_migrated", true).commit();
		// Granting the required permissions and overlay drawing lets the screen start without
		// asking for them.
		shadowOf(app).grantPermissions(PermissionManager.REQUIRED_PERMISSIONS);
		ShadowSettings.setCanDrawOverlays(true);
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		// Binding to DownloadService hands back the binder of the service created just above.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
		TubeMate t = Robolectric.buildActivity(TubeMate.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// Runs tasks posted within the first second of startup before the screen is handed to the
		// test.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return t;
	}

	public static <T> T page(TubeMate t, Class<T> kind) {
		// Only the activity's top-level support fragments are searched; null means no page of that
		// kind was found.
		for (Fragment f : t.getSupportFragmentManager().getFragments()) if (kind.isInstance(f)) return kind.cast(f);
		return null;
	}

	public static void reset(Class<?> c) throws Exception {
		// The class must declare a static field named "instance", or getDeclaredField throws.
		Field f = c.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	View row(int position) {
		// Returns null for a position that has not been laid out.
		return list.getLayoutManager().findViewByPosition(position);
	}

	/** Newest first; "Yesterday" opens the first of yesterday's rows, "Previous" the first older one. */
	@Test public void rowsAreGroupedByDay() {
		assertEquals(4, list.getAdapter().getItemCount());
		String[] dividers = { null, "Yesterday", null, "Previous" };
		for (int i = 0; i < 4; i++) {
			View divider = row(i).findViewById(R.id.divider);
			assertEquals("page " + (3 - i), ((TextView) row(i).findViewById(R.id.title)).getText().toString());
			// Row 0 is today and has no divider. Row 1 opens yesterday and row 2 continues it,
			// while row 3 opens the older group.
			assertEquals("row " + i, dividers[i] == null ? View.GONE : View.VISIBLE, divider.getVisibility());
			if (dividers[i] != null) {
				assertEquals(dividers[i], ((TextView) row(i).findViewById(R.id.dividerText)).getText().toString());
			}
		}
	}

	/** A long press starts the selection, a tap adds a row, and the mode's delete removes both from the store. */
	@Test public void severalSelectedRowsAreDeleted() throws Exception {
		row(0).performLongClick();
		row(2).performClick();
		SelectableAdapter<?> adapter = (SelectableAdapter<?>) list.getAdapter();
		assertEquals(2, adapter.getSelectedCount());
		// The adapter keeps its ActionMode in a private field, which is read through reflection.
		Field f = SelectableAdapter.class.getDeclaredField("actionMode");
		f.setAccessible(true);
		ActionMode mode = (ActionMode) f.get(adapter);
		assertEquals("2", mode.getTitle().toString());

		// The long press selected row 0 (site/3) and the tap selected row 2 (site/1). Deleting
		// them leaves site/2 and site/0, newest first, and ends the mode.
		mode.getMenu().performIdentifierAction(R.id.delete_selected, 0);

		assertFalse(adapter.isActionModeActive());
		assertEquals(2, adapter.getItemCount());
		Cursor left = store.getHistory();
		assertEquals(2, left.getCount());
		left.moveToFirst();
		assertEquals("http://site/2", left.getString(left.getColumnIndexOrThrow("url")));
		left.moveToNext();
		assertEquals("http://site/0", left.getString(left.getColumnIndexOrThrow("url")));
		left.close();
	}
}
