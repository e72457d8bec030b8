/*
 * Tests how URLs map to sites and item IDs. It calls Sites and DownloadManager.parseItem directly,
 * and drives TubeWebViewClient with the page and resource callbacks a WebView would make. Every
 * item the client reports goes through the BrowserCallback stub's onItemReady into items, and
 * finish returns the last one.
 */
package zendenia.tubemate.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;

import com.valrolin.util.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import zendenia.tubemate.BrowserCallback;
import zendenia.tubemate.model.Sites;
import zendenia.tubemate.model.VideoInfo;

@RunWith(RobolectricTestRunner.class)
public class PageRulesTest {
	/**
	 * Cleared at the start of each finish call, so it only holds what that page load reported.
	 */
	private final List<VideoInfo> items = new ArrayList<VideoInfo>();
	private TubeWebViewClient client;
	private WebView webView;

	@Before
	public void setUp() {
		// The default prefs instance is created before the activity and client that use it.
		PrefsHelper.getDefaultInstance(RuntimeEnvironment.getApplication());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		webView = new WebView(activity);
		client = new TubeWebViewClient(activity, new BrowserCallback() {
			public void onBack() {}
			public void onClose() {}
			public void onNavigate(String url) {}
			public void handleUrl(WebView webView, String url, boolean forMain) {}
			public void showDialog(String title, String message) {}
			public void showMessage(String message) {}
			public WebView prepareWebView(WebView webView, boolean big) { return null; }
			public void onItemReady(VideoInfo vi, boolean x) { items.add(vi); }
			public void attachWebView(WebView wv) {}
		});
	}

	/**
	 * Replays a page load: loadUrl, then onPageStarted and onPageFinished. Returns the last
	 * reported item, or null when the page gave none.
	 */
	private VideoInfo finish(String url) {
		items.clear();
		webView.loadUrl(url);
		client.onPageStarted(webView, url, null);
		client.onPageFinished(webView, url);
		return items.isEmpty() ? null : items.get(items.size() - 1);
	}

	@Test
	public void sitesMapAUrlToItsSiteAndId() {
		assertEquals(1, Sites.detectSite("https://m.youtube.com/watch?v=abc", false));
		assertEquals(1, Sites.detectSite("vnd.youtube:abcdefghijk", false));
		assertEquals(4, Sites.detectSite("https://vimeo.com/12345", false));
		assertEquals(0, Sites.detectSite("https://www.google.com/search?q=x", false));
		// With the flag set, the same search page maps to site 7 instead of 0.
		assertEquals(7, Sites.detectSite("https://www.google.com/search?q=x", true));

		DownloadManager manager = new DownloadManager(RuntimeEnvironment.getApplication(), false);
		// The short-link form yields the 11-character ID with the "?t=3" query dropped.
		assertEquals("abcdefghijk", manager.parseItem("https://youtu.be/abcdefghijk?t=3").id);
		assertEquals("x7dm", manager.parseItem("http://www.dailymotion.com/video/x7dm#t").id);
		// The "==" is kept as part of the ID, with only ".html" removed.
		assertEquals("XMz==", manager.parseItem("http://v.youku.com/v_show/id_XMz==.html").id);
		VideoInfo list = manager.parseItem("https://m.youtube.com/playlist?list=PL01234567");
		assertEquals("PL01234567", list.id);
		// A playlist URL gives an item with its related list created.
		assertNotNull(list.related);
		assertEquals("http://youtu.be/abcdefghijk", DownloadManager.buildDownloadUrl(new VideoInfo(1, "abcdefghijk")));
		// The search URL is built as an http results path with the term as q.
		assertEquals("http://m.youtube.com/results?q=cats", Sites.buildSearchUrl("https://m.youtube.com/", 2, "cats"));
		manager.release();
	}

	@Test
	public void pageRulesPickTheSiteHandler() {
		VideoInfo v = finish("https://m.youtube.com/watch?v=abcdefghijk");
		assertEquals(1, v.type);
		assertEquals("abcdefghijk", v.id);

		v = finish("https://m.youtube.com/playlist?list=PL01234567");
		assertEquals("PL01234567", v.id);
		assertNotNull(v.related);

		v = finish("http://www.dailymotion.com/video/x7dm#t");
		assertEquals(2, v.type);
		assertEquals("x7dm", v.id);

		v = finish("https://vimeo.com/12345");
		assertEquals(4, v.type);
		assertEquals("12345", v.id);
		// A stream whose ID is the CDN path's last segment.
		client.onLoadResource(webView, "https://vimeo.akamaized.net/exp=1~hmac=ab/67890");
		assertEquals("67890", items.get(items.size() - 1).id);

		v = finish("http://www.metacafe.com/watch/777/clip/");
		assertEquals(6, v.type);
		assertEquals("777", v.id);
		// A watch URL with no ID after it reports nothing.
		assertNull(finish("http://www.metacafe.com/watch"));
		// The query after the ID is not part of it.
		assertEquals("USX1", finish("https://www.vevo.com/watch/USX1?from=/home").id);

		// A direct media file on an unknown site becomes a type-0 item whose ID is the whole URL.
		// A plain HTML page gives no item.
		v = finish("http://www.example.com/media/clip.mp4");
		assertEquals(0, v.type);
		assertEquals("http://www.example.com/media/clip.mp4", v.id);
		assertNull(finish("http://www.example.com/page.html"));
	}

	@Test
	public void resourceRulesReportVideosButNotAds() {
		// A page is loaded first so the resource loads below belong to a finished page.
		webView.loadUrl("http://www.example.com/page.html");
		client.onPageStarted(webView, "http://www.example.com/page.html", null);
		client.onPageFinished(webView, "http://www.example.com/page.html");
		items.clear();
		client.onLoadResource(webView, "http://cdn.example.com/v/clip.mp4?x=1");
		client.onLoadResource(webView, "http://cdn.example.com/v/clip.mp4?x=1");
		client.onLoadResource(webView, "http://ads.naver.com/ad/spot.mp4");
		client.onLoadResource(webView, "http://m.mgoon.com/play/video/77");
		// Of the four loads, the repeated clip URL is reported once, the ad URL not at all, and
		// the extension-less play path once, giving 2.
		assertEquals(2, items.size());
		assertEquals("http://cdn.example.com/v/clip.mp4?x=1", items.get(0).id);
		assertEquals("http://m.mgoon.com/play/video/77", items.get(1).id);
		assertTrue(TubeWebViewClient.isAdUrl("http://ads.naver.com/ad/spot.mp4"));
	}
}
