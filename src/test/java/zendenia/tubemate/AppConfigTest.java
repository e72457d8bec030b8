/*
 * Tests the start-up config flow against a local HTTP server that stands in for the config host.
 * setUp resets the PrefsHelper singleton, points the "host" pref at the server, and lowers two
 * AppConfig flags. The assertions can then show which values came from the fetched JSON.
 * checkRemoteConfig reports completion through a callback, so checkConfig runs the main looper
 * until that callback arrives. The tests cover the fetched values and their expiry, restoring
 * prefs from the pref file, and falling back from "from" to "from2".
 */
package zendenia.tubemate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.valrolin.util.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import zendenia.tubemate.v2.fragment.HistoryFragmentTest;

/** The start-up config: pref.json on the first run, then the config server named by the prefs. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
	/**
	 * Bound to port 0, so the system picks a free port; the chosen port is read back when building
	 * "host".
	 */
	private HttpServer server;
	/**
	 * The query string of the last request to /cfg.jsp. Staying null shows that no request was
	 * made.
	 */
	private String query;
	private Application app;
	private PrefsHelper prefs;

	@Before public void setUp() throws Exception {
		// Clears the PrefsHelper singleton so each test starts from a fresh instance rather than
		// one left by an earlier test.
		HistoryFragmentTest.reset(PrefsHelper.class);
		app = RuntimeEnvironment.getApplication();
		AppConfig.initialize(app);
		prefs = PrefsHelper.currentInstance();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/cfg.jsp", ex -> {
			query = ex.getRequestURI().getQuery();
			// The reply sets pref_max_down, the yt error flag and the yt_p player order, which the
			// test checks as maxDownloads 4, sendErrors true and playerOrder {3,1,2}.
			byte[] b = "{\"pref_max_down\":\"4\",\"yt\":{\"senderr\":true},\"yt_p\":{\"order\":\"3,1,2\"}}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		prefs.putString("host", "127.0.0.1:" + server.getAddress().getPort()).putString("l.cc", "DE").commit();
		// the start flow reads "host" into AppConfig before the config check
		AppConfig.applyRemoteConfig();
		// Set after applyRemoteConfig to values unlike the server's, so 4 and true afterwards can
		// only come from the fetch.
		AppConfig.maxDownloads = 2;
		AppConfig.sendErrors = false;
	}

	@After public void tearDown() throws Exception {
		HistoryFragmentTest.reset(PrefsHelper.class);
		server.stop(0);
	}

	/**
	 * Waits up to about 10 seconds: 100 rounds, each running the main looper and then waiting 100
	 * ms. This is needed because the callback can be posted to the main looper from another
	 * thread.
	 */
	private void checkConfig() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		AppConfig.checkRemoteConfig(app, new AppConfig.DoneCallback() {
			public void onComplete() {
				done.countDown();
			}
		});
		for (int i = 0; i < 100 && done.getCount() > 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			done.await(100, TimeUnit.MILLISECONDS);
		}
		assertEquals(0, done.getCount());
	}

	@Test public void fetchConfigLandsInPrefsAndFlags() throws Exception {
		prefs.putString("from", "cfg.jsp").commit();
		checkConfig();
		assertEquals(1, prefs.getInt("version", 0));
		assertTrue(query, query.startsWith("t=json&ver=4.0&pkg=zendenia.tubemate.v4") && query.contains("&km=web"));
		assertEquals("4", prefs.getString("pref_max_down", null));
		assertEquals(4, AppConfig.maxDownloads);
		assertTrue(AppConfig.sendErrors);
		assertArrayEquals(new int[] { 3, 1, 2 }, AppConfig.playerOrder);
		// l.cfx holds an expiry time in the future. The second checkConfig relies on it to skip
		// the server.
		assertTrue(prefs.getLong("l.cfx", 0) > System.currentTimeMillis());

		// within the expiry the server is not asked again
		query = null;
		checkConfig();
		assertEquals(null, query);
	}

	@Test public void prefFileOnStorageKeepsAFloat() throws Exception {
		prefs.getEditor().putFloat("pref_scale", 1.5f).commit();
		AppConfig.savePrefFile();
		prefs.remove("pref_scale").commit();
		// the first start after a reinstall takes the prefs back from the file
		checkConfig();
		// The pref file is deleted so it cannot feed prefs into later tests.
		new File(AppConfig.getPrefFilePath()).delete();
		assertEquals(1.5f, prefs.getAll().get("pref_scale"));
	}

	@Test public void firebaseFailureFallsBackToFrom2() throws Exception {
		// The first source cannot reach the local server. A non-null query shows the config still
		// arrived, through "from2".
		prefs.putString("from", "firebase").putString("from2", "cfg.jsp").commit();
		checkConfig();
		assertTrue(query != null);
		assertEquals(4, AppConfig.maxDownloads);
	}
}
