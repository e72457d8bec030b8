/*
 * Drives the TubeMate main screen under Robolectric, with a real DownloadService handed to it
 * through binding. Each test starts the activity with an intent and acts as the user or the page's
 * script would. It then checks the web view's last URL, dialogs, toasts, drawers, overlays, and
 * the service's player and downloads. start idles a second so the delayed start-up steps have run,
 * and waitFor polls work done on other threads. Robolectric draws no frames, so drawer slides and
 * view animations are stepped by hand. RangeServer serves the one real download.
 */
package zendenia.tubemate.v4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.webkit.WebView;
import android.widget.TextView;

import com.valrolin.download.RangeServer;
import com.valrolin.ui.PreviewPagerAdapter;
import com.valrolin.util.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import zendenia.tubemate.AppConfig;
import zendenia.tubemate.helpers.PermissionManager;
import zendenia.tubemate.model.DownloadItem;
import zendenia.tubemate.model.Playlist;
import zendenia.tubemate.model.QueueEntry;
import zendenia.tubemate.model.VideoInfo;

/** The main screen, its jobs started as the user starts them. */
@RunWith(RobolectricTestRunner.class)
public class TubeMateTest {
	private Application app;
	private DownloadService service;

	@Before public void setUp() throws Exception {
		// The prefs singleton is nulled by reflection so that initialize binds a new instance for
		// this test.
		Field f = PrefsHelper.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		app = RuntimeEnvironment.getApplication();
		AppConfig.wakeReceiver = null;
		AppConfig.initialize(app);
		shadowOf(app).grantPermissions(PermissionManager.REQUIRED_PERMISSIONS);
		ShadowSettings.setCanDrawOverlays(true);
		// the system's part: binding hands over the running service
		service = Robolectric.buildService(DownloadService.class).create().get();
		// Binding to DownloadService then hands back this service's binder, so the activity works
		// on the same object the tests assert on.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, DownloadService.class), service.onBind(null));
	}

	private TubeMate start(Intent intent) {
		TubeMate t = Robolectric.buildActivity(TubeMate.class, intent).setup().get();
		// the start-up steps run 300 ms after onCreate
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return t;
	}

	private String lastUrl(TubeMate t) {
		// The shadow records the URL of the last load call, including javascript: URLs, as the
		// share test relies on.
		return shadowOf((WebView) t.webView).getLastLoadedUrl();
	}

