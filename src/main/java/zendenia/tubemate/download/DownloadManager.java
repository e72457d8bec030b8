/*
 * Turns a video page URL or id into a VideoInfo whose formats are filled by one of several
 * per-site extractors, chosen by using the item's type as an index into a fixed array. fetchItem
 * runs the extractor and reports through a DownloadListener. Successful results go into a cache
 * that is shared under the manager's lock, and entries drop out ten minutes after their fetch.
 * startAsync runs the same work on a new thread, and an item with related entries is expanded as a
 * playlist, one fetch per entry. release() marks the manager destroyed and nulls appContext and
 * the cache, and running loops check for that between steps.
 */
package zendenia.tubemate.download;

import android.content.Context;
import android.webkit.WebView;

import com.valrolin.util.WebUtils;

import zendenia.tubemate.AppConfig;
import zendenia.tubemate.b.util.ApolloStoreExtractor;
import zendenia.tubemate.b.util.DailymotionExtractor;
import zendenia.tubemate.b.util.DirectStreamExtractor;
import zendenia.tubemate.b.util.Extractor;
import zendenia.tubemate.b.util.HlsExtractor;
import zendenia.tubemate.b.util.KakaoTvExtractor;
import zendenia.tubemate.b.util.LetvExtractor;
import zendenia.tubemate.b.util.NullExtractor;
import zendenia.tubemate.b.util.VimeoExtractor;
import zendenia.tubemate.b.util.YouTubeExtractor;
import zendenia.tubemate.b.util.YoukuExtractor;
import zendenia.tubemate.model.DownloadItem;
import zendenia.tubemate.model.Sites;
import zendenia.tubemate.model.VideoInfo;
import zendenia.tubemate.v4.R;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadManager {
	public Context appContext;
	private YouTubeExtractor scraper;
	private final Extractor[] extractors;
	private ArrayList<VideoInfo> cache;
	private boolean destroyed;
	
	/**
	 * Callbacks run on whatever thread called fetchItem; with startAsync that is a fresh
	 * background thread.
	 */
	public interface DownloadListener {
		WebView getWebView();
		boolean shouldOverride(String url);
		boolean isCancelled();
		void onStatus(int status, VideoInfo item, int progress);
		void onResult(int status, VideoInfo item, int done, Exception e);
		void onLog(String message);
		void onMessage(int status, String prompt, String msg);
	}
	
	/**
	 * Only the YouTube extractor receives the WebView.
	 */
	public void attachWebView(WebView webView) {
		scraper.setWebView(webView);
		
	}
	
	public synchronized void release() {
		// The destroyed flag makes a second call a no-op. Clearing appContext also stops a running
		// parsePlaylist loop and any DownloadTask not yet started. The lock keeps the cache from
		// being cleared while a fetch uses it.
		if (destroyed == false) {
			destroyed = true;
			appContext = null;
			for (Extractor extractor : extractors) {
				if (extractor != null)
					extractor.release();
			}
			clearAll();
			cache = null;
		}
	}
	
	public DownloadManager(Context context, boolean httpsEnabled) {
		appContext = context.getApplicationContext();
		// The index is the site type that fetchItem uses to pick an extractor; slots 7 and 8 are
		// left null.
		extractors = new Extractor[13];
		scraper = new YouTubeExtractor(context);
		extractors[0] = new DirectStreamExtractor(context);
		extractors[1] = scraper;
		extractors[2] = new DailymotionExtractor(context);
		extractors[3] = new YoukuExtractor();
		extractors[4] = new VimeoExtractor();
		extractors[5] = new NullExtractor();
		extractors[12] = new NullExtractor();
		extractors[6] = new HlsExtractor();
		extractors[9] = new KakaoTvExtractor();
		extractors[10] = new LetvExtractor(context);
		extractors[11] = new ApolloStoreExtractor();
		cache = new ArrayList<VideoInfo>();
		// This is a static field on Sites, so the setting reaches every user of Sites, not just
		// this manager.
		Sites.httpsEnabled = httpsEnabled;
		destroyed = false;
	}
	
	public void onDashResult(String[] values) {
		scraper.onDashResult(values);
	}
	
	/**
	 * Removal uses VideoInfo.equals, and unlike expiry it leaves the item's formats intact.
	 */
	public synchronized void removeItem(VideoInfo item) {
		cache.remove(item);
	}
	
	/**
	 * Each row reads {itag, format, quality, info, audio, video}; format, quality and info are
	 * string resource ids with 0 for none. audio names the itag of the audio row paired with a
	 * stream (137 pairs with 141), and video names a related itag (137 points to 37). A few rows
	 * carry a seventh value that no shown code reads.
	 */
	public static int[][] itagTable = {
			//   2160p30 H264
			{  38, R.string.ext_mp4, R.string.postfix_4k,			0,					0, 0}, 
			{ 266, R.string.ext_mp4, R.string.postfix_4k,			0,					141, 38},
			{ 138, R.string.ext_mp4, R.string.postfix_4k,			0,					141, 38},
			//   1440p30 H264, 1080p60 H264
			{ 264, R.string.ext_mp4, R.string.postfix_2k, 			0,					141, 0},
			{ 299, R.string.ext_mp4, R.string.postfix_full_hd_60fps,R.string.fps60,		141, 0},
			//   1080p (24~30fps) H264, 720p60 H264
			{  37, R.string.ext_mp4, R.string.postfix_full_hd,		0,					0, 0},
			{ 137, R.string.ext_mp4, R.string.postfix_full_hd,		0,					141, 37},
			{ 298, R.string.ext_mp4, R.string.postfix_hd_60fps,		R.string.fps60,		141, 0},
			//   720p (24~30fps) H264
			{  22, R.string.ext_mp4, R.string.postfix_hd,			0,					0, 0},
			{ 136, R.string.ext_mp4, R.string.postfix_hd,			0,					141, 22},
			//   480p, 360p, 240p H264
			{ 135, R.string.ext_mp4, R.string.postfix_high,			0,					140, 0},
			{  18, R.string.ext_mp4, 0,								0,					0, 0},
			{ 134, R.string.ext_mp4, 0,								0,					140, 18},
			//   144p H264
			{  36, R.string.ext_mp4, R.string.postfix_low,			0,					0, 0},
			{ 133, R.string.ext_mp4, R.string.postfix_low,			0,					140, 36},
			{ 160, R.string.ext_mp4, R.string.postfix_144,			0,					140, 0},
			{  17, R.string.ext_3gp, R.string.postfix_144,			0,					0, 0},
			//   Audio AAC
			{ 141, R.string.ext_m4a, R.string.postfix_256k,			R.string.postfix_256k,	-3, 0},
			{ 140, R.string.ext_m4a, 0,								R.string.postfix_128k,	-3, 0},
			{ 139, R.string.ext_m4a, 0,								R.string.postfix_48k,	-3, 0},
			//   Audio OGG
			{ 171, R.string.ext_ogg, R.string.postfix_128k,			R.string.postfix_128k,	0, 0},
			//   Audio ID3-MP3
			{ 100141, R.string.ext_mp3, R.string.postfix_256k,		R.string.postfix_256k,	-5, 0},
			{ 100140, R.string.ext_mp3, 0,							R.string.postfix_128k,	-5, 0},
			{ 100139, R.string.ext_mp3, 0,							R.string.postfix_48k,	-5, 0},
			{ 100018, R.string.ext_mp3, 0,							0,						0, 0},
			// 	 1080p (24~30fps) H264 3D
			{  85, R.string.ext_mp4, R.string.postfix_full_hd,		R.string.w_3d,		0, 0},
			//   720p (24~30fps) H264 3D
			{  84, R.string.ext_mp4, R.string.postfix_hd,			R.string.w_3d,		0, 0},
			//   480p, 360p, 240p H264 3D
			{  83, R.string.ext_mp4, R.string.postfix_high,			R.string.w_3d,		0, 0},
			{  82, R.string.ext_mp4, 0,								R.string.w_3d,		0, 0, 0},
			// 	 2160p30, 2160p60 VP9
			{ 315, R.string.ext_webm, R.string.postfix_4k_60fps,	R.string.fps60, 	171, 0},
			{ 313, R.string.ext_webm, R.string.postfix_4k,			0,					171, 0},
			//   1440p30, 1440p60 VP9
			{ 308, R.string.ext_webm, R.string.postfix_2k_60fps,	R.string.fps60, 	171, 0},
			{ 271, R.string.ext_webm, R.string.postfix_2k,			0,					171, 0},
			//   1080p VP9
			{ 303, R.string.ext_webm, R.string.postfix_full_hd_60fps,R.string.fps60, 	171, 0},
			//   1080p, 720p WebM
			{  46, R.string.ext_webm, R.string.postfix_full_hd,		0,					0, 0, 0},
			{ 248, R.string.ext_webm, R.string.postfix_full_hd,		0,					171, 46},
			{ 302, R.string.ext_webm, R.string.postfix_hd_60fps,	R.string.fps60,		171, 0},
			{  45, R.string.ext_webm, R.string.postfix_hd,			0,					0, 0},
			{ 247, R.string.ext_webm, R.string.postfix_hd,			0,					171, 45},
			//   480p, 360p WebM
			{  44, R.string.ext_webm, R.string.postfix_high,			0,					0, 0},
			{ 244, R.string.ext_webm, R.string.postfix_high,			0,					171, 44},
			{  43, R.string.ext_webm, 0,								0,					0, 0},
			{ 243, R.string.ext_webm, 0,								0,					171, 43},
			//   WebM 3D
			{ 102, R.string.ext_webm, R.string.postfix_hd, 			R.string.w_3d,		0, 0},
			{ 101, R.string.ext_webm, 0,								R.string.w_3d,		0, 0},
			{ 100, R.string.ext_webm, 0,								R.string.w_3d,		0, 101},
			//   FLV
			{  35, R.string.ext_flv, R.string.postfix_high,			0,					0, 0},
			{  34, R.string.ext_flv, 0,								0,					0, 0},
			{   5, R.string.ext_flv, R.string.postfix_low,			0,					0, 0},
			{11080, R.string.ext_mp4, R.string.postfix_full_hd,		0,					0, 0},
			{10720, R.string.ext_mp4, R.string.postfix_hd,			0,					0, 0},
			{10480, R.string.ext_mp4, R.string.postfix_high,		0,					0, 0},
			{10380, R.string.ext_mp4, 0,							0,					0, 0},
			{10240, R.string.ext_mp4, R.string.postfix_low,			0,					0, 0},
			{ 3002, R.string.ext_flv, R.string.postfix_full_hd,		0,					-9, 0},
			{ 3001, R.string.ext_flv, R.string.postfix_hd,			0,					-9, 0},
			{ 3003, R.string.ext_mp4, R.string.postfix_high,		0,					0, 0},
			{ 3004, R.string.ext_flv, 0,							0,					-9, 0},
			{ 3005, R.string.ext_3gp, R.string.postfix_low,			0,					0, 0},
			{50119, R.string.ext_mp4, R.string.postfix_full_hd,		0,					0, 0},
			{50113, R.string.ext_mp4, R.string.postfix_hd,			0,					0, 0},
			{50165, R.string.ext_mp4, R.string.postfix_high,		0,					0, 0},
			{50112, R.string.ext_mp4, 0,							0,					0, 0},
			{50116, R.string.ext_mp4, R.string.postfix_low,			0,					0, 0},
			{60003, R.string.ext_mp4, R.string.postfix_full_hd,		0,					0, 0},
			{60002, R.string.ext_mp4, R.string.postfix_hd,			0,					0, 0},
			{60001, R.string.ext_mp4, R.string.postfix_high,		0,					0, 0},
			{60000, R.string.ext_mp4, 0,							0,					0, 0},
			{90000, R.string.ext_mp4, 0,							0,					0, 0},
	};

	/**
	 * Default audio itag; 140 is the m4a row in itagTable.
	 */
	public static int audioItag = 140;
	
	/**
		@param itag	itag code
		@return		the table row {itag, format, quality, info, audio, video} for the itag, or null if there is none
	*/
	public static int[] findFormatRow(int itag) {
		// Linear scan from the top, so the first row with a matching itag wins. The returned array
		// is the table's own row, so writing into it changes the table for every caller.
		int[] row = null;
		for(int i = 0; i < itagTable.length; i++) {
            if (itagTable[i][0] == itag) {
                row = itagTable[i];
                break;
            }
        }
		return row;
	}

	/**
		@param itag
		@return		the audio column of the itag's table row
	*/
	public static int getDashAudioItag(int itag) {
		int[] row = findFormatRow(itag);
		// An itag not in the table leaves row null and throws a NullPointerException here.
		// Example: 137 gives 141, and 141 gives -3.
		return row[4];
	}
	
	
	/**
	 * Three cases: a YouTube item with related entries becomes its playlist URL; a generic-site
	 * item uses subtitle as the URL when set, otherwise its id URL-encoded; any other site gets
	 * its raw id formatted in.
	 */
	public static String buildDownloadUrl(VideoInfo item) {
		String url = null;
		if (item.type == 1 && item.related != null) {
			url = YouTubeExtractor.playlistUrl(item.id, false);
		}
		else if (Sites.isGenericSite(item.type)) {
			if (item.subtitle != null)
				url = item.subtitle;
			else {
				try {
					// If AppConfig.charset is not a supported encoding, the exception is swallowed
					// and null is returned.
					url = Sites.formatUrl(item.type, 3, URLEncoder.encode(item.id, AppConfig.charset));
				} 
				catch(UnsupportedEncodingException e) {}
				
			}
		}
		else {
			url = Sites.formatUrl(item.type, 3, item.id);
		}
		return url;
	}
	
	
	public static String buildStreamUrl(DownloadItem item) {
		String url = item.url;
		
		// For type 3, a trailing four-character suffix that starts with '_' is dropped. Example:
		// "abc_hd2" has '_' at index 3 (length 7 minus 4), so "abc" is formatted. A URL shorter
		// than four characters throws here.
		if (item.type == 3) {
			if (item.url.charAt(item.url.length() - 4) == '_') 
				url = item.url.substring(0, item.url.length() - 4);
		} 
		
		return Sites.formatUrl(item.type, 3, url);
	}
	
	@Deprecated
	public VideoInfo parseUrl(String url) {
		VideoInfo item = null;
		try {
			if (url == null)
				return null;
			
			int pos = url.indexOf("http");
			
			if (pos == 0) {
				item = parseItem(url);
			}
			else if (pos > 0) {
				int end = url.indexOf(';', pos);
				item = parseItem((end != -1) ? url.substring(pos, end) : url.substring(pos));
			}
		}
		catch(Exception e) {}
		
		return item;
	}
	
	@Deprecated
	public VideoInfo parseItem(String url) {
		VideoInfo item = new VideoInfo();
		// Only the type is guaranteed to be set; a type without a case below, or a URL that
		// matches no pattern, leaves id null.
		item.type = Sites.detectSite(url, false);
		
		switch(item.type) {
		case 0 :
			if (WebUtils.isVideoUrl(url)) {
				item.id = url;
			}
			break;
			
		case 1 :	// YouTube
			// A playlist or course URL takes its id from the "list" parameter and gets a related
			// list, which later sends it down the playlist path in DownloadTask.
			if (url.contains("/playlist?") || url.contains("/course?")) {
				item.id = WebUtils.getQueryParam(url, "list");
				item.initRelated();
				item.thumbnailUrl = String.format(YouTubeExtractor.playlistUrl(item.id, true));
				break;
			}
			item.id = WebUtils.getQueryParam(url, "v");
			if (item.id != null)
				break;
			
			int p1 = url.indexOf("/v/");
			if (p1 != -1) {
				p1 += 3;
				int p2 = url.indexOf('?', p1);
				if (p2 == -1) 
					p2 = url.length();
				
				item.id = url.substring(p1, p2);
			}
			else if (url.contains("youtu.be")) {
				p1 = url.indexOf("be/") + 3;
				int p2 = url.indexOf('?', p1);
				if (p2 == -1) p2 = url.length();
				item.id = url.substring(p1, p2);
			}
			else if (url.startsWith("vnd.youtube:")) {
				p1 = url.indexOf(':');
				int p2 = url.indexOf('?', p1);
				if (p2 == -1) p2 = url.length();
				item.id = url.substring(p1 + 1, p2);
			}
			
			break;
			
		case 3 :	// Youku
			// indexOf returns -1 when "/id_" is absent, so p1 becomes 3, which marks the no-match
			// case. Example: ".../id_XYZ.html" gives "XYZ".
			p1 = url.indexOf("/id_") + 4;
			if (p1 != 3) {
				int p2 = url.indexOf(".html", p1);
				if (p2 == -1) p2 = url.length();
				item.id = url.substring(p1, p2);
			}
			break;
			
		case 2 :	// Dailymotion
			// lastIndexOf gives -1 plus 6, that is 5, when there is no match. The id ends at '#',
			// otherwise at the next '/', otherwise at the end. Example: ".../video/x7abc/foo"
			// gives "x7abc".
			p1 = url.lastIndexOf("video/") + 6;
			if (p1 != 5) {
				int p2 = url.indexOf('#', p1);
				if (p2 == -1) p2 = url.indexOf('/', p1);
				if (p2 == -1) p2 = url.length();
				item.id = url.substring(p1, p2);
			}
			break;
			
		case 4 :	// Vimeo
			try {
				item.id = new URL(url).getPath().substring(1);
			} 
			catch (Exception e) {
				break;
			}
			break;
			
		case 12 :
			try {
				// The lookbehind captures the segment after "/p/", up to the next '/'.
				Pattern p = Pattern.compile("(?<=/p/)[^/]*");	// for vk
				Matcher m = p.matcher(url);
				if (m.find())
					item.id = m.group(0);
			}
			catch(Exception e) {
			}
			
			// A direct video URL replaces any id taken from "/p/".
			if (WebUtils.isVideoUrl(url)) {
				item.id = url;
			}
			break;
		}
		
		return item;
	}
	
	private synchronized void removeExpired() {
		long currentTime = System.currentTimeMillis();
		// Expired items are gathered first and removed afterwards, because removing inside the
		// for-each would break its iterator.
		ArrayList<VideoInfo> removeList = new ArrayList<VideoInfo>();
		
		for(VideoInfo item : cache) {
			// cached items expire after ten minutes
			if (item.fetchTime + 600000L < currentTime)
				removeList.add(item);
		}
		for(VideoInfo item : removeList) {
			cache.remove(item);
			// Expired items lose their formats as well, so a caller still holding one sees it
			// empty.
			item.clearFormats();
		}
		removeList.clear();
	}
	
	/**
	 * Emptying each item's formats also affects any caller still holding one of these items.
	 */
	public synchronized void clearAll() {
		for(VideoInfo item : cache)
			item.clearFormats();
		cache.clear();
	}
	
	
	public void startAsync(int status, VideoInfo item, DownloadListener listener) {
		new Thread(new DownloadTask(status, item, listener)).start();
	}
	
	/**
		@return		0 if success, 1 if got error, 2 if extraction threw (not reported), 3 if released
	*/
	public int fetchItem(int status, VideoInfo[] item, DownloadListener listener, boolean doReport) {
		// item is a one-slot in/out array; on a cache hit item[0] is replaced by the cached
		// instance.
		VideoInfo head = item[0], cached = null;
		// The cache is read under the lock that release() and removeExpired() take.
		synchronized (this) {
			if (destroyed)
				return 3;
			removeExpired();
				
			// The lookup uses VideoInfo.equals. A hit also needs the incoming item to already have
			// formats, and type 2 items are never served from the cache.
			if (cache.contains(head) && head.formats.size() > 0 && head.type != 2)
				cached = cache.get(cache.indexOf(head));
		}
		if (cached != null) {
			item[0] = cached;
			if (doReport == true) {
				// onStatus is given the incoming item, while onResult is given the cached one.
				listener.onStatus(status, head, 100);
				listener.onResult(status, item[0], 0, null);
			}
		} else {
			Exception[] caughtException = new Exception[1];
			// A type-0 id that is not a URL and is 5 to 19 characters long is treated as a YouTube
			// id. Example: "abcdefghijk" (11 characters) becomes type 1.
			if (head.type == 0 && head.id != null && !head.id.startsWith("http") && head.id.length() > 4 && head.id.length() < 20)
				head.type = 1;

			try {
				// head.type must index a non-null slot. Any exception here, including from the
				// listener, returns 2 without reporting.
				int retval = extractors[head.type].extract(status, head, listener, caughtException);
				if (doReport == true)
					listener.onResult(status, head, retval, caughtException[0]);
				// fetchTime is set even when the fetch fails, but only a retval of 0 puts the item
				// in the cache.
				head.fetchTime = System.currentTimeMillis();
				synchronized (this) {
					// The cache can be null here because release() may have run during extraction.
					if (retval == 0 && cache != null && head.type != 2)
						cache.add(head);
				}
				return retval;
			} 
			catch(Exception e) {
				return 2;
			}
		}
		
		return 0;
	}
	
	private void parsePlaylist(int status, VideoInfo video, DownloadListener listener) {
		// Without a listener, nothing is fetched or reported.
		if(listener != null) { 
			int counter = 0;
			VideoInfo[] newItem = new VideoInfo[1];
			listener.onLog(appContext.getString(R.string.parsing_playlist));
			// thumbnailUrl holds the playlist URL that parseItem sets for playlists.
			if (video.thumbnailUrl != null)
				scraper.loadPlaylistInfo(video);
			
			if (appContext != null) {
				if (video.related.size() != 0) {
					ArrayList<VideoInfo> list = new ArrayList<VideoInfo>();
					int count = video.related.size();
					for(counter = 0; counter < count; counter++) {
						newItem[0] = video.related.get(counter);
						listener.onLog(String.format("%s (%d/%d)\n: %s", appContext.getString(R.string.parsing_video), counter + 1, count, newItem[0].channel));
						
						// doReport is false, so entries produce no onResult of their own; only the
						// single result for the playlist below reaches the listener.
						int retval = fetchItem(status, newItem, listener, false);
						
						// Only successful entries are kept. The first success lends its formats to
						// a playlist that has none, and a return of 3 (manager released) ends the
						// loop without any result.
						if (retval == 0) {
							list.add(newItem[0]);
							if (video.getFormatCount() == 0)
								video.formats = newItem[0].formats;
						}
						else if (retval == 3)
							return;

						// Checked after each entry so that release() stops a long playlist partway
						// through.
						if (appContext == null) {
							return;
						}
					}
					
					// Failed entries are dropped from the playlist.
					video.related = list;
					
					// Example: channel "Mix" with 3 good entries becomes "Mix (3 videos)".
					video.channel = String.format("%s (%d videos)", video.channel, list.size());
					// Reports 0 if at least one entry succeeded, otherwise 1.
					listener.onResult(status, video, video.related.size() != 0 ? 0 : 1, null);
				}
				else {
					listener.onResult(status, video, 1, null);
				}
			}
		}
	}
	
	/**
	 * The status value is carried unchanged into fetchItem and listener callbacks.
	 */
	private class DownloadTask implements Runnable {
		private int status;
		private VideoInfo item;
		private DownloadListener listener;
		
		public DownloadTask(int status, VideoInfo item, DownloadListener listener) {
			this.status = status;
			this.item = item;
			this.listener = listener;
		}
		
		@Override
		public void run() {
				// Returns silently without any callback when there is no listener or item, or
				// after release().
				if (listener == null || appContext == null || item == null)
					return;
					
		        // A non-null related list, as set by parseItem for playlist URLs, selects the
		        // playlist path.
		        if (item.related != null)
					parsePlaylist(status, item, listener);
				else {
					VideoInfo[] itemRef = new VideoInfo[1];
					itemRef[0] = this.item;
					int retval = fetchItem(status, itemRef, listener, true);
			
					// fetchItem returns 2 without calling onResult when extraction throws, so the
					// listener is told here, as of a failure (1).
					if (retval == 2)
						listener.onResult(status, this.item, 1, null);
				}
		}
    }
	
}
