package zendenia.tubemate.v2.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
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

import java.lang.reflect.Field;
import java.util.Calendar;

import zendenia.tubemate.model.AppDatabase;
import zendenia.tubemate.v4.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HistoryFragmentTest {
	AppDatabase store;
	RecyclerView list;

	/** Four visits: now, yesterday (twice) and three days ago, shown in the left drawer's history page. */
	@Before public void showHistory() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		reset(PrefsHelper.class);
		reset(AppDatabase.class);
		PrefsHelper.getInstance(app, null);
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
		long[] times = { m - 60 * hour, m - 13 * hour, m - 12 * hour, now };
		SQLiteDatabase raw = SQLiteDatabase.openDatabase(app.getDatabasePath("tubemate.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		for (int i = 0; i < times.length; i++) {
			String url = "http://site/" + i;
			store.addHistory(url, "page " + i);
			raw.execSQL("UPDATE url_history SET timestamp = ? WHERE url = ?", new Object[] { times[i], url });
		}
		raw.close();

		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		HistoryFragment fragment = new HistoryFragment.HistoryFragmentBuilder().build();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		list = fragment.getView().findViewById(R.id.recyclerview);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void reset(Class<?> c) throws Exception {
		Field f = c.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	View row(int position) {
		return list.getLayoutManager().findViewByPosition(position);
	}

	/** Newest first; "Yesterday" opens the first of yesterday's rows, "Previous" the first older one. */
	@Test public void rowsAreGroupedByDay() {
		assertEquals(4, list.getAdapter().getItemCount());
		String[] dividers = { null, "Yesterday", null, "Previous" };
		for (int i = 0; i < 4; i++) {
			View divider = row(i).findViewById(R.id.divider);
			assertEquals("page " + (3 - i), ((TextView) row(i).findViewById(R.id.title)).getText().toString());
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
		Field f = SelectableAdapter.class.getDeclaredField("actionMode");
		f.setAccessible(true);
		ActionMode mode = (ActionMode) f.get(adapter);
		assertEquals("2", mode.getTitle().toString());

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