	/**
	 * Sends only an Enter key-down, then idles so the load it triggers is recorded.
	 */
	private void type(TubeMate t, String text) {
		TextView url = t.findViewById(R.id.toolbar_url);
		url.setText(text);
		url.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Robolectric draws no frames, so the drawer's slide is stepped here once its time is up.
	public static boolean opened(TubeMate t, int gravity) {
		DrawerLayout drawers = t.findViewById(R.id.drawer_layout);
		// The second of idling lets the slide's time run out before the scroll is stepped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		drawers.computeScroll();
		drawers.computeScroll();
		shadowOf(Looper.getMainLooper()).idle();
		return drawers.isDrawerOpen(gravity);
	}

	@Test public void urlFieldLoadsAnAddressAndSearchesText() {
		TubeMate t = start(new Intent(Intent.ACTION_MAIN));
		type(t, "example.org/page");
		assertEquals("http://example.org/page", lastUrl(t));
		// text that is no address is searched on the current site
		type(t, "cat videos");
		assertTrue(lastUrl(t), lastUrl(t).contains("cat"));
		assertFalse(lastUrl(t).startsWith("http://cat"));
	}

	@Test public void drawerButtonAndFooterListOpenTheDrawers() {
		TubeMate t = start(new Intent(Intent.ACTION_MAIN));
		// The toolbar button opens the start drawer and the footer list opens the end one.
		t.findViewById(R.id.toolbar_drawer_button).performClick();
		assertTrue(opened(t, Gravity.START));
		((DrawerLayout) t.findViewById(R.id.drawer_layout)).closeDrawers();
		// Closing is checked with the same stepping, so the next open starts from a closed drawer.
		assertFalse(opened(t, Gravity.START));
		t.findViewById(R.id.footer_mlist).performClick();
		assertTrue(opened(t, Gravity.END));
	}

	@Test public void backWithNothingLeftAsksToExit() {
		TubeMate t = start(new Intent(Intent.ACTION_MAIN));
		// With no page history on a fresh screen, back shows the exit question.
		t.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(exit);
		assertEquals(t.getString(R.string.do_you_want_exit), shadowOf(exit).getMessage().toString());
	}

	@Test public void localeChangeRestartsTheScreen() {
		// the screen is closed once before its start-up steps have run and once after
		for (Duration wait : new Duration[] {Duration.ZERO, Duration.ofSeconds(1)}) {
			// Set again before each build, since the screen reads it during its own start.
			AppConfig.localeChanged = true;
			ActivityController<TubeMate> c = Robolectric.buildActivity(TubeMate.class, new Intent(Intent.ACTION_MAIN)).setup();
			shadowOf(Looper.getMainLooper()).idleFor(wait);
			assertTrue(c.get().isFinishing());
			// Clears earlier starts, so the check after destroy sees only the restart.
			shadowOf(app).clearNextStartedActivities();
			// the native library is not had here, so there is none to release
			AppConfig.downloadTask = null;
			c.pause().stop().destroy();
			assertEquals(TubeMate.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test public void clearTempAskedBeforeTheServiceIsBoundIsDoneOnceItIs() throws Exception {
		// A leftover file in the .temp folder under Video; the intent below must end with it
		// deleted.
		File tmp = new File(AppConfig.storageRoot + "/Video/.temp", "part.tmp");
		tmp.getParentFile().mkdirs();
		tmp.createNewFile();
		// Action "tm.C" with EXTRA_UID 2 arrives with the start itself, before binding has handed
		// over the service.
		start(new Intent("tm.C").putExtra(Intent.EXTRA_UID, 2));
		waitFor(() -> !tmp.exists());
	}

	@Test public void viewedLinkIsLoadedAndListActionOpensTheDownloads() {
		TubeMate t = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a")));
		assertEquals("https://example.org/a", lastUrl(t));
		// "tm.L" must open the end drawer, and "tm.C" with EXTRA_UID 4 must show the cache-cleared
		// toast.
		t.onNewIntent(new Intent("tm.L"));
		assertTrue(opened(t, Gravity.END));
		t.onNewIntent(new Intent("tm.C").putExtra(Intent.EXTRA_UID, 4));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(t.getString(R.string.local_cache_has_been_cleared), ShadowToast.getTextOfLatestToast());
	}

	@Test public void moreMenuShowsItsItemsAndItsExitAsks() {
		TubeMate t = start(new Intent(Intent.ACTION_MAIN));
		t.findViewById(R.id.toolbar_more_button).performClick();
		GridView grid = t.findViewById(R.id.main_context_grid);
		assertEquals(View.VISIBLE, grid.getVisibility());
		// The last grid entry is Exit. Tapping it hides the grid and asks before exiting.
		int last = grid.getAdapter().getCount() - 1;
		assertEquals(t.getString(R.string.exit), ((TextView) grid.getAdapter().getView(last, null, grid)
				.findViewById(R.id.toolbar_grid_text)).getText().toString());
		grid.performItemClick(null, last, grid.getAdapter().getItemId(last));
		assertEquals(View.GONE, grid.getVisibility());
		assertEquals(t.getString(R.string.do_you_want_exit),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test public void itemMenuRenamesTheFile() throws Exception {
		TubeMate t = start(new Intent(Intent.ACTION_MAIN));
		File dir = new File(app.getFilesDir(), "Video");
		dir.mkdirs();
		File old = new File(dir, "first.mp4");
		old.createNewFile();
		// what a drawer page hands on when its item's "rename" is tapped
		t.getListener(null).onItemAction(null, 1023, new DownloadItem(old.getPath()));
		shadowOf(Looper.getMainLooper()).idle();
		android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		EditText name = findEdit(d.getWindow().getDecorView());
		// The dialog offers the name without its extension: first.mp4 shows as "first", and
		// "second" becomes second.mp4.
		assertEquals("first", name.getText().toString());
		name.setText("second");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(dir, "second.mp4").exists());
		assertFalse(old.exists());
	}

	private static EditText findEdit(View v) {
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				EditText e = findEdit(((android.view.ViewGroup) v).getChildAt(i));
				if (e != null) return e;
			}
		return null;
	}

	@Test public void fabResolvesThePageVideoAndShowsTheResolutionPanel() throws Exception {
		// Committed before the start, so the screen reads it during start-up.
		PrefsHelper.currentInstance().putBoolean("l.guide.main", true).commit();
		TubeMate t = start(new Intent(Intent.ACTION_MAIN));
		View fab = t.findViewById(R.id.main_fab);
		// no video on the page yet: no download button
		assertEquals(View.GONE, fab.getVisibility());
		// the page's script reports a video stream
		t.onJavaScript(0, new String[] {"http://127.0.0.1:9/clip.mp4", null});
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, fab.getVisibility());
		fab.performClick();
		View overlay = t.findViewById(R.id.main_overlay);
		// Resolving runs off the main thread, so the overlay is polled for.
		waitFor(() -> overlay.getVisibility() == View.VISIBLE);
		ListView formats = t.findViewById(R.id.list_list);
		// One reported stream gives one row in the formats list.
		assertEquals(1, formats.getAdapter().getCount());
		assertNotNull(t.findViewById(R.id.main_fab_download));
	}

	// work done off the main thread (stream resolving, art loading) is waited for
	public static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
		// Up to 200 rounds of a 50 ms sleep and an idle, about 10 s. Unlike
		// DownloadServiceTest.await, it asserts the condition at the end.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test public void resolutionPanelDownloadsTheVideoUnderTheTitleEntered() throws Exception {
		File dir = new File(AppConfig.storageRoot, "Video");
		// Gives the Video folder fixed StatFs figures: 1000 blocks in all, 1000 free and 1000
		// available.
		ShadowStatFs.registerStats(dir, 1000, 1000, 1000);
		PrefsHelper.currentInstance().putBoolean("l.guide.main", true).putBoolean("l.guide.download", true)
				.putBoolean("l.bgf", true).commit();
		// try-with-resources closes the server even when an assert fails.
		try (RangeServer server = new RangeServer()) {
			TubeMate t = start(new Intent(Intent.ACTION_MAIN));
			t.onJavaScript(0, new String[] {server.base + "/file", null});
			shadowOf(Looper.getMainLooper()).idle();
			View overlay = t.findViewById(R.id.main_overlay);
			t.findViewById(R.id.main_fab).performClick();
			waitFor(() -> overlay.getVisibility() == View.VISIBLE);
			t.findViewById(R.id.main_fab_download).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
			// The title entered becomes the file name: "Holiday clip" is saved as Holiday clip.mp4
			// in the Video folder.
			findEdit(d.getWindow().getDecorView()).setText("Holiday clip");
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			File file = new File(dir, "Holiday clip.mp4");
			// findDownload is null until the service lists the item, so it is checked before its
			// rank is read.
			waitFor(() -> service.findDownload(file.getPath()) != null
					&& service.findDownload(file.getPath()).rank == DownloadService.DownloadTask.TK_FINISH);
			assertArrayEquals(RangeServer.DATA, java.nio.file.Files.readAllBytes(file.toPath()));
		}
	}

	@Test public void tabButtonShowsTheCardsAndTabsOpenAndClose() {
		TubeMate t = start(new Intent(Intent.ACTION_MAIN));
		TextView count = t.findViewById(R.id.toolbar_tab_button);
		WebView first = t.webView;
		count.performClick();
		View overlay = t.findViewById(R.id.main_overlay);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// The tab cards sit in a ViewPager in the overlay; one open tab gives one card.
		PreviewPagerAdapter cards = (PreviewPagerAdapter) ((ViewPager) overlay.findViewById(R.id.viewpager)).getAdapter();
		assertEquals(1, cards.getCount());
		overlay.findViewById(R.id.btn_add).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Adding a tab raises the count to 2 and swaps in a new web view.
		assertEquals("2", count.getText().toString());
		assertTrue(first != t.webView);
		// the new tab's card closes it, a tap on the card left opens that tab
		count.performClick();
		assertEquals(2, cards.getCount());
		cards.getItemView(1).findViewById(R.id.btn_remove).performClick();
		assertEquals(1, cards.getCount());
		// Removing card 1 leaves one card; tapping card 0 brings back the first tab's web view and
		// a count of 1.
		cards.getItemView(0).findViewById(R.id.img_item).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", count.getText().toString());
		assertTrue(first == t.webView);
		// a page's download of a blob link is no app and starts nothing
		shadowOf(first).getDownloadListener().onDownloadStart("blob:https://example.org/1", "", null, "video/mp4", 0);
		// a window the page opens, whose card is closed, leaves a new tab's back asking to exit
		shadowOf(first).getWebChromeClient().onCreateWindow(first, false, true,
				Message.obtain(new Handler(Looper.getMainLooper()), 0, first.new WebViewTransport()));
		// The second of idling lets what the window request posted run before the cards are opened
		// again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		count.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		cards.getItemView(1).findViewById(R.id.btn_remove).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		cards.getItemView(0).findViewById(R.id.img_item).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		count.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		overlay.findViewById(R.id.btn_add).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		t.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(t.getString(R.string.do_you_want_exit),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test public void footerPlayerActsOnTheServicePlayer() throws Exception {
		TubeMate t = start(new Intent(Intent.ACTION_MAIN));
		File song = new File(app.getFilesDir(), "song.mp3");
		song.createNewFile();
		// The fake media player gets a length of 60000 ms and no preparation delay for this path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(song.getPath())),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		Playlist list = new Playlist(null, 0);
		list.add(new QueueEntry(new DownloadItem(song.getPath())));
		// Hands a one-item playlist to the service's player; the footer's play button is expected
		// once playback runs.
		service.player.setPlaylist(list, 0, 0);
		View play = t.findViewById(R.id.footer_play);
		waitFor(() -> play.getVisibility() == View.VISIBLE && service.player.isPlaying());
		// once playback has stopped, the button plays the last item again
		service.player.close();
		assertFalse(service.player.isPlaying());
		play.performClick();
		waitFor(() -> service.player.isPlaying());
		// back hides the player (Robolectric draws no frames, so its slide-out is stepped here)
		ViewGroup expanded = t.findViewById(R.id.main_player_layout_video);
		t.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The slide-out is stepped at its start and at 60000 ms, far past its end, so it finishes
		// without frames and leaves no child.
		expanded.getAnimation().getTransformation(0, new android.view.animation.Transformation());
		expanded.getAnimation().getTransformation(60000, new android.view.animation.Transformation());
		assertEquals(0, expanded.getChildCount());
		// and the footer's title expands it again
		t.findViewById(R.id.footer_title).performClick();
		assertEquals(1, expanded.getChildCount());
		// the arrows step through the pages visited
		shadowOf((WebView) t.webView).pushEntryToHistory("http://example.org/a");
		shadowOf((WebView) t.webView).pushEntryToHistory("http://example.org/b");
		t.findViewById(R.id.footer_previous).performClick();
		assertEquals(1, shadowOf((WebView) t.webView).getGoBackInvocations());
		t.findViewById(R.id.footer_forward).performClick();
		assertEquals(1, shadowOf((WebView) t.webView).getGoForwardInvocations());
	}

	@Test public void videoFileAndSharedLinkAreHandled() throws Exception {
		File clip = new File(app.getFilesDir(), "clip.mp4");
		clip.createNewFile();
		// a video file opened from another app is resolved into the resolution panel
		TubeMate t = start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(clip), "video/mp4"));
		View overlay = t.findViewById(R.id.main_overlay);
		waitFor(() -> overlay.getVisibility() == View.VISIBLE);
		assertEquals(1, ((ListView) t.findViewById(R.id.list_list)).getAdapter().getCount());
		// a shared text with a video link opens the video's page
		t.onNewIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "Look: https://youtu.be/abcdefghijk"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lastUrl(t), lastUrl(t).contains("abcdefghijk"));
		// "tm.S" must load a URL ending in /select_site.
		t.onNewIntent(new Intent("tm.S"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lastUrl(t), lastUrl(t).endsWith("/select_site"));
	}

