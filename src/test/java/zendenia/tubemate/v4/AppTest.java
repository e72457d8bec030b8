/*
 * Calls the App's uncaught-exception handler with a Host header error and checks what it does
 * before exiting, once its exit is intercepted: the exit status, the stopped DownloadService and
 * two preference changes.
 */
package zendenia.tubemate.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.valrolin.util.PrefsHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;

import zendenia.tubemate.v2.fragment.HistoryFragmentTest;

/** The crash handler: its own work runs before it ends the process. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * Thrown from checkExit, so System.exit ends with this exception instead of stopping the JVM,
	 * and it carries the status to the catch block.
	 */
	private static class ExitTrapped extends SecurityException {
		final int status;
		ExitTrapped(int status) {
			this.status = status;
		}
	}

	// the prefs singleton outlives the test: the next start binds its own
	@After public void dropPrefs() throws Exception {
		HistoryFragmentTest.reset(PrefsHelper.class);
	}

	/**
	 * SecurityManager and its setter are deprecated for removal in recent Java, hence the
	 * suppression.
	 */
	@SuppressWarnings("removal")
	@Test public void hostHeaderCrashDropsTheLastUrlAndStopsDownloads() {
		App app = (App) RuntimeEnvironment.getApplication();
		PrefsHelper prefs = PrefsHelper.getDefaultInstance(app);
		prefs.putString("l.last_url", "https://m.youtube.com/").commit();
		SecurityManager old = System.getSecurityManager();
		// checkPermission allows everything, so only exit is trapped; the finally block puts back
		// the previous manager whatever is thrown.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission perm) {
			}
			@Override public void checkExit(int status) {
				throw new ExitTrapped(status);
			}
		});
		int status = -1;
		try {
			app.uncaughtException(Thread.currentThread(), new IllegalArgumentException("Null or empty value for header \"Host\""));
		} catch (ExitTrapped e) {
			status = e.status;
		} finally {
			System.setSecurityManager(old);
		}
		assertEquals(2, status);
		assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(null, prefs.getString("l.last_url", null));
		// l.e_my_ts must lie between 21,000,000 and 21,600,000 ms after now, leaving 600,000 ms
		// for the time spent before this check.
		long ahead = prefs.getLong("l.e_my_ts", 0) - System.currentTimeMillis();
		assertTrue(ahead > 21000000 && ahead <= 21600000);
	}
}
