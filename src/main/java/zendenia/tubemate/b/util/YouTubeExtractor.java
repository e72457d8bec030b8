/*
 * Turns a video id into downloadable formats on its VideoInfo, and a playlist id into its list of
 * videos. extract runs on the caller's thread: it loads the mobile watch page, cuts out the player
 * JSON with jsonAfter, and fills in details, captions and direct formats. If any stream was
 * ciphered, extract then blocks in waitDashResult on dashResults until onDashResult, called from
 * another thread, stores that video's result. setWebView decides whether that wait happens at all,
 * and release drops pending results. loadPlaylistInfo reads the desktop playlist page and walks
 * its JSON through collectVideos.
 */
package zendenia.tubemate.b.util;

import android.content.Context;
import android.webkit.WebView;

import com.valrolin.download.HttpDownloader;

import zendenia.tubemate.download.DownloadManager;
import zendenia.tubemate.model.Sites;
import zendenia.tubemate.model.VideoInfo;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extractor for site 1. It reads the watch page's player response into formats keyed by itag.
 * Streams the page only hands out in ciphered form are taken from the page's own result (script
 * job 10, passed on through DownloadManager.onDashResult as [video id, itag, url, itag, url, ...]),
 * and their labels get the '*' mark.
 */
public class YouTubeExtractor implements Extractor {

	/**
	 * The player version of the page whose ciphered streams were used last. DownloadService logs
	 * it with the outcome of a '*' stream and clears it after each task.
	 */
	public static String cacheKey;

	/**
	 * Applied only while a web view is set; without one, the wait ends at once with whatever
	 * result had already arrived.
	 */
	private static final long DASH_WAIT_MILLIS = 5000;

	private final Context context;
	private WebView webView;
	/**
	 * Results keyed by video id, shared between the thread that delivers them and the thread in
	 * extract; every access holds this map's monitor, which waiters also wait on.
	 */
	private final HashMap<String, String[]> dashResults = new HashMap<String, String[]>();

	public YouTubeExtractor(Context context) {
		this.context = context;
	}

	/**
	 * The web view whose pages hand on job 10. While one is registered, extract waits a little for
	 * the page's result when a video has ciphered streams.
	 */
	public void setWebView(WebView webView) {
		this.webView = webView;
	}

	public void onDashResult(String[] values) {
		// At least the id and one itag/url pair are needed. A later result for the same id
		// replaces an earlier one, and all waiters wake to check their own id.
		if (values == null || values.length < 3) return;
		synchronized (dashResults) {
			dashResults.put(values[0], values);
			dashResults.notifyAll();
		}
	}

	public static String playlistUrl(String id, boolean thumbnail) {
		// The desktop page carries the playlist's title and its items' thumbnails.
		return String.format("http%s://%s.youtube.com/playlist?list=%s", Sites.httpsEnabled ? "s" : "", thumbnail ? "www" : "m", id);
	}

	private static String watchUrl(String id) {
		return String.format("http%s://m.youtube.com/watch?v=%s", Sites.httpsEnabled ? "s" : "", id);
	}

	/**
	 * Every "//m." is replaced, so a mobile address becomes the desktop one, and other addresses
	 * pass through unchanged.
	 */
	public static String toDesktopUrl(String url) {
		return url.replace("//m.", "//www.");
	}

	/**
	 * An address with neither host prefix gets "m." after its first "//"; an address with no "//"
	 * comes back as it was.
	 */
	public static String toMobileUrl(String url) {
		if (url.contains("//www.")) return url.replace("//www.", "//m.");
		return url.contains("//m.") ? url : url.replaceFirst("//", "//m.");
	}

