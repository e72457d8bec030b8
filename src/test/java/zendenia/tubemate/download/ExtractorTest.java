package zendenia.tubemate.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.valrolin.download.HttpDownloader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import zendenia.tubemate.b.util.ApolloStoreExtractor;
import zendenia.tubemate.b.util.DailymotionExtractor;
import zendenia.tubemate.b.util.HlsExtractor;
import zendenia.tubemate.b.util.YouTubeExtractor;
import zendenia.tubemate.b.util.YoukuExtractor;
import zendenia.tubemate.model.StreamFormat;
import zendenia.tubemate.model.VideoInfo;

/**
 * The site pages are served from 127.0.0.1, which HttpDownloader reaches as its HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtractorTest {
	private HttpServer server;
	/**
	 * Keys are full URLs, because proxied requests carry the absolute URL. A request matches every
	 * key it starts with, and the last match in iteration order wins.
	 */
	private final HashMap<String, String> pages = new HashMap<String, String>();
	/**
	 * Filled from the server's handler threads, hence the synchronized add. Its size counts
	 * fetches for the cache test.
	 */
	private final List<String> requests = new ArrayList<String>();
	private DownloadManager manager;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String url = exchange.getRequestURI().toString();
			synchronized (requests) { requests.add(url); }
			String body = null;
			for (String key : pages.keySet()) if (url.startsWith(key)) body = pages.get(key);
			byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
			// A length of -1 sends a 404 with no body for any URL that matches no page.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
			if (body != null) { OutputStream out = exchange.getResponseBody(); out.write(bytes); out.close(); }
			exchange.close();
		});
		server.start();
		HttpDownloader.setProxy("127.0.0.1:" + server.getAddress().getPort());
		manager = new DownloadManager(RuntimeEnvironment.getApplication(), false);
	}

	@After
	public void tearDown() {
		HttpDownloader.setProxy(null);
		manager.release();
		server.stop(0);
		// cacheKey is static and set from the player script path, so clearing it keeps one test's
		// value out of the next.
		YouTubeExtractor.cacheKey = null;
	}

	/**
	 * Builds a watch page with a player script path containing ab12cd34 and a playabilityStatus
	 * with a fixed reason. It has two thumbnails (the test expects the last, l.jpg) and one
	 * automatic English caption track, and the given formats go into streamingData.
	 */
	static String watchPage(String title, String status, String formats) {
		return "<html><script src=\"/s/player/ab12cd34/base.js\"></script><script>var ytInitialPlayerResponse = {"
				+ "\"playabilityStatus\":{\"status\":\"" + status + "\",\"reason\":\"Video unavailable\"},"
				+ "\"videoDetails\":{\"title\":\"" + title + "\",\"thumbnail\":{\"thumbnails\":[{\"url\":\"http://i/s.jpg\"},{\"url\":\"http://i/l.jpg\"}]}},"
				+ "\"captions\":{\"playerCaptionsTracklistRenderer\":{\"captionTracks\":[{\"baseUrl\":\"http://t/en\",\"name\":{\"simpleText\":\"English\"},\"languageCode\":\"en\",\"kind\":\"asr\"}]}},"
				+ "\"streamingData\":{" + formats + "}};var other = {};</script></html>";
	}

	/**
	 * Itag 18 has a direct URL, itag 137 only a signatureCipher, itag 140 is audio with a 128000
	 * bitrate, and itag 999 is one the resolver drops.
	 */
	static final String FORMATS = "\"formats\":[{\"itag\":18,\"url\":\"http://v/18\",\"qualityLabel\":\"360p\"}],"
			+ "\"adaptiveFormats\":[{\"itag\":137,\"signatureCipher\":\"s=x&url=y\",\"qualityLabel\":\"1080p\",\"contentLength\":\"5000\"},"
			+ "{\"itag\":140,\"url\":\"http://v/140\",\"bitrate\":128000},{\"itag\":999,\"url\":\"http://v/999\"}]";

	class Listener implements DownloadManager.DownloadListener {
		final CountDownLatch done = new CountDownLatch(1);
		VideoInfo item;
		/**
		 * Starts at 99 so a listener that was never told a result cannot pass for 0 or -1. results
		 * counts the onResult calls so double reports show up.
		 */
		int result = 99, results;
		Exception error;
		/**
		 * The thread that delivered the result, joined by tests that must wait for work done after
		 * the report.
		 */
		Thread worker;
		public WebView getWebView() { return null; }
		public boolean shouldOverride(String url) { return false; }
		public boolean isCancelled() { return false; }
		public void onStatus(int status, VideoInfo item, int progress) {}
		public void onResult(int status, VideoInfo item, int done, Exception e) {
			this.item = item; result = done; error = e; results++; worker = Thread.currentThread(); this.done.countDown();
		}
		public void onLog(String message) {}
		public void onMessage(int status, String prompt, String msg) {}

		Listener await() throws InterruptedException {
			// Fails the test, rather than hanging, if no result comes within 20 seconds.
			assertTrue(done.await(20, TimeUnit.SECONDS));
			return this;
		}
	}

	private Listener resolve(VideoInfo item) throws InterruptedException {
		Listener l = new Listener();
		manager.startAsync(7, item, l);
		return l.await();
	}

	@Test
	public void youTubeWatchPageResolvesIntoFormatsByItag() throws Exception {
		pages.put("http://m.youtube.com/watch?v=vid00000001", watchPage("Clip {1}", "OK", FORMATS));
		// The page's own result for the ciphered stream, as script job 10 hands it on.
		manager.onDashResult(new String[] {"vid00000001", "137", "http://v/137"});

		// The page's result for itag 137 was handed to the manager before resolving, so the
		// ciphered format already has a URL to use.
		Listener l = resolve(new VideoInfo(1, "vid00000001"));
		VideoInfo v = l.item;
		assertEquals(0, l.result);
		// The video title ends up in the channel field.
		assertEquals("Clip {1}", v.channel);
		assertEquals("http://i/l.jpg", v.thumbnailUrl);
		// Each caption track becomes a line of language code, name, URL and kind joined by "|".
		assertEquals("en|English|http://t/en|asr\n", v.subtitle);
		assertEquals("http://v/18", v.getFormat(18).url);
		assertEquals("360p", v.getFormat(18).label);
		// A 128000 bitrate is shown as "128k".
		assertEquals("128k", v.getFormat(140).label);
		StreamFormat ciphered = v.getFormat(137);
		assertEquals("http://v/137", ciphered.url);
		// The ciphered stream keeps the URL from the page result, gets a "* " prefix on its
		// quality label, and has its bitrate field set from contentLength 5000.
		assertEquals("* 1080p", ciphered.label);
		assertEquals(5000L, ciphered.bitrate);
		assertNull(v.getFormat(999));
		// Taken from the player script path /s/player/ab12cd34/base.js.
		assertEquals("ab12cd34", YouTubeExtractor.cacheKey);
	}

	@Test
	public void failingPagesReturnMinusOneWithTheCause() throws Exception {
		pages.put("http://m.youtube.com/watch?v=gone0000001", watchPage("x", "ERROR", FORMATS));
		Listener l = resolve(new VideoInfo(1, "gone0000001"));
		// An ERROR playability status gives -1, with the page's reason as the exception message.
		assertEquals(-1, l.result);
		assertEquals("Video unavailable", l.error.getMessage());

		// Only ciphered streams, and no page result for them: nothing to download.
		pages.put("http://m.youtube.com/watch?v=ciph0000001", watchPage("x", "OK", "\"adaptiveFormats\":[{\"itag\":137,\"signatureCipher\":\"s\"}]"));
		l = resolve(new VideoInfo(1, "ciph0000001"));
		assertEquals(-1, l.result);
		assertNotNull(l.error);

		// No page at all (404).
		l = resolve(new VideoInfo(1, "none0000001"));
		// The catch-all handler answers this unknown ID with 404, which also ends in -1 with an
		// error.
		assertEquals(-1, l.result);
		assertNotNull(l.error);
	}

	@Test
	public void cacheAnswersTheSecondRequestWithoutFetching() throws Exception {
		pages.put("http://m.youtube.com/watch?v=vid00000002", watchPage("Two", "OK", FORMATS));
		VideoInfo item = new VideoInfo(1, "vid00000002");
		Listener first = resolve(item);
		assertEquals(0, first.result);
		// the result is reported before the item is cached
		first.worker.join(10000);
		// Requests made so far. Resolving the same item again must not add any.
		int fetched = requests.size();

		Listener second = resolve(item);
		assertEquals(0, second.result);
		assertEquals(fetched, requests.size());
		assertEquals("http://v/18", second.item.getFormat(18).url);
	}

	@Test
	public void playlistKeepsTheItemsThatResolve() throws Exception {
		// The second entry sits one level deeper under an extra key and has no watch page, so it
		// 404s and is left out. Titles are read both from "runs" and from "simpleText".
		pages.put("http://www.youtube.com/playlist?list=PL01234567", "<script>var ytInitialData = {\"metadata\":{\"playlistMetadataRenderer\":{\"title\":\"Mix\"}},"
				+ "\"contents\":[{\"playlistVideoRenderer\":{\"videoId\":\"pla00000001\",\"title\":{\"runs\":[{\"text\":\"A\"}]}}},"
				+ "{\"x\":{\"playlistVideoRenderer\":{\"videoId\":\"pla00000002\",\"title\":{\"simpleText\":\"B\"}}}},"
				+ "{\"playlistVideoRenderer\":{\"videoId\":\"pla00000003\",\"title\":{\"simpleText\":\"C\"}}}]};</script>");
		pages.put("http://m.youtube.com/watch?v=pla00000001", watchPage("A", "OK", FORMATS));
		pages.put("http://m.youtube.com/watch?v=pla00000003", watchPage("C", "OK", "\"formats\":[{\"itag\":22,\"url\":\"http://v/22\",\"qualityLabel\":\"720p\"}]"));

		VideoInfo list = new VideoInfo(1, "PL01234567");
		list.initRelated();
		list.thumbnailUrl = YouTubeExtractor.playlistUrl(list.id, true);
		Listener l = resolve(list);

		assertEquals(0, l.result);
		assertEquals(2, list.related.size());
		assertEquals("pla00000001", list.related.get(0).id);
		assertEquals("pla00000003", list.related.get(1).id);
		// The channel is the playlist title followed by the number of items that resolved, 2 here.
		assertEquals("Mix (2 videos)", list.channel);
		// The list item itself carries the formats of its first resolved entry.
		assertEquals("http://v/18", list.getFormat(18).url);
	}

	@Test
	public void dailymotionEmbedPageResolvesIntoHeightItags() throws Exception {
		pages.put("http://www.dailymotion.com/embed/video/x7dm", "<script>\nvar config = {\"metadata\":{\"title\":\"DM\",\"poster_url\":\"http://p/1.jpg\",\"qualities\":{"
				+ "\"auto\":[{\"type\":\"application/x-mpegURL\",\"url\":\"http://d/m3u8\"}],"
				+ "\"720@60\":[{\"type\":\"video/mp4\",\"url\":\"http://d/720\"}],"
				+ "\"380\":[{\"type\":\"application/x-mpegURL\",\"url\":\"http://d/hls\"},{\"type\":\"video/mp4\",\"url\":\"http://d/380\"}]}}};\n</script>");
		// The JSON's escaped slashes come out as plain slashes in thumbnailUrl.
		pages.put("http://www.dailymotion.com/video/x7dm", "{\"thumbnail_180_url\":\"http:\\/\\/t\\/180.jpg\"}");
		Listener l = new Listener();
		VideoInfo v = new VideoInfo(2, "x7dm");
		// extract runs on the calling thread and returns the status directly, with no manager
		// involved.
		assertEquals(0, new DailymotionExtractor(RuntimeEnvironment.getApplication()).extract(0, v, l, new Exception[1]));
		assertEquals("DM", v.channel);
		assertEquals("http://d/720", v.getFormat(10720).url);
		assertEquals("720p@60fps", v.getFormat(10720).label);
		assertEquals("http://d/380", v.getFormat(10380).url);
		// The "720@60" and "380" qualities give formats 10720 and 10380 from their mp4 entries.
		// The HLS entries add nothing, for a count of 2.
		assertEquals(2, v.getFormatCount());
		assertEquals("http://t/180.jpg", v.thumbnailUrl);
	}

	@Test
	public void youkuStreamsSkipTheTrailer() throws Exception {
		// The page is served only for ccode 0502, while the source URL says 0501, so success shows
		// which ccode the extractor requests.
		pages.put("http://ups.youku.com/ups/get.json?vid=XMz&ccode=0502", "callback({\"data\":{\"video\":{\"title\":\"YK\",\"logo\":\"http://l/1\"},\"stream\":["
				+ "{\"stream_type\":\"mp4hd2\",\"width\":1280,\"height\":720,\"size\":100,\"segs\":[{\"cdn_url\":\"http://y/1\"},{\"cdn_url\":\"http://y/2\"}]},"
				+ "{\"channel_type\":\"tail\",\"stream_type\":\"flvhd\",\"width\":1,\"height\":1,\"size\":1,\"segs\":[{\"cdn_url\":\"http://y/t\"}]}]}})");
		VideoInfo v = new VideoInfo(3, "XMz");
		v.subtitle = "http://m.youku.com/video/id_XMz.html";
		v.setSourceUrl("http://ups.youku.com/ups/get.json?vid=XMz&ccode=0501");
		assertEquals(0, new YoukuExtractor().extract(0, v, new Listener(), new Exception[1]));
		assertEquals("YK", v.channel);
		// The stream with channel_type "tail" is skipped, leaving one format.
		assertEquals(1, v.getFormatCount());
		assertEquals("1280x720", v.getFormat(3001).label);
		assertEquals("http://y/1", v.getFormat(3001).url);
		// Each seg becomes an item. The format's URL is the first seg's cdn_url.
		assertEquals(2, v.getFormat(3001).items.size());
	}

	@Test
	public void aPageWithNoStreamsIsReportedOnce() throws Exception {
		pages.put("http://ups.youku.com/ups/get.json?vid=XMn&ccode=0502", "callback({\"data\":{\"video\":{\"title\":\"YK\",\"logo\":\"http://l/1\"}}})");
		VideoInfo v = new VideoInfo(3, "XMn");
		v.subtitle = "http://m.youku.com/video/id_XMn.html";
		v.setSourceUrl("http://ups.youku.com/ups/get.json?vid=XMn&ccode=0501");
		Listener l = resolve(v);
		// Joining the worker gives any late second report time to arrive before results is
		// checked.
		l.worker.join(10000);
		// A page with no stream list ends with status 1, reported exactly once.
		assertEquals(1, l.result);
		assertEquals(1, l.results);
	}

	@Test
	public void apolloStoreKeepsValuesWithSemicolons() throws Exception {
		pages.put("http://www.vevo.com/watch/USX1", "<script>window.__INITIAL_STORE__ = {\"apollo\":{\"data\":{"
				+ "\"$USX1.basicMetaV3\":{\"title\":\"Rock; Roll\",\"thumbnailUrl\":\"http://t/1.jpg\"},"
				+ "\"USX1\":{\"streamsV3\":[{\"id\":\"s1\"}]},\"s1\":{\"url\":\"http://v/a_b_c_d_720p_e_f_g_h.mp4\",\"quality\":\"high\"}}}};</script>");
		VideoInfo v = new VideoInfo(11, "USX1");
		v.setSourceUrl("http://www.vevo.com/watch/USX1");
		assertEquals(0, new ApolloStoreExtractor().extract(0, v, new Listener(), new Exception[1]));
		// The title is kept whole across its semicolon.
		assertEquals("Rock; Roll", v.channel);
		// The "720p" label comes from the stream URL's file name.
		assertEquals("720p", v.getFormat(50113).label);
	}

	@Test
	public void hlsVariantsBecomeSegmentLists() throws Exception {
		pages.put("http://hls.test/page", "<div title=\"Live show\"></div><script>json_video_data = {\"preview\":\"http://h/p.jpg\",\"sources\":[{\"src\":\"http://hls.test/v/master.m3u8\"}]}</script>");
		// Variant and segment names are relative and are resolved against the master playlist's
		// directory.
		pages.put("http://hls.test/v/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nshow_720p.m3u8\n");
		pages.put("http://hls.test/v/show_720p.m3u8", "#EXTM3U\nseg1.ts\nseg2.ts\n");
		pages.put("http://hls.test/v/seg1.ts", "12345");
		VideoInfo v = new VideoInfo(6, "1");
		v.setSourceUrl("http://hls.test/page");
		assertEquals(0, new HlsExtractor().extract(0, v, new Listener(), new Exception[1]));
		// The title comes from the div's title attribute.
		assertEquals("Live show", v.channel);
		StreamFormat f = v.getFormat(50113);
		// Taken from "show_720p" in the variant name and upper-cased.
		assertEquals("720P", f.label);
		assertEquals("http://hls.test/v/seg1.ts", f.url);
		assertEquals(2, f.items.size());
		// Matches the 5-byte first segment times the 2 segments; only seg1.ts is served.
		assertEquals(10L, f.bitrate);
	}
}
