/*
 * Builds each row of the resolution adapter in turn and checks its title, its size text and
 * whether its divider shows.
 */
package zendenia.tubemate.v2.list;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import zendenia.tubemate.v2.download.FormatEntry;
import zendenia.tubemate.v4.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResolutionAdapterTest {
	/** The resolution panel's rows: title and size on each, a line only where video gives way to audio. */
	@Test public void aLineSeparatesTheGroups() {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		// The third FormatEntry argument is false for the two video formats and true for the two
		// audio ones, so the group boundary falls between index 1 and index 2.
		ResolutionAdapter adapter = new ResolutionAdapter(activity, R.layout.dlg_resolution_item, R.id.resolution_text,
				Arrays.asList(new FormatEntry("1080p MP4", "120 MB", false), new FormatEntry("720p MP4", "60 MB", false),
						new FormatEntry("M4A", "4 MB", true), new FormatEntry("MP3", "5 MB", true)));
		FrameLayout parent = new FrameLayout(activity);
		// Only index 2, the first audio row, shows the divider; the first row and rows inside a
		// group keep it GONE.
		int[] expected = { View.GONE, View.GONE, View.VISIBLE, View.GONE };
		for (int i = 0; i < expected.length; i++) {
			// No view is passed for reuse, so each row is built from its item alone.
			View row = adapter.getView(i, null, parent);
			assertEquals(adapter.getItem(i).title, ((TextView) row.findViewById(R.id.resolution_text)).getText().toString());
			assertEquals(adapter.getItem(i).sizeText, ((TextView) row.findViewById(R.id.resolution_size)).getText().toString());
			assertEquals("row " + i, expected[i], row.findViewById(R.id.divider).getVisibility());
		}
	}
}