	@Override
	public int extract(int index, VideoInfo video, DownloadManager.DownloadListener listener, Exception[] e) {
		try {
			// Progress goes 10, 40, 70 and 100 as the page is loaded, parsed and its streams
			// gathered.
			listener.onStatus(index, video, 10);
			String page = HttpDownloader.createMobileClient().getText(watchUrl(video.id));
			listener.onStatus(index, video, 40);

			JSONObject response = new JSONObject(jsonAfter(page, "ytInitialPlayerResponse = "));
			JSONObject status = response.optJSONObject("playabilityStatus");
			// A missing status counts as playable; otherwise the error text is the reason, or the
			// status value when no reason is given.
			if (status != null && !"OK".equals(status.optString("status"))) {
				throw new IOException(status.optString("reason", status.optString("status")));
			}

			JSONObject details = response.optJSONObject("videoDetails");
			if (details != null) {
				// optString falls back only when title is absent, which keeps the earlier channel.
				video.channel = details.optString("title", video.channel);
				video.live = details.optBoolean("isLive");
				JSONArray thumbs = details.optJSONObject("thumbnail") != null ? details.getJSONObject("thumbnail").optJSONArray("thumbnails") : null;
				// The last entry of the list is taken.
				if (thumbs != null && thumbs.length() > 0) video.thumbnailUrl = thumbs.getJSONObject(thumbs.length() - 1).getString("url");
			}
			readCaptions(video, response);

			JSONObject streaming = response.optJSONObject("streamingData");
			// Details and captions are already written by this point and stay in place.
			if (streaming == null) throw new IOException("no streamingData");
			HashMap<Integer, JSONObject> ciphered = new HashMap<Integer, JSONObject>();
			for (String key : new String[] {"formats", "adaptiveFormats"}) {
				JSONArray list = streaming.optJSONArray(key);
				for (int i = 0; list != null && i < list.length(); i++) {
					JSONObject f = list.getJSONObject(i);
					int itag = f.getInt("itag");
					// Itags without a format row are skipped; an itag listed without a url in both
					// arrays keeps its later entry in ciphered.
					if (DownloadManager.findFormatRow(itag) == null) continue;
					// A missing contentLength gives 0; the false here and the true below tell
					// direct streams apart from those taken from the page.
					if (f.has("url")) video.addFormatWithBitrate(itag, f.getString("url"), label(f), false, f.optLong("contentLength"));
					else ciphered.put(itag, f);
				}
			}
			listener.onStatus(index, video, 70);

			if (!ciphered.isEmpty()) {
				// Null when no result came in time or the task was cancelled.
				String[] result = waitDashResult(video.id, listener);
				int added = 0;
				// Pairs start at index 1: [id, "137", u1, "140", u2] reads 137 and then 140, and a
				// trailing lone value is ignored. A non-numeric itag throws and fails the whole
				// extract.
				for (int i = 1; result != null && i + 1 < result.length; i += 2) {
					// Only itags that were ciphered and have a format row are added.
					JSONObject f = ciphered.get(Integer.valueOf(result[i]));
					if (f == null) continue;
					video.addFormatWithBitrate(f.getInt("itag"), result[i + 1], label(f), true, f.optLong("contentLength"));
					added++;
				}
				// Set only when a '*' stream was added; it is null when the page names no player
				// path.
				if (added > 0) cacheKey = playerVersion(page);
			}
			// Having no direct or page-given stream at all counts as a failure.
			if (video.getFormatCount() == 0) throw new IOException("no stream for " + video.id);
			listener.onStatus(index, video, 100);
		} catch (Exception ex) {
			e[0] = ex;
			return -1;
		}
		return 0;
	}

	/**
	 * Fills related with the playlist's videos and channel with its title, once per item. Items
	 * already listed are kept; a failure leaves the list as it was.
	 */
	public void loadPlaylistInfo(VideoInfo playlist) {
		// loaded is set only after success, so a failed call is tried again next time.
		if (playlist.loaded) return;
		try {
			// true picks the desktop host, whose page carries the title and thumbnails.
			String page = HttpDownloader.createMobileClient().getText(playlistUrl(playlist.id, true));
			JSONObject data = new JSONObject(jsonAfter(page, "ytInitialData = "));
			JSONObject meta = data.optJSONObject("metadata");
			if (meta != null && meta.optJSONObject("playlistMetadataRenderer") != null)
				playlist.channel = meta.getJSONObject("playlistMetadataRenderer").optString("title", playlist.channel);
			// A list left from an earlier call is kept and added to.
			if (playlist.related == null) playlist.initRelated();
			collectVideos(data, playlist);
			// The first entry may be one that was listed before this call.
			if (playlist.related.size() > 0) playlist.thumbnailUrl = playlist.related.get(0).getThumbnailUrl();
			playlist.loaded = true;
		} catch (Exception e) {
		}
	}

