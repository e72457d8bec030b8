/*
 * Exercises MediaPlayerManager and PlaylistManager against Robolectric's shadow media player.
 * player builds a queue of local clips with known durations and links the session shadow to the
 * manager's callback, so commands sent through the manager's controller are posted to the main
 * looper and then handled there. Tests drive playback through onCompletion, playIndex, session
 * callbacks and transport controls, then poll or idle the looper and read currentIndex,
 * playbackState and listener output. Playlist tests write .plist files under AppConfig.appDir and
 * read them back.
 */
package zendenia.tubemate.v2.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.valrolin.util.PrefsHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import zendenia.tubemate.AppConfig;
import zendenia.tubemate.model.DownloadItem;
import zendenia.tubemate.model.Playlist;
import zendenia.tubemate.model.QueueEntry;
import zendenia.tubemate.model.VideoInfo;
import zendenia.tubemate.v4.TubeMateTest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTest.SessionService.class)
public class PlayerTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Stands in for the system's session service: a controller's command reaches the session's callback. */
	@Implements(MediaController.TransportControls.class)
	public static class SessionService {
		/**
		 * Set by player to the manager's callback; each posted command calls it when the looper
		 * runs, so it must be set before any command is sent.
		 */
		static MediaSessionCompat.Callback session;

		/**
		 * Posting instead of calling at once means a test must idle the main looper before a
		 * command takes effect.
		 */
		private static void send(Runnable command) {
			new Handler(Looper.getMainLooper()).post(command);
		}

		@Implementation protected void skipToNext() { send(() -> session.onSkipToNext()); }
		@Implementation protected void skipToPrevious() { send(() -> session.onSkipToPrevious()); }
		@Implementation protected void play() { send(() -> session.onPlay()); }
		@Implementation protected void pause() { send(() -> session.onPause()); }
		@Implementation protected void stop() { send(() -> session.onStop()); }
		@Implementation protected void seekTo(long pos) { send(() -> session.onSeekTo(pos)); }
		@Implementation protected void sendCustomAction(String action, Bundle args) { send(() -> session.onCustomAction(action, args)); }
	}

	/**
	 * Set only by player; JUnit makes a new instance per test, so a test that never calls player
	 * leaves it null, which closePlayer checks.
	 */
	private MediaPlayerManager mgr;

	/** Closed as the app closes it, so artwork loads still queued find no player in the next test. */
	@After
	public void closePlayer() {
		if (mgr != null) mgr.close();
	}

	/** A player holding n local videos, the first one started. */
	private MediaPlayerManager player(int n) {
		PrefsHelper.getInstance(app, null);
		Playlist pl = new Playlist("queue", 0);
		for (int i = 0; i < n; i++) {
			// The files are never created; each path gets a 60000 ms duration in the shadow
			// player, registered under the same URI form the player is given.
			String path = app.getFilesDir() + "/clip" + i + ".mp4";
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(path)), new ShadowMediaPlayer.MediaInfo(60000, 0));
			pl.addItem(new QueueEntry(new DownloadItem(path)));
		}
		mgr = new MediaPlayerManager(app, "test");
		// Linked before setPlaylist starts the first clip, so commands reaching the shadow find
		// this manager.
		SessionService.session = mgr.sessionCallback;
		mgr.setPlaylist(pl, 0, 0);
		return mgr;
	}

	/** Waits until the item is playing: its artwork is looked up on a thread first. */
	private static void playing(MediaPlayerManager mgr) throws Exception {
		TubeMateTest.waitFor(() -> mgr.playbackState == PlaybackStateCompat.STATE_PLAYING);
	}

	/** The session states the player reports from now on. */
	private static List<Integer> states(MediaPlayerManager mgr) {
		// Only states reported after the listener is added are recorded, so callers register it
		// before the change they wait for.
		final List<Integer> states = new ArrayList<>();
		mgr.addListener(new MediaPlayerListener() {
			@Override public void onVideoSizeChanged(MediaPlayer mp, int a, int b) {}
			@Override public void onError(MediaPlayer mp, int what, int extra) {}
			@Override public void onSessionChanged(MediaPlayer mp, PlaybackStateCompat s) { states.add(s.getState()); }
			@Override public void onPositionChanged(MediaPlayer mp, long pos) {}
		});
		return states;
	}

	private static int lines(File f) throws Exception {
		// Counts lines so the save test can wait until the file is fully written, not merely
		// created.
		int n = 0;
		try (BufferedReader r = new BufferedReader(new FileReader(f))) {
			while (r.readLine() != null) n++;
		}
		return n;
	}

	@Test
	public void playlistSavedAndLoadedBackInItsOrder() throws Exception {
		new File(AppConfig.appDir, "playlist").mkdirs();
		List<DownloadItem> library = new ArrayList<>();
		// The 1 given here is read back below as back.position.
		Playlist pl = new Playlist("trip", 1);
		for (String name : new String[] { "c.mp4", "a.mp4", "b.mp4" }) {
			DownloadItem d = new DownloadItem(AppConfig.appDir + "/" + name);
			library.add(d);
			pl.addItem(new QueueEntry(d));
		}
		VideoInfo vi = new VideoInfo(1, "vid42");
		vi.channel = "live\tclip";
		// The inserted link sits at index 1, so the saved order is c, vid42, a, b; its channel
		// holds a tab, which comes back as a space in fileName.
		pl.insertItem(1, new QueueEntry(vi, 18));

		PlaylistManager.getInstance().save(pl);
		File f = new File(AppConfig.appDir + "/playlist/trip.plist");
		// Polls every 20 ms for up to 200 rounds, about four seconds, until the file has five
		// lines, as many as a header plus four entries in the format savedPlaylist writes in
		// RightDrawerTest.
		for (int i = 0; i < 200 && (!f.exists() || lines(f) < 5); i++) Thread.sleep(20);

		// Loads with the library list and a "daily" playlist; trip is then at index 1 of
		// getPlaylists.
		PlaylistManager.getInstance().load(app, library, new Playlist("daily", 0));
		Playlist back = PlaylistManager.getInstance().getPlaylists().get(1);
		assertEquals("trip", back.name);
		assertEquals(1, back.position);
		assertEquals(4, back.size());
		// assertSame shows that loaded local entries reuse the library's DownloadItem objects
		// rather than copies of them.
		assertSame(library.get(0), back.get(0).file);
		assertEquals("vid42", back.get(1).videoId);
		assertEquals(18, back.get(1).formatCode);
		assertEquals("live clip", back.get(1).fileName);
		assertSame(library.get(1), back.get(2).file);
		assertSame(library.get(2), back.get(3).file);
	}

	@Test
	public void repeatAndShuffleChooseTheNextItem() throws Exception {
		MediaPlayerManager mgr = player(3);
		// A bare MediaPlayer, passed only because onCompletion takes one.
		MediaPlayer mp = new MediaPlayer();
		// repeat off: the next item, and after the last one the queue stops
		mgr.onCompletion(mp);
		assertEquals(1, mgr.currentIndex);
		mgr.playIndex(2);
		playing(mgr);
		mgr.onCompletion(mp);
		assertEquals(2, mgr.currentIndex);
		// Completing the last item with repeat off keeps index 2 and drops the state to
		// STATE_NONE.
		assertEquals(PlaybackStateCompat.STATE_NONE, mgr.playbackState);
		// repeat all: after the last item comes the first
		mgr.setRepeatMode(1);
		mgr.playIndex(2);
		mgr.onCompletion(mp);
		assertEquals(0, mgr.currentIndex);
		mgr.onCompletion(mp);
		assertEquals(1, mgr.currentIndex);
		// repeat one: the same item again
		mgr.setRepeatMode(2);
		mgr.onCompletion(mp);
		assertEquals(1, mgr.currentIndex);

		// Shuffle must keep the playing item at currentIndex and hold the same entries; turning it
		// off restores the saved order and index 1.
		QueueEntry current = mgr.playlist.get(1);
		List<QueueEntry> order = new ArrayList<>(mgr.playlist);
		mgr.setShuffle(true);
		assertSame(current, mgr.playlist.get(mgr.currentIndex));
		assertTrue(mgr.playlist.containsAll(order));
		mgr.setShuffle(false);
		assertEquals(order, new ArrayList<>(mgr.playlist));
		assertEquals(1, mgr.currentIndex);
	}

	@Test
	public void headsetKeyPressedTwicePlaysTheNextItem() throws Exception {
		MediaPlayerManager mgr = player(3);
		playing(mgr);
		// An ACTION_DOWN of the headset hook key; both presses are handled at once, each returning
		// true.
		Intent hook = new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		assertTrue(mgr.sessionCallback.onMediaButtonEvent(hook));
		assertTrue(mgr.sessionCallback.onMediaButtonEvent(hook));
		// After 500 ms the index is still 0, and by 1100 ms it is 1, so the double press takes
		// effect only after a delay in that window, not on the second press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(0, mgr.currentIndex);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(1, mgr.currentIndex);
	}

	@Test
	public void sessionCommandsReachThePlayer() throws Exception {
		MediaPlayerManager mgr = player(2);
		playing(mgr);
		final long[] position = { -1 };
		final int[] state = { -1 };
		mgr.addListener(new MediaPlayerListener() {
			@Override public void onVideoSizeChanged(MediaPlayer mp, int a, int b) {}
			@Override public void onError(MediaPlayer mp, int what, int extra) {}
			@Override public void onSessionChanged(MediaPlayer mp, PlaybackStateCompat s) { state[0] = s.getState(); }
			@Override public void onPositionChanged(MediaPlayer mp, long pos) { position[0] = pos; }
		});
		// Called directly; the position report comes only after the idle.
		mgr.seekTo(4000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4000, position[0]);
		// Goes through the controller, so the shadow posts it and the idle runs it; closing leaves
		// the state at STATE_NONE.
		mgr.controller.getTransportControls().sendCustomAction("closePlayer", null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PlaybackStateCompat.STATE_NONE, state[0]);
	}

	/** An item shorter than a second doesn't stop the progress shown for the item after it. */
	@Test
	public void progressGoesOnAfterAnItemUnderASecond() throws Exception {
		MediaPlayerManager mgr = player(3);
		playing(mgr);
		final List<Integer> states = states(mgr);
		final int[] length = { -1 };
		// len arrives in whole seconds: a 60000 ms clip reports 60.
		mgr.progressListener = (mp, len, elapsed, percent, buffered) -> length[0] = len;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Re-registers clip1 at 999 ms, so the next item lasts under a second.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(app.getFilesDir() + "/clip1.mp4")), new ShadowMediaPlayer.MediaInfo(999, 0));
		mgr.playIndex(1);
		TubeMateTest.waitFor(() -> states.contains(PlaybackStateCompat.STATE_PLAYING));
		// the progress updater's next second comes while this item plays
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		mgr.playIndex(2);
		// Passes once the third clip's length, 60, is reported, showing that progress updates went
		// on after the short item.
		TubeMateTest.waitFor(() -> length[0] == 60);
	}

	/** A link asked to play while an item plays takes the item's place. */
	@Test
	public void linkPlayedWhileAnItemPlaysTakesItsPlace() throws Exception {
		// as on a phone, a call the player's state doesn't allow throws
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		MediaPlayerManager mgr = player(1);
		playing(mgr);
		String other = app.getFilesDir() + "/other.mp4";
		// The link gets 30000 ms, unlike the 60000 ms queue clip, so getDuration tells which one
		// is loaded.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(other)), new ShadowMediaPlayer.MediaInfo(30000, 0));
		final List<Integer> states = states(mgr);
		Bundle extras = new Bundle();
		extras.putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Other");
		// Sent straight to the session callback with a title extra while the first clip plays.
		mgr.sessionCallback.onPlayFromUri(Uri.parse(other), extras);
		TubeMateTest.waitFor(() -> states.contains(PlaybackStateCompat.STATE_PLAYING));
		assertEquals(30000, mgr.getDuration());
	}

	/** A playlist whose name is stored under a changed file name loses that file when deleted. */
	@Test
	public void playlistWithAColonInItsNameLosesItsFileWhenDeleted() throws Exception {
		new File(AppConfig.appDir, "playlist").mkdirs();
		PlaylistManager store = PlaylistManager.getInstance();
		store.load(app, new ArrayList<>(), new Playlist("daily", 0));
		// The name holds a colon; the file expected below is "Mix- morning.plist", with a hyphen
		// in its place.
		Playlist pl = new Playlist("Mix: morning", "", 1);
		store.addPlaylist(pl);
		File f = new File(AppConfig.appDir + "/playlist/Mix- morning.plist");
		// The file is written after addPlaylist returns, so the test waits for it before deleting.
		TubeMateTest.waitFor(f::exists);
		store.deletePlaylists(java.util.Collections.singletonList(pl));
		assertFalse(f.exists());
	}
}
