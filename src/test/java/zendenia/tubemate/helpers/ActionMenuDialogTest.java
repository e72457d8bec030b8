/*
 * Tests the download item menu. The entries shown depend on the item's path and rank, and a picked
 * entry reaches the callback given to ActionMenuDialog as an action ID. shown either opens the
 * menu or simulates a tap, then reads the captions from the newest AlertDialog's list adapter.
 * captions turns string resources into the same captions for comparison.
 */
package zendenia.tubemate.helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListAdapter;

import com.valrolin.util.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zendenia.tubemate.model.DownloadItem;
import zendenia.tubemate.v2.fragment.HistoryFragmentTest;
import zendenia.tubemate.v4.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ActionMenuDialogTest {
	AppCompatActivity activity;
	ActionMenuDialog menu;
	final List<Integer> results = new ArrayList<>();

	/**
	 * With tap set it goes through onItemClick, which shows a menu only for some items. The newest
	 * dialog must then be the menu, or the read fails.
	 */
	List<String> shown(DownloadItem item, boolean tap) {
		if (tap) menu.onItemClick(null, item); else menu.show(item);
		ListAdapter entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		List<String> captions = new ArrayList<>();
		for (int i = 0; i < entries.getCount(); i++) captions.add(entries.getItem(i).toString());
		return captions;
	}

	List<String> captions(int... ids) {
		List<String> c = new ArrayList<>();
		for (int id : ids) c.add(activity.getString(id));
		return c;
	}

	/**
	 * The test uses rank 1 for finished items and 4 for one still downloading.
	 */
	static DownloadItem item(String path, int rank) {
		DownloadItem item = new DownloadItem(path);
		item.rank = rank;
		return item;
	}

	/** The item menu offers what the item's state and kind allow, and hands the picked action on. */
	@Test public void entriesFollowTheItem() throws Exception {
		activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		// Resets the PrefsHelper singleton and builds a new one for this activity before the menu
		// reads it.
		HistoryFragmentTest.reset(PrefsHelper.class);
		PrefsHelper.getInstance(activity, null);
		// The callback records each picked action's ID, so one list shows both which actions came
		// and in what order.
		menu = new ActionMenuDialog(activity, (id, item) -> results.add(id), true);

		// a finished song of the library: no "play as music", no MP3 extraction, tags can be edited
		assertEquals(captions(R.string.play, R.string.add_to_playlist, R.string.edit, R.string.move, R.string.rename, R.string.remove),
				shown(item("/sd/Music/song.mp3", 1), false));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Position 2 is the "edit" entry of the song's menu.
		dialog.getListView().performItemClick(null, 2, 2);
		// The pick reaches the callback through the main looper, so it must run before results is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(2002), results);

		// a finished video: played as music or turned into an MP3, its subtitles deleted when it has some
		DownloadItem clip = item("/sd/Video/clip.mp4", 1);
		// With enabled set, the video's menu also ends with delete_caption.
		clip.enabled = true;
		List<String> video = captions(R.string.play, R.string.play_as_music, R.string.add_to_playlist, R.string.extract_audio,
				R.string.move, R.string.rename, R.string.remove, R.string.delete_caption);
		// The extract_audio caption is shown with "(MP3)" appended.
		video.set(3, video.get(3) + "(MP3)");
		assertEquals(video, shown(clip, false));
		// Dismissed so the next dialog read is a new one.
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();

		// a tap plays a finished item at once, and opens the menu of one still downloading
		menu.onItemClick(null, item("/sd/Music/song.mp3", 1));
		// Tapping the finished song adds an action ID at once without opening a menu.
		assertEquals(Arrays.asList(2002, 1002), results);
		// A still-downloading video's menu starts with pause and offers only play choices.
		assertEquals(captions(R.string.pause, R.string.play, R.string.play_as_music), shown(item("/sd/Video/part.mp4", 4), true));
	}
}