	/**
	 * Walks every array element and object value depth-first; a node holding a
	 * playlistVideoRenderer with a videoId is taken as one item and not searched any further.
	 */
	private void collectVideos(Object node, VideoInfo playlist) throws Exception {
		if (node instanceof JSONArray) {
			JSONArray array = (JSONArray) node;
			for (int i = 0; i < array.length(); i++) collectVideos(array.get(i), playlist);
		} else if (node instanceof JSONObject) {
			JSONObject obj = (JSONObject) node;
			JSONObject item = obj.optJSONObject("playlistVideoRenderer");
			if (item != null && item.has("videoId")) {
				// Items are made for site 1, the site this extractor serves.
				VideoInfo video = new VideoInfo(1, item.getString("videoId"));
				JSONObject title = item.optJSONObject("title");
				// The title is simpleText or, when that is absent, the first run's text.
				if (title != null) video.channel = title.has("simpleText") ? title.getString("simpleText") : title.getJSONArray("runs").getJSONObject(0).getString("text");
				// Duplicates are judged by VideoInfo.equals.
				if (!playlist.related.contains(video)) playlist.related.add(video);
				return;
			}
			JSONArray names = obj.names();
			for (int i = 0; names != null && i < names.length(); i++) collectVideos(obj.get(names.getString(i)), playlist);
		}
	}

	private String[] waitDashResult(String id, DownloadManager.DownloadListener listener) throws InterruptedException {
		// The deadline is fixed before locking; with no web view it is the current time, so a
		// result that arrived earlier is still taken.
		long end = System.currentTimeMillis() + (webView != null ? DASH_WAIT_MILLIS : 0);
		synchronized (dashResults) {
			// The condition is checked again after every wake, because notifyAll also wakes
			// waiters for other ids and wait can return early; cancellation is only noticed at
			// those wakes or at the deadline.
			while (!dashResults.containsKey(id) && !listener.isCancelled()) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) break;
				dashResults.wait(left);
			}
			// Removing the entry means each result is used by only one extract.
			return dashResults.remove(id);
		}
	}

	/**
	 * Video rows are labelled by their quality ("720p60"), audio rows by their bit rate ("128k").
	 */
	private static String label(JSONObject f) {
		if (f.has("qualityLabel")) return f.optString("qualityLabel");
		// Whole kilobits, rounded down: 129500 gives "129k", and with neither rate present the
		// label is "0k".
		return (f.optInt("averageBitrate", f.optInt("bitrate")) / 1000) + "k";
	}

	/**
	 * The subtitle field takes the caption tracks as "language|name|url" lines, "|asr" added for
	 * speech-recognised ones: the list form SubtitleDownloader reads.
	 */
	private static void readCaptions(VideoInfo video, JSONObject response) throws Exception {
		JSONObject captions = response.optJSONObject("captions");
		JSONObject renderer = captions == null ? null : captions.optJSONObject("playerCaptionsTracklistRenderer");
		JSONArray tracks = renderer == null ? null : renderer.optJSONArray("captionTracks");
		// With no tracks, the subtitle field is left as it was.
		if (tracks == null || tracks.length() == 0) return;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject t = tracks.getJSONObject(i);
			JSONObject name = t.optJSONObject("name");
			// A track reads, for example, "en|English|" followed by its base URL; the name falls
			// back to the language code when absent.
			sb.append(t.getString("languageCode")).append('|')
				.append(name != null ? name.optString("simpleText", t.getString("languageCode")) : t.getString("languageCode"))
				.append('|').append(t.getString("baseUrl"));
			if ("asr".equals(t.optString("kind"))) sb.append("|asr");
			sb.append('\n');
		}
		video.subtitle = sb.toString();
	}

	private static String playerVersion(String page) {
		// Takes the text between "/s/player/" and the next '/', and gives null when either is
		// missing.
		int p = page.indexOf("/s/player/");
		if (p == -1) return null;
		p += "/s/player/".length();
		int q = page.indexOf('/', p);
		return q == -1 ? null : page.substring(p, q);
	}

	/**
	 * The JSON object that follows the marker in the page, found by matching its braces outside
	 * strings.
	 */
	static String jsonAfter(String page, String marker) throws IOException {
		int p = page.indexOf(marker);
		// Finds the first '{' after the marker, even when other text comes between them.
		if (p != -1) p = page.indexOf('{', p);
		if (p == -1) throw new IOException(marker + " not found");
		int depth = 0;
		boolean inString = false;
		for (int i = p; i < page.length(); i++) {
			char c = page.charAt(i);
			if (inString) {
				// Skipping the escaped character stops \" from closing the string.
				if (c == '\\') i++;
				else if (c == '"') inString = false;
			} else if (c == '"') {
				inString = true;
			} else if (c == '{') {
				depth++;
			} else if (c == '}' && --depth == 0) {
				return page.substring(p, i + 1);
			}
		}
		// Reached when the braces never balance before the page ends.
		throw new IOException(marker + " is cut off");
	}

	@Override
	public void release() {
		// Later extracts then no longer wait, pending results are dropped, and waiters are woken.
		webView = null;
		synchronized (dashResults) {
			dashResults.clear();
			dashResults.notifyAll();
		}
	}
}
