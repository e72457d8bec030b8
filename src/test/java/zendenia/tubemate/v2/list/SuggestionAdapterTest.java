/*
 * Fills the history store, filters a SuggestionAdapter with an address and checks that the site
 * suggestion comes first, followed by the matching visits.
 */
package zendenia.tubemate.v2.list;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valrolin.util.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import zendenia.tubemate.model.AppDatabase;
import zendenia.tubemate.model.Sites;
import zendenia.tubemate.v2.fragment.HistoryFragmentTest;
import zendenia.tubemate.v4.R;
import zendenia.tubemate.v4.TubeMateTest;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SuggestionAdapterTest {
	/** Typing an address offers the matching site first, then matching visits by title or address. */
	@Test public void sitesComeBeforeHistory() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		HistoryFragmentTest.reset(PrefsHelper.class);
		HistoryFragmentTest.reset(AppDatabase.class);
		PrefsHelper.getInstance(app, null);
		AppDatabase store = AppDatabase.getInstance(app);
		// Of these three visits, only the second and third contain "youtube.com", one in its host
		// and one in its path, and the test expects exactly those two.
		store.addHistory("http://vimeo.com/1", "Clouds");
		store.addHistory("http://m.youtube.com/watch?v=2", "Cats");
		store.addHistory("http://blog.example/youtube.com-tips", "Tips");

		// A static switch, set before the adapter is built; with it on, the site suggestion is
		// expected as an https address.
		Sites.httpsEnabled = true;
		SuggestionAdapter adapter = new SuggestionAdapter(app);
		final AtomicBoolean done = new AtomicBoolean();
		// an address, so no search service is asked
		adapter.getFilter().filter("youtube.com", count -> done.set(true));
		TubeMateTest.waitFor(done::get);

		// One site plus two visits; the test doesn't fix the visits' order, so they are compared
		// as a set.
		assertEquals(3, adapter.getCount());
		assertEquals("https://m.youtube.com/", adapter.getItem(0).toString());
		assertEquals(new HashSet<>(Arrays.asList("http://blog.example/youtube.com-tips", "http://m.youtube.com/watch?v=2")),
				new HashSet<>(Arrays.asList(adapter.getItem(1).toString(), adapter.getItem(2).toString())));
		TextView title = adapter.getView(0, null, new FrameLayout(app)).findViewById(R.id.suggestion_title);
		// The site row shows the site's name as its title, not the address.
		assertEquals("YouTube", title.getText().toString());
	}
}
