/*
 * Drives the main screen's right drawer as a user would, under Robolectric, against a freshly
 * initialized app. freshInstall resets shared singletons and config before each test, clip
 * registers files whose duration the shadow media framework can read, and start launches the
 * activity and waits for the service and the config check. Tests then call openPage to reach a
 * tab, find rows by visible text with row and shows, and click through menus and dialogs. Between
 * steps they idle the main looper so posted work runs. Each test creates its files before start,
 * because the app reads them while starting.
 */
package zendenia.tubemate.v2.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zendenia.tubemate.v4.TubeMateTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.DialogInterface;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.valrolin.util.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zendenia.tubemate.AppConfig;
import zendenia.tubemate.model.AppDatabase;
import zendenia.tubemate.v2.download.MediaLibrary;
import zendenia.tubemate.v2.download.MediaLibraryTest;
import zendenia.tubemate.v4.DownloadService;
import zendenia.tubemate.v4.R;
import zendenia.tubemate.v4.TubeMate;
import zendenia.tubemate.v4.TubeMateTest;

/** The right drawer's pages of the main screen (downloads, playlists, audios), used as the user does. */
@RunWith(RobolectricTestRunner.class)
public class RightDrawerTest {
	Application app;
	DownloadService service;
	/**
	 * t and service are set only by start, so a test must call start before openPage or any use of
	 * the service.
	 */
	TubeMate t;
	/**
	 * Downloads folder under AppConfig.storageRoot; clip files go here, and freshInstall creates
	 * it after AppConfig.initialize.
	 */
	final File videos = new File(AppConfig.storageRoot, "Video");

	@Before public void freshInstall() throws Exception {
		app = RuntimeEnvironment.getApplication();
		HistoryFragmentTest.reset(PrefsHelper.class);
		HistoryFragmentTest.reset(AppDatabase.class);
		// no config has named the converter yet
		Arrays.fill(AppConfig.mcPackages, null);
		AppConfig.wakeReceiver = null;
		// Runs after the two resets and the clearing above, so whatever it reads sees that cleared
		// state.
		AppConfig.initialize(app);
		videos.mkdirs();
	}

	void start() throws Exception {
		// Because freshInstall cleared mcPackages, the wait below on mcPackages[1] ends only once
		// start-up has filled it in.
		t = HistoryFragmentTest.startTubeMate();
		service = t.downloadService;
		// the start-up config check (the shipped defaults, as no server answers) and the service's loading
		waitFor(() -> service.ready && AppConfig.mcPackages[1] != null);
	}

	/** A downloaded clip: a file whose duration the media framework reads (one it can't is dropped at start). */
	static File clip(File f) throws Exception {
		// An empty file is enough: the shadow retriever answers 60000 ms for it, keyed by
		// f.getPath(), so the app must ask with that same path.
		f.createNewFile();
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(f.getPath()), MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
		return f;
	}

	/** The footer's list button opens the right drawer, then its tab bar goes to the page. */
	<T extends Fragment> T openPage(int index, Class<T> kind) {
		// Tests pass 0 for the downloads page, 1 for playlists and 3 for audios; the drawer must
		// be open before the tab is selected, and the one-second idle lets the tab switch and page
		// creation run before the fragment is looked up.
		t.findViewById(R.id.footer_mlist).performClick();
		assertTrue(TubeMateTest.opened(t, Gravity.END));
		((android.support.design.widget.TabLayout) t.findViewById(R.id.main_drawer_right).findViewById(R.id.drawer_tab)).getTabAt(index).select();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return HistoryFragmentTest.page(t, kind);
	}

	/** The row of a page's list that shows the text, once laid out. */
	static View row(Fragment page, int listId, String text) {
		// The list is measured and laid out at 480 by 2000 pixels so the RecyclerView creates
		// child views, which it lacks before layout; only rows that fit in those 2000 pixels are
		// searched, and null means none shows the text, which waitFor loops poll.
		RecyclerView list = page.getView().findViewById(listId);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		for (int i = 0; i < list.getChildCount(); i++)
			if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
		return null;
	}

	static boolean shows(View v, String text) {
		// Depth-first over the view tree: only a visible TextView can match, by substring, so
		// "Alpha" finds "Alpha clip.mp4"; visibility of parent groups isn't checked, and other
		// leaves give false.
		if (v instanceof TextView) return v.getVisibility() == View.VISIBLE && ((TextView) v).getText().toString().contains(text);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	@Test public void aDownloadRemovedWithItsFileLeavesDiskAndList() throws Exception {
		// Two clips, so the test can show that removal touches only the chosen one.
		File alpha = new File(videos, "Alpha clip.mp4"), beta = new File(videos, "Beta clip.mp4");
		clip(alpha);
		clip(beta);
		start();
		VideoFragment page = openPage(0, VideoFragment.class);
		waitFor(() -> row(page, R.id.recyclerview, "Alpha") != null);

		row(page, R.id.recyclerview, "Alpha").findViewById(R.id.dw_list_btn_more).performClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter entries = menu.getListView().getAdapter();
		int remove = 0;
		while (!app.getString(R.string.remove).equals(entries.getItem(remove).toString())) remove++;
		menu.getListView().performItemClick(null, remove, remove);
		// Lets the confirmation dialog posted by the click appear before getLatestDialog fetches
		// it.
		shadowOf(Looper.getMainLooper()).idle();
		// "Delete the file from the device too" is ticked as it comes
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// File deletion and the list refresh can finish later, so both are polled together.
		waitFor(() -> !alpha.exists() && row(page, R.id.recyclerview, "Alpha") == null);
		assertTrue(beta.exists());
		assertTrue(row(page, R.id.recyclerview, "Beta") != null);
	}

	/** "Road trip.plist" holds Delta and Alpha, two downloads. */
	void savedPlaylist() throws Exception {
		// Written before start so the playlist page finds it while loading: a "1" line, then one
		// "L", tab, path line per entry, Delta before Alpha, each a clip so start keeps it.
		File dir = new File(AppConfig.appDir, "playlist");
		dir.mkdirs();
		try (FileWriter w = new FileWriter(new File(dir, "Road trip.plist"))) {
			w.write("1\n");
			for (String name : new String[] { "Delta.mp4", "Alpha.mp4" }) {
				File f = clip(new File(videos, name));
				w.write("L\t" + f.getPath() + "\n");
			}
		}
	}

	@Test public void aSavedPlaylistAndANewOneShowOnThePage() throws Exception {
		savedPlaylist();
		start();
		PlaylistFragment page = openPage(1, PlaylistFragment.class);
		waitFor(() -> row(page, R.id.recyclerview, "Road trip") != null);

		// The floating button opens the create dialog, a framework AlertDialog unlike the support
		// one in the first test, hence the different cast.
		page.getView().findViewById(R.id.playlist_fab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		android.app.AlertDialog create = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) create.findViewById(R.id.new_playlist_title)).setText("Morning mix");
		// Clicks the dialog's audio view before confirming.
		create.findViewById(R.id.audio).performClick();
		create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(row(page, R.id.recyclerview, "Morning mix") != null);
		assertTrue(row(page, R.id.recyclerview, "Road trip") != null);
		// Creating a playlist leaves the right drawer open.
		assertTrue(((DrawerLayout) t.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.END));
	}

