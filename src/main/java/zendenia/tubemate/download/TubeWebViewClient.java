/*
 * Drives per-site video detection for the in-app browser. Page start and finish pick a site number
 * with Sites.detectSite and forward events to the WebViewListener stored at that index, and each
 * loaded resource goes to the current listener's onPageUpdated; listeners report found media
 * through BrowserCallback.onItemReady or clear it with onBack. Match rules come from preferences
 * as comma-separated strings and are parsed once, on the first construction, into static arrays
 * shared by all instances. Navigation to non-http schemes becomes callback actions or site URLs,
 * and TLS errors cancel the load. After each page finishes, a title script is injected so later
 * video scans can call tgetT.
 */
package zendenia.tubemate.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valrolin.util.PrefsHelper;
import com.valrolin.util.StringUtils;
import com.valrolin.util.WebUtils;

import zendenia.tubemate.BrowserCallback;
import zendenia.tubemate.b.util.YouTubeExtractor;
import zendenia.tubemate.model.Sites;
import zendenia.tubemate.model.VideoInfo;

import java.net.MalformedURLException;
import java.net.URL;

public class TubeWebViewClient extends WebViewClient {
    /**
     * Preference key built in the constructor from staticExtensions[2]: String.format("l%s",
     * ".ttf") yields "l.ttf". parseVideoRules lowers the int stored under it each time rules are
     * parsed.
     */
    public static String formatKey = null;
    /**
     * Suffixes that isNotStaticFile treats as static assets; the order matters, since index 2
     * feeds formatKey.
     */
    public static final String[] staticExtensions = {".jpg", ".png", ".ttf", ".css", ".gif", ".js", ".ico", ".jpeg"};
    private BrowserCallback callback;
    Activity activity;
    private Handler handler = new Handler();
    /**
     * Indexed by the site number that Sites.detectSite returns, so the listener for a page is
     * handlers[site].
     */
    private WebViewListener[] handlers;
    /**
     * Site number of the current page, set at page start and page finish. It starts at 1, so
     * resources loaded before any page start go to TubeHandler. The value 12 makes onLoadResource
     * forward every resource, images included, to ScriptRetryHandler.
     */
    int handlerIndex = 1;
    private boolean isKitKat;
    /**
     * Last page URL reported to handleUrl with true; comparing against it keeps the same page from
     * being reported twice.
     */
    private String lastUrl;
    /**
     * Counts Instagram signup loads within a 10-second window on older API levels.
     */
    private int redirectCount;
    private static String[] ignoreRules;
    /**
     * One entry per site number; each is a list of substrings whose presence in a resource URL
     * triggers a video scan for that site. Sites without rules stay null.
     */
    private static String[][] videoReqRules;
    private static String[] newPageRules;
    public static String[] adRules;
    /**
     * Pairs of {host substring, path substring}; a null side matches any host or path.
     */
    private static String[][] videoRules = null;

    /**
     * Each rule reads "site:sub1:sub2". For "8:playlog/startPlay:", the site is 8 and splitting
     * "playlog/startPlay:" on ':' gives ["playlog/startPlay"], since split drops trailing empty
     * strings. Entries without ':' or with a non-numeric or negative site throw and are skipped,
     * and site numbers past the last index are ignored.
     */
    private static void loadRules(PrefsHelper currentInstance) {
        videoReqRules = new String[Sites.getSiteCount()][];
        String[] split = currentInstance.getString("parser.video_req_rule", "8:playlog/startPlay:,10:letv.com/pl/?ac=play").split(",");
        for (int i = 0; i < split.length; i++) {
            try {
                // 58 is the char code of ':'.
                int indexOf = split[i].indexOf(58);
                int parseInt = Integer.parseInt(split[i].substring(0, indexOf));
                if (parseInt <= Sites.getSiteCount() - 1) {
                    videoReqRules[parseInt] = split[i].substring(indexOf + 1).split(":");
                }
            } catch (Exception unused) {
            }
        }
        // Pages whose URL contains any of these substrings are skipped by
        // GenericUrlHandler.onPageFinished.
        ignoreRules = currentInstance.getString("parser.ignore_rule", "m.pandora.tv").split(",");

        TubeWebViewClient.parseVideoRules(currentInstance.getString("parser.video_rule", "video.m.rmcnmv.naver.com:,videofarm.daum:MobileVideo.action,mgoon:/play/video,:play.gom").split(","), currentInstance);
    }



