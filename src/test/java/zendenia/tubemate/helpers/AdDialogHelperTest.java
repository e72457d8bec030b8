/*
 * Tests the house ad dialog driven by ";"-separated spec strings. As the tests use them, a spec
 * holds an ID, a URL, L for a zip or W for a page, and optional fields for a click mark, a package
 * and a frequency. A local server serves the zipped page and counts requests. show stores the spec
 * under "l.noti", passes it to showAd, runs the main looper and returns the dialog only if a new
 * one is showing. The listener counts closes and collects links handed to the app. waitTwoSeconds
 * advances the looper past the delay before the close button and "never again" box appear.
 */
package zendenia.tubemate.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.sun.net.httpserver.HttpServer;
import com.valrolin.ads.ui.AdBanner;
import com.valrolin.util.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import zendenia.tubemate.AppConfig;
import zendenia.tubemate.v4.R;
import zendenia.tubemate.v4.TubeMateTest;

/** The house ad that the "l.noti" spec names, shown in a web page dialog. */
@RunWith(RobolectricTestRunner.class)
public class AdDialogHelperTest {
	/**
	 * Both the zip's index.html and the content the unpacked file must match.
	 */
	private static final String PAGE = "<html><body>house ad</body></html>";
	private HttpServer server;
	/**
	 * Counts zip downloads, to show a zip already on disk is reused and that rejected specs fetch
	 * nothing.
	 */
	private final AtomicInteger zipRequests = new AtomicInteger();
	private String base;
	private PrefsHelper prefs;
	private AdDialogHelper helper;
	private Activity activity;
	private final List<String> opened = new ArrayList<>();
	private int closed;