	@Test public void converterReplyAddsTheFileAndMp3ActionAsks() throws Exception {
		TubeMate t = start(new Intent(Intent.ACTION_MAIN));
		File out = new File(app.getFilesDir(), "song.mp3");
		out.createNewFile();
		// A converter reply with RESULT 0 and an OUTPUT path lists that file in the service and
		// toasts the path; CMD -7 is passed as given.
		t.onNewIntent(new Intent("EXTERN_CONVERT").putExtra("RESULT", 0).putExtra("CMD", -7)
				.putExtra("OUTPUT", out.getPath()));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(service.findDownload(out.getPath()));
		assertTrue(ShadowToast.getTextOfLatestToast().contains(out.getPath()));
		// The dialog showing before the action is kept, so a newly shown dialog can be told apart
		// from it.
		android.app.Dialog before = ShadowDialog.getLatestDialog();
		t.onNewIntent(new Intent("tm.CM3").putExtra("msg", out.getPath()));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		// a failure that names no item is shown as the error
		t.onNewIntent(new Intent("EXTERN_CONVERT").putExtra("RESULT", 1).putExtra("ERROR", "no space"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("no space"));
	}

	@Test public void resolutionPanelPlaysAddsToPlaylistAndShares() throws Exception {
		PrefsHelper.currentInstance().putBoolean("l.guide.main", true).putBoolean("l.guide.download", true).commit();
		TubeMate t = start(new Intent(Intent.ACTION_MAIN));
		t.onJavaScript(0, new String[] {"http://127.0.0.1:9/clip.mp4", null});
		shadowOf(Looper.getMainLooper()).idle();
		View overlay = t.findViewById(R.id.main_overlay);
		// Each panel action is tried from a freshly opened panel, so the fab is clicked and the
		// overlay awaited three times.
		java.util.function.BooleanSupplier shown = () -> overlay.getVisibility() == View.VISIBLE;
		t.findViewById(R.id.main_fab).performClick();
		waitFor(shown);
		t.findViewById(R.id.main_fab_play).performClick();
		// the internal player is chosen
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, t.findViewById(R.id.main_layout_video).getVisibility());
		// a plain link can't be kept in a playlist
		t.findViewById(R.id.main_fab).performClick();
		waitFor(shown);
		t.findViewById(R.id.main_fab_playlist).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(t.getString(R.string.failed_to_add_playlist), ShadowToast.getTextOfLatestToast());
		// share asks the page for its title, whose answer opens the share dialog
		t.findViewById(R.id.main_fab).performClick();
		waitFor(shown);
		t.findViewById(R.id.main_fab_share).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Share first loads a javascript: URL calling window.tubemate.a with 1; onJavaScript(1,
		// ...) then answers with the title as the page would.
		assertTrue(lastUrl(t), lastUrl(t).startsWith("javascript:window.tubemate.a(1,"));
		t.onJavaScript(1, new String[] {"Clip"});
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(t).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send intent, whose text must include the title "Clip".
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("Clip"));
	}

