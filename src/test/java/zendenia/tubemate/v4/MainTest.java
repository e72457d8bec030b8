/*
 * Launches Main, the launch activity, on a fresh prefs instance. One test seeds prefs as an
 * earlier install left them and checks that start-up zeroes "l.cfx" and sets "pref_https". The
 * other grants every required permission and overlay drawing. It then checks that Main forwards
 * its VIEW intent to TubeMate, finishes, and turns the clipboard watcher on.
 */
package zendenia.tubemate.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.valrolin.util.PrefsHelper;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

import zendenia.tubemate.AppConfig;
import zendenia.tubemate.helpers.PermissionManager;
import zendenia.tubemate.v2.fragment.HistoryFragmentTest;

/** The launch screen: upgrade steps, and the hand-over of its intent to the main activity. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
	private Application app;
	private PrefsHelper prefs;

	@Before public void setUp() throws Exception {
		HistoryFragmentTest.reset(PrefsHelper.class);
		app = RuntimeEnvironment.getApplication();
		AppConfig.wakeReceiver = null;
		AppConfig.initialize(app);
		prefs = PrefsHelper.currentInstance();
	}

	// the prefs singleton outlives the test: the next start binds its own
	@After public void dropPrefs() throws Exception {
		HistoryFragmentTest.reset(PrefsHelper.class);
	}

	@Test public void upgradeDropsTheConfigExpiryAndMigrates() {
		// Written before the launch so start-up sees them. "l.cfx" is set one hour ahead, so only
		// start-up itself can bring it to 0.
		prefs.putInt("l.logo", 3).putBoolean("l.tos", true).putInt("l.last_ver_code", 600)
				.putLong("l.cfx", System.currentTimeMillis() + 3600000).commit();
		Robolectric.buildActivity(Main.class).setup();
		// One second lets the posted start-up steps run before prefs are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// the next config check asks the server again
		assertEquals(0, prefs.getLong("l.cfx", 0));
		assertTrue(prefs.getBoolean("pref_https", false));
	}

	@Test public void grantedStartHandsItsIntentToTheMainActivity() {
		// With these granted, the next started activity is expected to be TubeMate itself.
		shadowOf(app).grantPermissions(PermissionManager.REQUIRED_PERMISSIONS);
		ShadowSettings.setCanDrawOverlays(true);
		Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.youtube.com/watch?v=x")).putExtra("TubeMate", true);
		Main m = Robolectric.buildActivity(Main.class, in).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Read from Main's own shadow, since Main issues the start.
		Intent next = shadowOf(m).getNextStartedActivity();
		assertEquals(TubeMate.class.getName(), next.getComponent().getClassName());
		assertEquals(Uri.parse("https://m.youtube.com/watch?v=x"), next.getData());
		assertTrue(m.isFinishing());
		assertTrue(AppConfig.clipboardEnabled);
	}
}