	@Test public void aPlaylistOpenedFromItsRowShowsItsItems() throws Exception {
		savedPlaylist();
		start();
		PlaylistFragment page = openPage(1, PlaylistFragment.class);
		waitFor(() -> row(page, R.id.recyclerview, "Road trip") != null);

		row(page, R.id.recyclerview, "Road trip").performClick();
		// the list slides the row to the top, then the playlist opens
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The two-second idle covers the scroll and the opening; the details panel then shows the
		// title, while its items can come later, hence the final wait.
		View details = page.getView().findViewById(R.id.playlist_details_layout);
		assertEquals(View.VISIBLE, details.getVisibility());
		assertEquals("Road trip", ((TextView) details.findViewById(R.id.playlist_title)).getText().toString());
		waitFor(() -> row(page, R.id.playlist_details_recyclerview, "Delta") != null
				&& row(page, R.id.playlist_details_recyclerview, "Alpha") != null);
	}

	@Test public void aSongTappedOnTheAudiosPagePlays() throws Exception {
		List<String> paths = new ArrayList<>();
		// A fake media store: three songs of 60000 ms with falling DATE_ADDED values, 1600000000
		// for Alpha down to 1599999998 for Charlie, and a video cursor with only an _ID column and
		// no rows.
		MediaLibraryTest.FakeMediaStore.audios = new MatrixCursor(new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION,
				MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM });
		MediaLibraryTest.FakeMediaStore.videos = new MatrixCursor(new String[] { MediaStore.Video.Media._ID });
		String[] songs = { "Alpha", "Bravo", "Charlie" };
		for (int i = 0; i < songs.length; i++) {
			File f = new File(app.getFilesDir(), songs[i] + ".mp3");
			f.createNewFile();
			paths.add(f.getPath());
			// The shadow player gets each file's 60000 ms duration under its path URI so it can
			// prepare the song.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(f.getPath())), new ShadowMediaPlayer.MediaInfo(60000, 0));
			MediaLibraryTest.FakeMediaStore.audios.addRow(new Object[] { 30 + i, f.getPath(), 1000, songs[i], 60000, 1600000000L - i, "Band", "LP" });
		}
		Robolectric.setupContentProvider(MediaLibraryTest.FakeMediaStore.class, "media");
		// Clearing the singleton makes getInstance build a library that queries the fake provider
		// registered just above; it must be loaded before start so the audios page lists the
		// songs.
		MediaLibrary.instance = null;
		MediaLibrary library = MediaLibrary.getInstance(app);
		waitFor(() -> library.loaded);
		start();
		AudioFragment page = openPage(3, AudioFragment.class);
		// as on a phone, no other app takes the song's file:// link, so the app's own player plays it
		shadowOf(app).checkActivities(true);

		// No wait for the row, as the library was loaded before start; a missing row would throw
		// here.
		row(page, R.id.recyclerview, "Alpha").performClick();
		// the drawer closes first, then the song plays
		assertFalse(TubeMateTest.opened(t, Gravity.END));
		waitFor(() -> service.player.isPlaying());
		// The entry now playing must have Alpha's full path, the first song.
		assertEquals(paths.get(0), service.player.playlist.get(service.player.currentIndex).file.getFullPath());
	}

	/** The downloads page closed after the service went away gives up its binding, and a new connection no longer reaches it. */
	@Test public void downloadsPageClosedAfterTheServiceWentAwayUnbinds() throws Exception {
		start();
		VideoFragment page = openPage(0, VideoFragment.class);
		// The private connection is read by reflection, since only that object can be handed to
		// the callbacks and found in the unbound list.
		java.lang.reflect.Field f = VideoFragment.class.getDeclaredField("serviceConnector");
		f.setAccessible(true);
		ServiceConnection connection = (ServiceConnection) f.get(page);
		ComponentName name = new ComponentName(app, DownloadService.class);
		// The service goes away first; commitNow then removes the page synchronously, so its
		// teardown runs before the check.
		connection.onServiceDisconnected(name);
		t.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
		// A late reconnection with a fresh binder; nothing is asserted after it, so the test fails
		// here only if this callback or the work it posts throws.
		connection.onServiceConnected(name, service.onBind(null));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
