/*
 * Drives the clipboard watcher service under Robolectric by putting text on the system clipboard
 * and idling the main looper. The service then does one of two things. With overlay permission, it
 * shows a tappable overlay shortcut that holds the link. Without it, it starts DialogActivity with
 * the link in extra "u". Each test starts from a fresh prefs instance with AppConfig's watcher
 * fields cleared, so one test's service or receiver does not carry into the next. The last test
 * covers the TIME_TICK receiver, which starts the service again only while AppConfig's clipboard
 * switch is on.
 */
package zendenia.tubemate.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valrolin.util.PrefsHelper;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;


import zendenia.tubemate.AppConfig;
import zendenia.tubemate.v2.fragment.HistoryFragmentTest;

/** The clipboard link watcher, its overlay shortcut, the overlay permission dialog and the TIME_TICK restart. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardServiceTest {
	private static final String LINK = "https://m.youtube.com/watch?v=abc123";
	private Application app;

	@Before public void setUp() throws Exception {
		HistoryFragmentTest.reset(PrefsHelper.class);
		app = RuntimeEnvironment.getApplication();
		AppConfig.wakeReceiver = null;
		// Cleared before the service starts, so the assertSame below can only pass if the service
		// under test stored itself there.
		AppConfig.clipboardService = null;
		AppConfig.initialize(app);
	}

	// the prefs singleton outlives the test: the next start binds its own
	@After public void dropPrefs() throws Exception {
		HistoryFragmentTest.reset(PrefsHelper.class);
	}

	/**
	 * Idling the main looper is what lets the clipboard listener run. Without it, the asserts
	 * would read the state from before the copy.
	 */
	private void copy(String text) {
		((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("t", text));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test public void copiedLinkShowsTheShortcutAndATapOpensIt() {
		ShadowSettings.setCanDrawOverlays(true);
		ClipboardService service = Robolectric.setupService(ClipboardService.class);
		assertSame(service, AppConfig.clipboardService);
		// The link sits among other words, so the tag check below shows it is cut out of the text:
		// "see <link> now" yields exactly LINK.
		copy("see " + LINK + " now");

		ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
		FrameLayout overlay = null;
		// The last visible FrameLayout that the window manager holds is taken as the shortcut.
		for (View v : wm.getViews()) {
			if (v instanceof FrameLayout && v.getVisibility() == View.VISIBLE) overlay = (FrameLayout) v;
		}
		assertEquals(LINK, overlay.getChildAt(0).getTag());

		// A DOWN and an UP 50 ms apart at the same point make a tap. The start it causes is read
		// from the application, because a service issues it.
		long t = SystemClock.uptimeMillis();
		overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(TubeMate.class.getName(), open.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.parse(LINK), open.getData());
	}

	@Test public void withoutOverlayPermissionTheDialogAsksThenOpensTheLink() {
		ShadowSettings.setCanDrawOverlays(false);
		Robolectric.setupService(ClipboardService.class);
		// Text with no link starts nothing, so the next started activity is null.
		copy("no link here");
		assertNull(shadowOf(app).getNextStartedActivity());
		copy(LINK);
		Intent ask = shadowOf(app).getNextStartedActivity();
		assertEquals(DialogActivity.class.getName(), ask.getComponent().getClassName());
		assertEquals(LINK, ask.getStringExtra("u"));

		DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, ask).setup().get();
		assertEquals(app.getString(R.string.for_clipboard_shortcut), ((TextView) dialog.findViewById(R.id.text)).getText().toString());
		// While overlay drawing is still refused, the button asks for the grant through a
		// start-for-result instead of opening the link.
		dialog.findViewById(R.id.button).performClick();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(dialog).getNextStartedActivityForResult().intent.getAction());

		ShadowSettings.setCanDrawOverlays(true);
		// Pressed again once the grant is there, the same button opens TubeMate with the link and
		// closes the dialog.
		dialog.findViewById(R.id.button).performClick();
		Intent open = shadowOf(dialog).getNextStartedActivity();
		assertEquals(TubeMate.class.getName(), open.getComponent().getClassName());
		assertEquals(Uri.parse(LINK), open.getData());
		assertTrue(dialog.isFinishing());
	}

	@Test public void dialogRelaunchedAfterTheGrantOpensTheLink() {
		ShadowSettings.setCanDrawOverlays(false);
		Intent ask = new Intent(app, DialogActivity.class).putExtra("m", "allow").putExtra("u", LINK);
		DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, ask).setup().get();
		dialog.findViewById(R.id.button).performClick();
		Intent settings = shadowOf(dialog).getNextStartedActivityForResult().intent;
		// Drops earlier starts, so the activity read next is the relaunch caused by the result.
		shadowOf(app).clearNextStartedActivities();
		ShadowSettings.setCanDrawOverlays(true);
		// on API 26 and up the settings' result relaunches the dialog with its intent
		shadowOf(dialog).receiveResult(settings, 0, null);
		DialogActivity again = Robolectric.buildActivity(DialogActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals(Uri.parse(LINK), shadowOf(again).getNextStartedActivity().getData());
		assertTrue(again.isFinishing());
	}

	@Test public void timeTickRestartsTheWatcherOnlyWhileItIsOn() {
		AppConfig.setClipboardEnabled(app, true);
		assertEquals(ClipboardService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The broadcast reaches its receiver through the main looper, hence the idle before the
		// started service is read.
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ClipboardService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		AppConfig.setClipboardEnabled(app, false);
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		shadowOf(Looper.getMainLooper()).idle();
		// Null shows that neither the switch-off nor the tick started the service.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
