package zendenia.tubemate.v4;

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
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.webkit.WebView;
import android.widget.TextView;

import com.valrolin.util.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import zendenia.tubemate.AppConfig;
import zendenia.tubemate.helpers.PermissionManager;
import zendenia.tubemate.model.DownloadItem;

/** The main screen, its jobs started as the user starts them. */
@RunWith(RobolectricTestRunner.class)
public class TubeMateTest {
	private Application app;

	@Before public void setUp() throws Exception {
		Field f = PrefsHelper.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		app = RuntimeEnvironment.getApplication();
		AppConfig.wakeReceiver = null;
		AppConfig.initialize(app);
		shadowOf(app).grantPermissions(PermissionManager.REQUIRED_PERMISSIONS);
		ShadowSettings.setCanDrawOverlays(true);
		// the system's part: binding hands over the running service
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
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
		return shadowOf((WebView) t.webView).getLastLoadedUrl();
	}

	private void type(TubeMate t, String text) {
		TextView url = t.findViewById(R.id.toolbar_url);
		url.setText(text);
		url.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Robolectric draws no frames, so the drawer's slide is stepped here once its time is up.
	private boolean opened(TubeMate t, int gravity) {
		DrawerLayout drawers = t.findViewById(R.id.drawer_layout);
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
		t.findViewById(R.id.toolbar_drawer_button).performClick();
		assertTrue(opened(t, Gravity.START));
		((DrawerLayout) t.findViewById(R.id.drawer_layout)).closeDrawers();
		assertFalse(opened(t, Gravity.START));
		t.findViewById(R.id.footer_mlist).performClick();
		assertTrue(opened(t, Gravity.END));
	}

	@Test public void backWithNothingLeftAsksToExit() {
		TubeMate t = start(new Intent(Intent.ACTION_MAIN));
		t.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(exit);
		assertEquals(t.getString(R.string.do_you_want_exit), shadowOf(exit).getMessage().toString());
	}

	@Test public void viewedLinkIsLoadedAndListActionOpensTheDownloads() {
		TubeMate t = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a")));
		assertEquals("https://example.org/a", lastUrl(t));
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
		for (int i = 0; i < 100 && overlay.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.VISIBLE, overlay.getVisibility());
		ListView formats = t.findViewById(R.id.list_list);
		assertEquals(1, formats.getAdapter().getCount());
		assertNotNull(t.findViewById(R.id.main_fab_download));
	}
}