    /**
     * Depends on adRules having been filled by the first constructor's rule parsing.
     */
    public static boolean isAdUrl(String str) {
        return StringUtils.containsAny(adRules, str);
    }

    /**
     * Each entry reads "host:path". "mgoon:/play/video" gives {"mgoon", "/play/video"},
     * ":play.gom" gives {null, "play.gom"} because ':' at 0 leaves no host, and
     * "video.m.rmcnmv.naver.com:" gives {host, null}. An entry without ':' becomes {null, whole
     * entry}, and an empty entry becomes {null, null}, which matches every URL.
     */
    private static void parseVideoRules(String[] strArr, PrefsHelper prefsHelper) {
        videoRules = new String[strArr.length][2];
        for (int i = 0; i < strArr.length; i++) {
            int indexOf = strArr[i].indexOf(58);
            String[] strArr2 = videoRules[i];
            String str = null;
            strArr2[0] = indexOf > 0 ? strArr[i].substring(0, indexOf) : null;
            String[] strArr3 = videoRules[i];
            if (indexOf + 1 < strArr[i].length()) {
                str = strArr[i].substring(indexOf + 1);
            }
            strArr3[1] = str;
        }
        // Each parse lowers the int under formatKey by one, starting from 5 when the key is
        // absent, and commits the change at once.
        prefsHelper.putInt(formatKey, prefsHelper.getInt(formatKey, 5) - 1).commit();
        // Ad and new-page rules are loaded here too, so they exist only after this method has run.
        adRules = prefsHelper.getString("parser.ignore_ad_rule", "letv-gug,naver.com/ad,daum_player_ad,smr.smartmediarep,fbcdn").split(",");
        newPageRules = prefsHelper.getString("parser.new_page_rule", "letv.com/api/pageInfo").split(",");
    }

    public TubeWebViewClient(Activity activity, BrowserCallback browserCallback) {
        this.callback = browserCallback;
        this.activity = activity;
        PrefsHelper currentInstance = PrefsHelper.currentInstance();
        // Listeners are created per instance, while the rule arrays are static and shared.
        initHandlers();
        this.isKitKat = Build.VERSION.SDK_INT >= 19;
        // formatKey must be set before loadRules runs, because parseVideoRules reads and writes
        // the preference under that key.
        formatKey = String.format("l%s", new Object[]{staticExtensions[2]});
        // Only the first instance parses the rules; later instances reuse the static arrays even
        // if the preferences have changed since.
        if (videoReqRules == null) {
            loadRules(currentInstance);
        }
    }

    public void release() {
        // Invoked from TubeWebView.destroy; any WebView event arriving afterwards that reaches the
        // callback dereferences null.
        this.callback = null;
        this.activity = null;
    }

    private void initHandlers() {
        this.handlers = new WebViewListener[13];
        this.handlers[0] = new GenericUrlHandler();
        this.handlers[1] = new TubeHandler();
        this.handlers[2] = new VideoPathHandler();
        this.handlers[3] = new YoukuHandler();
        this.handlers[4] = new VimeoHandler();
        this.handlers[5] = new FacebookHandler();
        this.handlers[6] = new WatchPathHandler();
        this.handlers[9] = new ImpressHandler();
        this.handlers[10] = new PlayJsonHandler();
        this.handlers[11] = new WatchUrlHandler();
        this.handlers[12] = new ScriptRetryHandler();
    }