	@Before public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		prefs = PrefsHelper.getDefaultInstance(app);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The zip is built in memory with a single index.html entry, and closing the stream
		// finishes it before its bytes are read.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("index.html"));
			zip.write(PAGE.getBytes(StandardCharsets.UTF_8));
		}
		final byte[] zipped = bytes.toByteArray();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ad.zip", ex -> {
			zipRequests.incrementAndGet();
			ex.sendResponseHeaders(200, zipped.length);
			ex.getResponseBody().write(zipped);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		helper = new AdDialogHelper(activity, new Handler(Looper.getMainLooper()), new AdDialogHelper.AdListener() {
			@Override public void onAdClosed() { closed++; }
			@Override public void onOpenUrl(String url) { opened.add(url); }
		});
	}

	@After public void tearDown() {
		server.stop(0);
	}

	/** Shows the spec as the main activity does with "l.noti"; returns the new dialog or null. */
	private Dialog show(String spec) {
		// Stored and read back from the prefs, as the main activity does.
		prefs.putString("l.noti", spec).commit();
		Dialog before = ShadowDialog.getLatestDialog();
		assertTrue(helper.showAd(prefs.getString("l.noti", "x")));
		shadowOf(Looper.getMainLooper()).idle();
		Dialog d = ShadowDialog.getLatestDialog();
		// Comparing with the dialog before the call keeps an older dialog from being mistaken for
		// a new one. Null means nothing new is showing, as when the frequency skips a turn.
		return d != before && d.isShowing() ? d : null;
	}

	private static WebView web(Dialog d) {
		return (WebView) d.findViewById(R.id.dlg_ad_webview);
	}

	private static void waitTwoSeconds() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test public void localAdZipFromServerIsUnpackedAndShown() throws Exception {
		String spec = "11;" + base + "/ad.zip;L";
		Dialog d = show(spec);
		// An L spec is unpacked under storageRoot/.tubemate/ad/ with the spec's ID as the folder.
		File index = new File(AppConfig.storageRoot + "/.tubemate/ad/11/index.html");
		assertEquals(PAGE, new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
		assertEquals("file://" + index.getPath(), shadowOf(web(d)).getLastLoadedUrl());
		View close = d.findViewById(R.id.dlg_ad_imgbtn);
		// The close button stays hidden until the delay has passed.
		assertEquals(View.INVISIBLE, close.getVisibility());
		waitTwoSeconds();
		assertEquals(View.VISIBLE, close.getVisibility());
		close.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
		assertEquals(1, closed);

		// the zip already on disk is shown again without a second download
		assertTrue(show(spec) != null);
		assertEquals(1, zipRequests.get());
	}

	@Test public void clickMarkOpensTheLinkInTheApp() {
		// The <L> in the URL is replaced with the locale's language.
		Dialog d = show("12;" + base + "/page?lang=<L>;W;clk=1;D");
		WebView wv = web(d);
		assertEquals(base + "/page?lang=" + AppConfig.locale.getLanguage(), shadowOf(wv).getLastLoadedUrl());
		WebViewClient client = shadowOf(wv).getWebViewClient();

		// A link without the mark is loaded in the dialog's own WebView, which stays open.
		assertTrue(client.shouldOverrideUrlLoading(wv, base + "/more"));
		assertEquals(base + "/more", shadowOf(wv).getLastLoadedUrl());
		assertTrue(d.isShowing());

		// A link containing the spec's clk=1 mark goes to onOpenUrl and closes the dialog.
		client.shouldOverrideUrlLoading(wv, base + "/go?clk=1");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(base + "/go?clk=1"), opened);
		assertFalse(d.isShowing());
		assertEquals(1, closed);
	}

	@Test public void linkWithoutTheMarkOpensInItsApp() {
		Dialog d = show("19;" + base + "/page;W;clk=1;D");
		WebView wv = web(d);
		// A market link is started as an intent with that URL as its data, and the dialog closes.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "market://details?id=com.example.adpkg");
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=com.example.adpkg", started.getDataString());
		assertFalse(d.isShowing());
	}

	@Test public void releasedBeforeTheDialogIsUpShowsNothing() {
		Dialog before = ShadowDialog.getLatestDialog();
		// showAd accepts the spec, but release runs before the looper shows the dialog, so no new
		// dialog appears.
		assertTrue(helper.showAd("20;" + base + "/p;W"));
		helper.release();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before, ShadowDialog.getLatestDialog());
	}

	@Test public void bannerFetchesItsListOnceWhenTheAdImageIsGone() throws Exception {
		final AtomicInteger listRequests = new AtomicInteger();
		// The list names one ad whose image URL has no handler on the server.
		final byte[] list = ("7;" + base + "/gone.gif;com.example.adpkg\n").getBytes(StandardCharsets.UTF_8);
		server.createContext("/ads.txt", ex -> {
			listRequests.incrementAndGet();
			ex.sendResponseHeaders(200, list.length);
			ex.getResponseBody().write(list);
			ex.close();
		});
		new AdBanner(activity, new RelativeLayout(activity), base + "/ads.txt", activity.getCacheDir().getPath(), null).loadNextAd();
		TubeMateTest.waitFor(() -> listRequests.get() > 0);
		// About a second of sleeping and idling, long enough for a repeated list fetch to show up.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, listRequests.get());
	}

	@Test public void neverAgainTurnsTheAdOffForGood() {
		String spec = "13;" + base + "/ad.zip;L";
		Dialog d = show(spec);
		waitTwoSeconds();
		CheckBox never = (CheckBox) d.findViewById(R.id.cb_no_again);
		assertEquals(View.VISIBLE, never.getVisibility());
		// Cancelling leaves the l.nm_a13 flag unset, so the ad stays eligible.
		d.cancel(); // back without the box: the ad comes again
		assertFalse(prefs.getBoolean("l.nm_a13", false));

		d = show(spec);
		waitTwoSeconds();
		((CheckBox) d.findViewById(R.id.cb_no_again)).setChecked(true);
		d.findViewById(R.id.dlg_ad_imgbtn).performClick();
		// Closing with the box checked sets the flag, deletes the unpacked folder and the zip, and
		// makes showAd refuse the spec.
		assertTrue(prefs.getBoolean("l.nm_a13", false));
		assertFalse(new File(AppConfig.storageRoot + "/.tubemate/ad/13").exists());
		assertFalse(new File(AppConfig.storageRoot + "/.tubemate/ad/13.zip").exists());
		assertFalse(helper.showAd(spec));
	}

	@Test public void frequencyShowsEveryThirdTimeWithoutNeverAgain() {
		// With frequency 3 the ad shows on the first call and then every third call, giving true,
		// false, false, true over four calls. The "never again" box stays hidden for such specs.
		String spec = "15;" + base + "/p;W;m;D;no.such.pkg;3";
		List<Boolean> shown = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			Dialog d = show(spec);
			shown.add(d != null);
			if (d != null) {
				waitTwoSeconds();
				assertEquals(View.INVISIBLE, d.findViewById(R.id.cb_no_again).getVisibility());
				d.dismiss();
			}
		}
		assertEquals(List.of(true, false, false, true), shown);
	}

	@Test public void specsThatAreNotShown() {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.installed";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
		// Not shown when the package named in the spec is installed.
		assertFalse(helper.showAd("16;" + base + "/p;W;m;D;com.example.installed"));
		// A frequency that is not a number is rejected.
		assertFalse(helper.showAd("17;" + base + "/p;W;m;D;no.such.pkg;often"));
		// A spec with only an ID and a URL is rejected.
		assertFalse(helper.showAd("18;" + base + "/p"));
		// An ID containing "../" is rejected before any download, as the zero zip count confirms.
		assertFalse(helper.showAd("../x;" + base + "/ad.zip;L"));
		assertEquals(0, zipRequests.get());
	}
}
