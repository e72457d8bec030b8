/*
 * Checks the library list adapter's name search: text goes through the adapter's Filter, and the
 * result is read back with getItemCount and getItem.
 */
package zendenia.tubemate.v2.list;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import zendenia.tubemate.model.DownloadItem;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MediaListAdapterTest {
	/**
	 * Filtering runs off the main thread and publishes on the main looper, so this sleeps 10 ms
	 * and idles the looper up to 500 times, about five seconds, until the listener fires; on
	 * timeout it returns quietly and the caller's assertions fail.
	 */
	static void filter(MediaListAdapter adapter, String text) throws Exception {
		final AtomicBoolean done = new AtomicBoolean();
		adapter.getFilter().filter(text, count -> done.set(true));
		for (int i = 0; i < 500 && !done.get(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The library search keeps the items whose name holds the text, in any case, and an empty text brings all back. */
	@Test public void searchFiltersByName() throws Exception {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		List<DownloadItem> items = new ArrayList<>(Arrays.asList(new DownloadItem("/sd/Music/Cat song.mp3"),
				new DownloadItem("/sd/Music/Dog.mp3"), new DownloadItem("/sd/Video/CATS live.mp4")));
		MediaListAdapter adapter = new MediaListAdapter(activity, items, 2, new LinearLayoutManager(activity), null, null, null, 1);

		// "cat" matches "Cat song.mp3" and "CATS live.mp4" but not "Dog.mp3", and the two matches
		// keep their list order.
		filter(adapter, "cat");
		assertEquals(2, adapter.getItemCount());
		assertEquals("Cat song.mp3", adapter.getItem(0).fileName);
		assertEquals("CATS live.mp4", adapter.getItem(1).fileName);

		filter(adapter, "");
		assertEquals(3, adapter.getItemCount());
	}
}