    @Override
    @SuppressLint("NewApi")
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        // Every TLS error cancels the load, with no prompt and no proceed path.
        sslErrorHandler.cancel();
    }

    // true when the URL does not end with one of the static file extensions
    private boolean isNotStaticFile(String str) {
        for (String endsWith : staticExtensions) {
            if (str.endsWith(endsWith)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        // The failing URL and the description go to the callback's dialog.
        this.callback.showDialog(failingUrl, description);
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView webView, String str) {
        if (str.startsWith("http")) {
            // On API 19 and below, the first signup hit starts a 10-second timer that resets the
            // counter and loads normally (count 1). A second hit within that window (count 2)
            // loads the Instagram home page instead.
            if (Build.VERSION.SDK_INT <= 19 && str.startsWith("https://www.instagram.com/accounts/signup")) {
                if (this.redirectCount == 0) {
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            TubeWebViewClient.this.redirectCount = 0;
                        }
                    }, 10000);
                }
                this.redirectCount++;
                if (this.redirectCount > 1) {
                    webView.loadUrl("https://www.instagram.com");
                    return true;
                }
            }
            webView.loadUrl(str);
        } else if (str.startsWith("tubemate:")) {
            this.callback.onNavigate(str.substring(9));
        } else if (str.startsWith("vnd.youtube:")) {
            String videoId = str.substring(12);
            if (videoId.length() > 8) {
                webView.loadUrl(Sites.formatUrl(1, 3, videoId));
            } else {
                webView.loadUrl(Sites.getUrlTemplate(1, 1));
            }
        } else if (str.startsWith("rtsp")) {
            // An rtsp link is replaced by the YouTube page for the current page's "v" parameter;
            // nothing is loaded when the page URL has no "v=".
            String url = webView.getUrl();
            if (url != null && url.contains("v=")) {
                String queryParam = WebUtils.getQueryParam(url, "v");
                if (queryParam == null || queryParam.length() <= 8) {
                    webView.loadUrl(Sites.getUrlTemplate(1, 1));
                } else {
                    webView.loadUrl(Sites.formatUrl(1, 3, queryParam));
                }
            }
        } else {
            this.callback.showMessage(str);
        }
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        // Newer WebView versions call this overload; it delegates to the string version so both
        // paths act alike.
        return shouldOverrideUrlLoading(webView, webResourceRequest.getUrl().toString());
    }

    @Override
    public void onLoadResource(WebView webView, String str) {
        // ScriptRetryHandler receives every resource, because it reacts to png and jpg loads,
        // which the static-file filter below would drop.
        if (this.handlerIndex == 12) {
            this.handlers[this.handlerIndex].onPageUpdated(webView, str);
        } else if (isNotStaticFile(str)) {
            String url = webView.getUrl();
            // While the page URL is unchanged, the resource is a normal update. A changed URL, as
            // in in-page navigation without a page load, is treated as a newly finished page: it
            // is reported to handleUrl and passed to the listener's onPageFinished.
            if (url == null || url.equals(this.lastUrl)) {
                this.handlers[this.handlerIndex].onPageUpdated(webView, str);
            } else {
                this.lastUrl = url;
                this.callback.handleUrl(webView, this.lastUrl, true);
                this.handlers[this.handlerIndex].onPageFinished(webView, this.lastUrl);
            }
        }
        super.onLoadResource(webView, str);
    }

    @Override
    public void onPageStarted(final WebView webView, String str, Bitmap bitmap) {
        // Any earlier item is cleared first, so a listener only needs to report again when it
        // finds media on the new page.
        this.callback.onBack();
        if (str != null && !str.equals(this.lastUrl)) {
            this.callback.handleUrl(webView, str, false);
        }
        // The listener is chosen by the URL being started, so events for this page go to that
        // site's handler.
        this.handlerIndex = Sites.detectSite(str, false);
        this.handlers[this.handlerIndex].onPageStarted(webView, str);
    }

    @Override
    public void onPageFinished(WebView webView, String str) {
        // Compares webView.getUrl rather than the finished URL, matching the check in
        // onLoadResource so the same page is not reported twice.
        String url = webView.getUrl();
        if (url != null && !url.equals(this.lastUrl)) {
            this.lastUrl = url;
            this.callback.handleUrl(webView, url, true);
        }
        this.handlerIndex = Sites.detectSite(str, false);
        // Slot 5 of the site's templates holds its title script. The fallback defines tgetT, which
        // returns the first meta name="title" or og:title content, else document.title.
        String urlTemplate = Sites.getUrlTemplate(this.handlerIndex, 5);
        if (urlTemplate == null) {
            urlTemplate = "javascript:{function tgetT(){var x=document.getElementsByTagName('meta');for (var i=0;i<x.length;i++){if(x[i].name=='title' || x[i].getAttribute('property')=='og:title')return x[i].content;};return document.title;}}";
        }
        // The script is posted 500 ms ahead, so the listener's onPageFinished below runs first.
        // VimeoHandler posts its own tgetT with the same delay after this one, so its definition
        // runs second and replaces this one.
        loadScriptDelayed(webView, urlTemplate);
        this.handlers[this.handlerIndex].onPageFinished(webView, str);
    }

    /**
     * Exceptions from loadUrl when the delayed run fires are swallowed.
     */
    private void loadScriptDelayed(final WebView webView, final String str) {
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    webView.loadUrl(str);
                } catch (Exception unused) {
                }
            }
        }, 500);
    }

    /**
     * After 1 s, sends the first video element's src (or null) and tgetT()'s title to
     * window.tubemate.a with 0 as first argument. This relies on tgetT having been defined by an
     * earlier injected title script.
     */
    public void scanVideo(final WebView webView) {
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    webView.loadUrl("javascript:{var a=document.getElementsByTagName('video'); window.tubemate.a(0, [(a.length>0)?a[0].getAttribute('src'):null, tgetT()]);}");
                } catch (Exception unused) {
                }
            }
        }, 1000);
    }

    public class TubeHandler implements WebViewListener {
        public TubeHandler() {
        }

        @Override
        public void onPageStarted(WebView webView, String str) {
        }

        @Override
        public void onPageFinished(WebView webView, String str) {
            handleRedirect(webView.getUrl());
        }

        @Override
        public void onPageUpdated(WebView webView, String str) {
            int hostEnd = str.indexOf("tube.com/");
            if (hostEnd != -1 && hostEnd < 20) {
                int pathStart = hostEnd + 9;
                // Above API 19, a gen_204 request reloads the page. Otherwise, including gen_204
                // on older versions, a request containing "watchtime" calls onClose.
                if (Build.VERSION.SDK_INT <= 19 || !str.startsWith("gen_204", pathStart)) {
                    if (str.contains("watchtime")) {
                        TubeWebViewClient.this.callback.onClose();
                    }
                } else {
                    webView.reload();
                }
            }
        }

        /**
         * A "v" parameter longer than 8 characters reports a type-1 video. Otherwise a playlist or
         * course path with a "list" ID longer than 8 characters reports a playlist item with
         * related data and a thumbnail URL. Anything else clears the item with onBack, and a null
         * URL does nothing.
         */
        private void handleRedirect(String str) {
            if (str != null) {
                if (str.contains("v=")) {
                    String videoId = WebUtils.getQueryParam(str, "v");
                    if (videoId == null) {
                        videoId = WebUtils.getQueryParam(str, "v");
                    }
                    if (videoId != null && videoId.length() > 8) {
                        TubeWebViewClient.this.callback.onItemReady(new VideoInfo(1, videoId), false);
                        return;
                    }
                }
                int pathStart = str.indexOf("/", 10) + 1;
                if (str.startsWith("playlist", pathStart) || str.startsWith("course", pathStart)) {
                    String listId = WebUtils.getQueryParam(str, "list");
                    if (listId != null && listId.length() > 8) {
                        VideoInfo videoInfo = new VideoInfo(1, listId);
                        videoInfo.id = listId;
                        videoInfo.initRelated();
                        videoInfo.thumbnailUrl = String.format(YouTubeExtractor.playlistUrl(videoInfo.id, true));
                        TubeWebViewClient.this.callback.onItemReady(videoInfo, false);
                        return;
                    }
                }
                TubeWebViewClient.this.callback.onBack();
            }
        }
    }

    public class VideoPathHandler implements WebViewListener {
        public VideoPathHandler() {
        }

        @Override
        public void onPageStarted(WebView webView, String str) {
        }

        @Override
        public void onPageUpdated(WebView webView, String str) {
        }

        @Override
        public void onPageFinished(WebView webView, String str) {
            if (str.contains("/video/") || str.contains("/#video/")) {
                int idStart = str.lastIndexOf("video/") + 6;
                if (idStart != 5) {
                    int idEnd = str.indexOf('#', idStart);
                    if (idEnd == -1) {
                        idEnd = str.indexOf('/', idStart);
                    }
                    if (idEnd == -1) {
                        idEnd = str.length();
                    }
                    TubeWebViewClient.this.callback.onItemReady(new VideoInfo(2, str.substring(idStart, idEnd)), false);
                    return;
                }
            }
            TubeWebViewClient.this.callback.onBack();
        }
    }

    public class YoukuHandler implements WebViewListener {
        /**
         * The URL the page started with; it goes into each reported item's subtitle.
         */
        private String referer;
        private String videoId;

        public YoukuHandler() {
        }

        @Override
        public void onPageStarted(WebView webView, String str) {
            this.referer = str;
        }

        @Override
        public void onPageFinished(WebView webView, String str) {
            // Clearing the ID at page finish lets the next get.json request report again.
            this.videoId = null;
        }

        @Override
        public void onPageUpdated(WebView webView, String str) {
            try {
                URL url = new URL(str);
                String host = url.getHost();
                String path = url.getPath();
                if (!host.startsWith("css") && !host.startsWith("static") && host.endsWith("youku.com")) {
                    // Only the first get.json request on a youku.com host, excluding css and
                    // static hosts, is reported while videoId is unset; a null "vid" leaves it
                    // unset. A tslog request with a new "vid" records it and schedules a page scan
                    // instead.
                    if (path.contains("get.json") && this.videoId == null) {
                        this.videoId = WebUtils.getQueryParam(url.getQuery(), "vid");
                        VideoInfo videoInfo = new VideoInfo(3, this.videoId);
                        videoInfo.subtitle = this.referer;
                        videoInfo.setSourceUrl(str);
                        TubeWebViewClient.this.callback.onItemReady(videoInfo, false);
                    } else if (str.contains("tslog")) {
                        String queryParam = WebUtils.getQueryParam(str, "vid");
                        if (queryParam != null && !queryParam.equals(this.videoId)) {
                            this.videoId = queryParam;
                            TubeWebViewClient.this.scanVideo(webView);
                        }
                    }
                }
            } catch (MalformedURLException unused) {
            }
            if (str.contains("get.json")) {
            }
        }
    }

    public class VimeoHandler implements WebViewListener {
        public VimeoHandler() {
        }

        @Override
        public void onPageStarted(WebView webView, String str) {
        }

        @Override
        public void onPageUpdated(WebView webView, String str) {
            // Vimeo CDN resource URLs carry the video ID after the "hmac" segment, so it can be
            // reported while the page is still loading.
            if (str.contains("vimeo.akamaized.net")) {
                int hmac = str.indexOf("hmac");
                if (hmac != -1) {
                    // The ID is the path segment after the one containing "hmac", up to the next
                    // '/' or the end. A result of 0 means no '/' follows it.
                    int idStart = str.indexOf('/', hmac) + 1;
                    if (idStart != 0) {
                        int idEnd = str.indexOf('/', idStart);
                        TubeWebViewClient.this.callback.onItemReady(new VideoInfo(4, str.substring(idStart, idEnd != -1 ? idEnd : str.length())), false);
                    }
                }
            }
        }

        @Override
        public void onPageFinished(WebView webView, String str) {
            // A page whose path is not a video leads to onBack, unlike reports from resource
            // updates.
            reportPath(str, true);
            // Replaces any site title script, so later scans take the title from document.title
            // only.
            TubeWebViewClient.this.loadScriptDelayed(webView, "javascript:{function tgetT(){return document.title;}}");
        }

        /**
         * "/123/_outro" reports 123 with a true flag. Otherwise the whole path must be numeric,
         * like "/123". Non-numeric paths throw, and then only backOnFailure decides whether onBack
         * is called.
         */
        private void reportPath(String str, boolean backOnFailure) {
            try {
                String path = new URL(str).getPath();
                if (path.endsWith("/_outro")) {
                    TubeWebViewClient.this.callback.onItemReady(new VideoInfo(4, path.substring(1, path.indexOf("/_outro"))), true);
                } else {
                    String videoId = path.substring(1);
                    Integer.parseInt(videoId);
                    TubeWebViewClient.this.callback.onItemReady(new VideoInfo(4, videoId), false);
                }
            } catch (Exception unused) {
                if (backOnFailure) {
                    TubeWebViewClient.this.callback.onBack();
                }
            }
        }
    }

    public class FacebookHandler implements WebViewListener {
        /**
         * One shared runner, so removeCallbacks can cancel both pending runs before new ones are
         * posted.
         */
        RetryRunner retryRunner = new RetryRunner();

        class RetryRunner implements Runnable {
            WebView webView;

            RetryRunner() {
            }

            @Override
            public void run() {
                try {
                    this.webView.loadUrl("javascript:tm_x();");
                } catch (Exception unused) {
                }
            }
        }

        public FacebookHandler() {
        }

        @Override
        public void onPageStarted(WebView webView, String str) {
        }

        @Override
        public void onPageUpdated(WebView webView, String str) {
            if (str.startsWith("ht")) {
                int domainStart = str.indexOf('.', 8) + 1;
                int pathStart = str.indexOf('/', 8) + 1;
                int queryStart = str.indexOf('?', pathStart) + 1;
                if (str.startsWith("face", domainStart) && (str.startsWith("stories", pathStart) || str.startsWith("timeline", pathStart) || str.startsWith("pages_reaction", pathStart) || str.startsWith("groups", pathStart) || (queryStart != 0 && str.indexOf("v=year-over", queryStart) != -1))) {
                    scheduleRetries();
                }
            }
        }

        @Override
        public void onPageFinished(WebView webView, String str) {
            // The WebView must be stored before the runs fire; scheduled runs reuse it.
            this.retryRunner.webView = webView;
            scheduleRetries();
        }

        /**
         * Removing first cancels both pending runs, so bursts of updates leave only one 600 ms /
         * 1200 ms pair. Runs before onPageFinished sets webView end in the caught exception.
         */
        private void scheduleRetries() {
            TubeWebViewClient.this.handler.removeCallbacks(this.retryRunner);
            TubeWebViewClient.this.handler.postDelayed(this.retryRunner, 600);
            TubeWebViewClient.this.handler.postDelayed(this.retryRunner, 1200);
        }
    }

    public class GenericUrlHandler implements WebViewListener {
        /**
         * Last video URL reported on this page, so repeated loads of one URL are reported once. It
         * is reset at page start and when a new-page rule matches.
         */
        private String lastVideoUrl;

        public GenericUrlHandler() {
        }

        @Override
        public void onPageStarted(WebView webView, String str) {
            this.lastVideoUrl = null;
        }

        @Override
        public void onPageFinished(WebView webView, String str) {
            // A page whose own URL is a video is reported with a null title; any other page that
            // no ignore rule matches gets a delayed video scan.
            if (!StringUtils.containsAny(TubeWebViewClient.ignoreRules, str)) {
                if (WebUtils.isVideoUrl(str) && !str.equals(this.lastVideoUrl)) {
                    this.lastVideoUrl = str;
                    TubeWebViewClient.this.callback.onItemReady(new VideoInfo(0, str, null, webView.getUrl()), true);
                } else {
                    TubeWebViewClient.this.scanVideo(webView);
                }
            }
        }

        @Override
        public void onPageUpdated(WebView webView, String str) {
            try {
                // Direct resource checks run only on API 19 and above. A video URL that is not an
                // ad and is new is reported with the WebView's title. Otherwise the first matching
                // host and path rule reports the URL. A match returns at once; ad or repeated
                // video URLs fall through to the checks below.
                if (TubeWebViewClient.this.isKitKat) {
                    if (WebUtils.isVideoUrl(str)) {
                        if (!TubeWebViewClient.isAdUrl(str) && !str.equals(this.lastVideoUrl)) {
                            this.lastVideoUrl = str;
                            TubeWebViewClient.this.callback.onItemReady(new VideoInfo(0, str, webView.getTitle(), webView.getUrl()), true);
                            return;
                        }
                    } else if (TubeWebViewClient.videoRules != null) {
                        URL url = new URL(str);
                        String host = url.getHost();
                        String path = url.getPath();
                        for (String[] rule : TubeWebViewClient.videoRules) {
                            if ((rule[0] == null || host.contains(rule[0])) && (rule[1] == null || path.contains(rule[1]))
                                    && !str.equals(this.lastVideoUrl)) {
                                this.lastVideoUrl = str;
                                TubeWebViewClient.this.callback.onItemReady(new VideoInfo(0, str, webView.getTitle(), webView.getUrl()), true);
                                return;
                            }
                        }
                    }
                }
                // A get_video_info request reports its "video_id" as a YouTube item. Other
                // resources are classed by their own URL, and a match with that site's request
                // rules schedules one scan.
                if (str.contains("youtube.com/get_video_info")) {
                    String queryParam = WebUtils.getQueryParam(str, "video_id");
                    if (queryParam == null) {
                        return;
                    }
                    TubeWebViewClient.this.callback.onItemReady(new VideoInfo(1, queryParam), true);
                } else {
                    int site = Sites.detectSite(str, true);
                    if (TubeWebViewClient.videoReqRules[site] != null) {
                        for (String rule : TubeWebViewClient.videoReqRules[site]) {
                            if (str.contains(rule)) {
                                TubeWebViewClient.this.scanVideo(webView);
                                break;
                            }
                        }
                    }
                }
                // A resource matching a new-page rule marks fresh page content: the dedup URL is
                // cleared and the current item is withdrawn.
                if (StringUtils.containsAny(TubeWebViewClient.newPageRules, str)) {
                    this.lastVideoUrl = null;
                    TubeWebViewClient.this.callback.onBack();
                }
            } catch (MalformedURLException unused) {
            }
        }
    }

    public class WatchPathHandler implements WebViewListener {
        public WatchPathHandler() {
        }

        @Override
        public void onPageStarted(WebView webView, String str) {
        }

        @Override
        public void onPageUpdated(WebView webView, String str) {
        }

        @Override
        public void onPageFinished(WebView webView, String str) {
            if (str.contains("watch") && str.split("/").length > 4) {
                String videoId = str.split("/")[4];
                VideoInfo videoInfo = new VideoInfo(6, videoId);
                videoInfo.setSourceUrl(str);
                TubeWebViewClient.this.callback.onItemReady(videoInfo, false);
            }
        }
    }

    public class WatchUrlHandler implements WebViewListener {
        public WatchUrlHandler() {
        }

        @Override
        public void onPageStarted(WebView webView, String str) {
        }

        @Override
        public void onPageUpdated(WebView webView, String str) {
        }

        @Override
        public void onPageFinished(WebView webView, String str) {
            if (str.contains("watch")) {
                int end = str.contains("?") ? str.indexOf('?') : str.length();
                String videoId = str.substring(str.lastIndexOf('/', end) + 1, end);
                VideoInfo videoInfo = new VideoInfo(11, videoId);
                videoInfo.setSourceUrl(str);
                TubeWebViewClient.this.callback.onItemReady(videoInfo, false);
            }
        }
    }

    public class PlayJsonHandler implements WebViewListener {
        public PlayJsonHandler() {
        }

        @Override
        public void onPageStarted(WebView webView, String str) {
        }

        @Override
        public void onPageUpdated(WebView webView, String str) {
            try {
                // A playJson request reports its "id" parameter as a type-10 item, even when that
                // parameter is null; any exception discards the request.
                if (new URL(str).getPath().contains("playJson")) {
                    String queryParam = WebUtils.getQueryParam(str, "id");
                    VideoInfo videoInfo = new VideoInfo(10, queryParam);
                    videoInfo.setSourceUrl(str);
                    TubeWebViewClient.this.callback.onItemReady(videoInfo, false);
                }
            } catch (Exception unused) {
            }
        }

        @Override
        public void onPageFinished(WebView webView, String str) {
        }
    }

    public class ImpressHandler implements WebViewListener {
        public ImpressHandler() {
        }

        @Override
        public void onPageStarted(WebView webView, String str) {
        }

        @Override
        public void onPageUpdated(WebView webView, String str) {
            try {
                if (new URL(str).getPath().contains("impress")) {
                    String[] split = str.substring(0, str.indexOf('?')).split("/");
                    VideoInfo videoInfo = new VideoInfo(9, split[split.length - 2]);
                    TubeWebViewClient.this.callback.onItemReady(videoInfo, false);
                }
            } catch (Exception unused) {
            }
        }

        @Override
        public void onPageFinished(WebView webView, String str) {
        }
    }

    public class ScriptRetryHandler implements WebViewListener {
        private RetryScriptRunner retryRunner = new RetryScriptRunner();

        public ScriptRetryHandler() {
        }

        @Override
        public void onPageStarted(WebView webView, String str) {
        }

        @Override
        public void onPageUpdated(WebView webView, String str) {
            // Each image load reschedules the tm_x runs, so a stream of images leaves only the
            // last 600 ms / 1200 ms pair pending.
            if (str.endsWith("png") || str.endsWith("jpg")) {
                scheduleRetries();
            }
        }

        @Override
        public void onPageFinished(WebView webView, String str) {
            // Runs that fire before the first page finish have no WebView, so they fail in the
            // runner's catch.
            this.retryRunner.webView = webView;
            scheduleRetries();
        }

        private void scheduleRetries() {
            TubeWebViewClient.this.handler.removeCallbacks(this.retryRunner);
            TubeWebViewClient.this.handler.postDelayed(this.retryRunner, 600);
            TubeWebViewClient.this.handler.postDelayed(this.retryRunner, 1200);
        }

        class RetryScriptRunner implements Runnable {
            private WebView webView;

            RetryScriptRunner() {
            }

            @Override
            public void run() {
                try {
                    this.webView.loadUrl("javascript:tm_x();");
                } catch (Exception unused) {
                }
            }
        }
    }
}