	/** A split stream played again while the first still plays takes the same player view. */
	@Test public void aSplitStreamPlayedTwiceKeepsOnePlayerView() {
		TubeMate t = start(new Intent(Intent.ACTION_MAIN));
		VideoInfo vi = new VideoInfo(1, "clip");
		// The video at format 137 and the audio at 141 come from separate URLs. playStream is
		// called twice with 137.
		vi.addFormat(137, "http://127.0.0.1:9/v.mp4", "1080p");
		vi.addFormat(141, "http://127.0.0.1:9/a.m4a", "256k");
		java.util.ArrayList<VideoInfo> list = new java.util.ArrayList<>();
		list.add(vi);
		t.playStream(list, 137);
		t.playStream(list, 137);
		ViewGroup video = t.findViewById(R.id.main_layout_video);
		// One child shows that the second play reused the player view instead of adding another.
		assertEquals(1, video.getChildCount());
		// back stops it, so its player is released
		t.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Holding the player's next button seeks until the touch ends, also when the touch is cancelled. */
	@Test public void heldNextButtonStopsSeekingWhenItsTouchIsCancelled() throws Exception {
		TubeMate t = start(new Intent(Intent.ACTION_MAIN));
		File song = new File(app.getFilesDir(), "song.mp3");
		song.createNewFile();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(song.getPath())),
				new ShadowMediaPlayer.MediaInfo(600000, 0));
		Playlist list = new Playlist(null, 0);
		list.add(new QueueEntry(new DownloadItem(song.getPath())));
		service.player.setPlaylist(list, 0, 0);
		waitFor(() -> service.player.isPlaying());
		View next = t.findViewById(R.id.player_next);
		// A long click starts the held seek. ACTION_CANCEL then ends the touch without any UP
		// event.
		next.performLongClick();
		next.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_CANCEL, 0, 0, 0));
		// Passes once no thread is running code of a VideoPlayerController inner class, that is,
		// once the seeking has stopped. Otherwise it fails after about 10 s.
		waitFor(() -> {
			for (Thread th : Thread.getAllStackTraces().keySet())
				for (StackTraceElement frame : th.getStackTrace())
					if (frame.getClassName().startsWith(zendenia.tubemate.v2.player.VideoPlayerController.class.getName() + "$")) return false;
			return true;
		});
	}

	/** A video queued again while the video queue plays moves to right after the item playing. */
	@Test public void aVideoQueuedAgainMovesRightAfterTheOnePlaying() throws Exception {
		TubeMate t = start(new Intent(Intent.ACTION_MAIN));
		// The queue holds a.mp4, b.mp4 and the clip with format 18, in that order.
		Playlist queue = new Playlist(null, 1);
		for (String name : new String[] { "a.mp4", "b.mp4" }) {
			String path = new File(app.getFilesDir(), name).getPath();
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(path)), new ShadowMediaPlayer.MediaInfo(60000, 0));
			queue.add(new QueueEntry(new DownloadItem(path)));
		}
		VideoInfo clip = new VideoInfo(1, "clip");
		clip.addFormat(18, "http://127.0.0.1:9/clip.mp4", "360p");
		queue.add(new QueueEntry(clip, 18));
		service.player.setPlaylist(queue, 0, 1);
		java.util.ArrayList<VideoInfo> list = new java.util.ArrayList<>();
		list.add(clip);
		// Playing the clip again while a.mp4 plays moves it from index 2 to index 1, right after
		// a.mp4, which stays at index 0.
		t.playStream(list, 18);
		assertEquals("a.mp4", service.player.playlist.get(0).fileName);
		assertEquals(clip, service.player.playlist.get(1).info);
	}
}
