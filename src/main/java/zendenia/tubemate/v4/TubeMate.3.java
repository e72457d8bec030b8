package zendenia.tubemate.v4;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrolin.ads.AdMediator;
import com.valrolin.ui.pager.MultiPagePreviewManager;
import com.valrolin.ui.e.NestedScrollWebView;
import com.valrolin.ui.e.ScrollAwareSwipeRefreshLayout;
import com.valrolin.util.DeviceUtils;
import com.valrolin.util.Logger;
import com.valrolin.util.PrefsHelper;
import com.valrolin.util.Reflect;
import com.valrolin.util.WebUtils;
import com.valrolin.util.ads.AdLoader;

import zendenia.tubemate.AnalyticsTracker;
import zendenia.tubemate.AppConfig;
import zendenia.tubemate.download.DownloadManager;
import zendenia.tubemate.download.TubeWebViewClient;
import zendenia.tubemate.b.util.YoukuExtractor;
import zendenia.tubemate.model.AppDatabase;
import zendenia.tubemate.model.DownloadItem;
import zendenia.tubemate.model.Sites;
import zendenia.tubemate.model.StreamFormat;
import zendenia.tubemate.model.VideoInfo;
import zendenia.tubemate.script.ScriptBridge;
import zendenia.tubemate.script.ScriptListener;
import zendenia.tubemate.helpers.AdManager;
import zendenia.tubemate.helpers.AutoCompleteTextView;
import zendenia.tubemate.helpers.DialogHelper;
import zendenia.tubemate.helpers.PermissionManager;
import zendenia.tubemate.v2.callback.ErrorCallback;
import zendenia.tubemate.v2.download.CacheManager;
import zendenia.tubemate.v2.download.MediaLibrary;
import zendenia.tubemate.v2.fragment.FragmentListener;
import zendenia.tubemate.v2.fragment.ListenerProvider;
import zendenia.tubemate.v2.list.SuggestionAdapter;
import zendenia.tubemate.v2.player.ExoPlayerManager;
import zendenia.tubemate.v2.player.MediaPlayerListener;
import zendenia.tubemate.v2.player.PlaylistManager;
import zendenia.tubemate.v2.player.VideoPlayerController;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

//########################################################################################################################
@SuppressLint({"SetJavaScriptEnabled", "DefaultLocale"})
public class TubeMate extends AppCompatActivity implements
        View.OnClickListener, View.OnTouchListener, AdMediator.MediatorListener, AdLoader.LoadListener, ScriptListener,
        ListenerProvider, PermissionManager.PermissionCallback {

    private DownloadManager httpClient;
    private FabMenu fabMenu;
    private LayoutInflater inflater;
    private ProgressBar progressBar;
    private AdLoader adLoader;
    private AdManager adManager;
    private CacheManager cacheManager;
    DialogHelper messenger;
    private MultiPagePreviewManager pager;
    private android.support.v7.app.a_2 actionBar;
    private AutoCompleteTextView searchView;
    private DrawerHandler drawer;
    private ErrorCallback errorCallback;
    private ImageView imageView;
    private TextView titleText;
    private MediaPlayerListener mediaPlayerListener;
    private TextView subtitleView;
    private ExoPlayerManager exoPlayer;
    private View forwardButton;
    private View backButton;
    private TextView badgeText;
    private ScriptBridge jsInterface;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private SuggestionAdapter suggestionAdapter;
    private Intent pendingIntent;
    private BlockingQueue<Runnable> taskQueue;
    private ThreadPoolExecutor executor;
    private View emptyView;
    private AppDatabase historyStore;
    private BrowserCallbacks browserCallbacks;
    private PlaylistManager playlistManager;
    private MediaLibrary mediaLibrary;
    private String currentAgent;
    private android.support.v4.view.f_2 gestureDetector;
    private ViewGroup overlayContainer;
    private ScrollAwareSwipeRefreshLayout swipeRefresh;
    public NestedScrollWebView webView;
    public DownloadService downloadService;
    public ConnectivityManager connectivityManager;
    protected Intent startIntent;
    public AnalyticsTracker analytics;
    public AdMediator adController;
    private ViewGroup container;
    private boolean useInternalPlayer;
    private MoreMenu moreMenu;
    private VideoPlayerController player;
    public boolean stopped = true;
    private Handler handler = new Handler();
    private FragmentListener clickHandler = new FragmentCallbacks();
    private List<Boolean> tabFlags = new ArrayList<>();
    private List<Boolean> checkStates = new ArrayList<>();
    private ArrayList<DownloadItem> completedItems = new ArrayList<>();

    //########################################################################################################################
    public void clearCache() {
        String s = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(s)) {
            try {
                webView.clearCache(true);
            } catch (Exception e) {
            }
            try {
                WebUtils.removeAllCookies(this, null);
            } catch (Exception e) {
            }
            try {
                DeviceUtils.clearDirectory(this, null);
            } catch (Exception e) {
            }
        }
    }

    //########################################################################################################################
    // Called first time when the options menu is created.
    //########################################################################################################################
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    //########################################################################################################################
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (fabMenu != null)
            fabMenu.onConfigChanged(newConfig);
        if (player != null)
            player.onConfigurationChanged(newConfig);

        if (pager != null)
            pager.onConfigurationChanged(newConfig);
        if (drawer != null)
            drawer.onConfigChanged(newConfig);
    }

    //########################################################################################################################
    protected void playItem(final DownloadItem item, final int mode) {
        try {
            if (mode == 1 && item.hasCaption) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEUTRAL:
                                downloadService.deleteSubtitleFile(item);
                            case DialogInterface.BUTTON_NEGATIVE:
                                adController.showVideoInterstitial(new Runnable() {
                                    @Override public void run() {
                                        if (player != null) player.enqueueItem(mode, item);
                                    }
                                });
                                break;
                            case DialogInterface.BUTTON_POSITIVE:   //  Open with external player
                                adController.showVideoInterstitial(new Runnable() {
                                    @Override public void run() {
                                        if (player != null) openWithExternalPlayer(item.getFullPath());
                                    }
                                });
                                break;
                        }
                    }
                };
                new AlertDialog.Builder(this).setTitle(zendenia.tubemate.v4.R.string.play)
                        .setMessage(String.format("%s\n%s\n(%s)",
                                getString(zendenia.tubemate.v4.R.string.video_has_captions),
                                getString(zendenia.tubemate.v4.R.string.do_you_want_play_with_caption),
                                getString(zendenia.tubemate.v4.R.string.external_player_is_required))
                        ).setPositiveButton(zendenia.tubemate.v4.R.string.yes, listener)
                        .setNegativeButton(zendenia.tubemate.v4.R.string.no, listener)
                        .setNeutralButton(zendenia.tubemate.v4.R.string.delete_caption, listener).show();
            } else
            if (mode == 1)
                adController.showVideoInterstitial(new Runnable() {
                    @Override public void run() {
                        if (player != null) playDownload(item, mode);
                    }
                });
            else {
                playDownload(item, mode);
            }
        } catch (Exception  e) {
            messenger.showToast(String.format("%s : %s", getString(zendenia.tubemate.v4.R.string.can_not_play), e.toString()));
        }
    }

    //########################################################################################################################
    public void reloadPage(boolean useCache, boolean cleanUp) {
        if (useCache) clearCache();
        if (cleanUp) webView.loadUrl(Sites.buildSearchUrl(webView.getUrl(), 1, null));
        else webView.reload();
    }

    //########################################################################################################################
    private ArrayList<VideoInfo> wrapInList(VideoInfo item) {
        ArrayList<VideoInfo> reply;
        if (item.related == null) {
            reply = new ArrayList<>();
            reply.add(item);
        } else reply = item.related;
        return reply;
    }

    //########################################################################################################################
    private void playUrl(String url, String title) {
        VideoInfo item = new VideoInfo(0, url);
        item.title = title;
        item.addFormat(90000, item.id, getString(zendenia.tubemate.v4.R.string.normal_quality));
        player.enqueueItems(1, wrapInList(item), 90000);
    }

    //########################################################################################################################
    protected void playStream(final ArrayList<VideoInfo> list, final int formatId) {
        if (list == null || list.size() == 0) return;
        adController.showVideoInterstitial(new Runnable() {
            @Override
            public void run() {
                if (stopped) return;
                if (DownloadManager.getDashAudioItag(formatId) > 0) {
                    if (exoPlayer == null) {
                        showMessageWithAction(zendenia.tubemate.v4.R.string.not_supported, null);
                        return;
                    }
                    player.pausePlayback();
                    exoPlayer.setPlaylist(list, formatId);
                } else {
                    PrefsHelper p = PrefsHelper.currentInstance();
                    if (list.size() > 1 || p.getBoolean("pref_player_internal", true))
                        player.enqueueItems(1, list, formatId);
                    else {
                        VideoInfo item = list.get(0);
                        StreamFormat fmt = item.getFormat(formatId);
                        if (fmt != null) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(fmt.url), "video/*");
                                intent.putExtra("TubeMate", true);
                                intent.putExtra(Intent.EXTRA_TITLE, item.title);
                                startActivity(intent);
                            } catch (Exception e) {
                                player.enqueueItems(1, list, formatId);
                            }
                        }
                    }
                }
                if (analytics != null) {
                    analytics.logVirtualCurrencySpend(list.get(0), formatId, false, null, TubeMate.this);
                    analytics.logAddToCart(1, "Video");
                }
            }
        });
    }

    //########################################################################################################################
    private void checkDataUsage(final ArrayList<VideoInfo> list, final int formatId) {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        try {
            long fileSize = list.get(0).getFormat(formatId).size;
            if (info != null && info.getType() != ConnectivityManager.TYPE_WIFI && fileSize > 10 * 1024000) {        //  not on WIFI and file > 10M
                messenger.newBuilder().setTitle(zendenia.tubemate.v4.R.string.warning_cap)
                    .setMessage(zendenia.tubemate.v4.R.string.streaming_can_result_in_cost, "l.hd_stream_m",
                    new DialogHelper.CheckBoxDialogListener() {
                        @Override public void onConfirm(int which, boolean isChecked) {
                            if (which != DialogInterface.BUTTON_NEGATIVE) playStream(list, formatId);
                        }
                    }
                ).setPositiveButton(zendenia.tubemate.v4.R.string.yes).setNegativeButton(zendenia.tubemate.v4.R.string.no).show();
                return;
            }
        } catch (Exception e) {}
        playStream(list, formatId);
    }

    //########################################################################################################################
    public void askPlayerChoice(final ArrayList<VideoInfo> list, final int formatId) {
        messenger.newBuilder().setTitle(zendenia.tubemate.v4.R.string.warning_cap)
            .setMessage(getString(zendenia.tubemate.v4.R.string.do_you_want_to_use_internal_player), "l.ui.iplay.c",
            new DialogHelper.CheckBoxDialogListener() {
                @Override public void onConfirm(int which, boolean isChecked) {
                    if (which != DialogInterface.BUTTON_NEUTRAL) {
                        useInternalPlayer = (which == DialogInterface.BUTTON_POSITIVE);
                        PrefsHelper.currentInstance().putBoolean("pref_player_internal", useInternalPlayer).commit();
                    }
                    checkDataUsage(list, formatId);
                }
            }
        ).setPositiveButton(android.R.string.ok).setNegativeButton(zendenia.tubemate.v4.R.string.external_player).show();
    }

    //########################################################################################################################
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        final Intent i2 = intent;
        handler.post(new Runnable() {
            @Override public void run() { handleIntent(i2); }
        });
    }

    //########################################################################################################################
    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        webView.saveState(out);
        drawer.saveState(out);
    }

    //########################################################################################################################
    @Override
    protected void onDestroy() {
        AppConfig.started = false;
        stopped = true;
        if (AppConfig.downloadTask != null) {
            AppConfig.downloadTask.onDestroy();
            AppConfig.downloadTask = null;
        }
        try {
            DeviceUtils.clearDirectory(this, null);
        } catch(Throwable e) {}
        player.release();
        player = null;
        try {
            unbindDownloadService();
            jsInterface.onDestroy();
            jsInterface = null;
            container.removeView(swipeRefresh);
            if (Build.VERSION.SDK_INT >= 16)
                container.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            else
                container.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            layoutListener = null;

            swipeRefresh.setOnRefreshListener(null);
            swipeRefresh.setRefreshing(false);
            swipeRefresh.removeAllViews();
            swipeRefresh.destroyDrawingCache();
            swipeRefresh.clearAnimation();

            webView.clearFocus();
            webView.clearView();

            webView.clearCache(true);
            try {
                Reflect.invokeMethod(webView, "freeMemory");
            } catch (Exception e) {}
            webView.destroy();
            webView.setOnTouchListener(null);
            swipeRefresh = null;
            webView = null;
            container = null;
            suggestionAdapter.release();
            suggestionAdapter = null;

            searchView.setAdapter(null);
            searchView.setOnTouchListener(null);
            searchView.setOnItemClickListener(null);
            searchView.setOnKeyListener(null);
            searchView.destroyDrawingCache();
            searchView = null;

            progressBar.setOnTouchListener(null);
            progressBar = null;

            if (adController != null) {
                adController.destroy(); adController = null;
            }
            if (adManager != null) {
                adManager.destroy(); adManager = null;
            }

            setTitle(null);
            moreMenu.release();
            moreMenu = null;

            analytics = null;

            httpClient.release();
            httpClient = null;
            if (fabMenu != null) {
                fabMenu.destroy(); fabMenu = null;
            }
            setIntent(null);
            if (exoPlayer != null) {
                exoPlayer.release(); exoPlayer = null;
            }
            mediaLibrary = null;
            drawer.release(); drawer = null;
            pager.release(); pager = null;
            subtitleView.setOnClickListener(null); subtitleView = null;

            DeviceUtils.releaseView(getWindow().getDecorView());

            actionBar = null;
            badgeText = null;
            backButton = null;
            forwardButton = null;
            titleText = null;
            imageView = null;
            overlayContainer = null;
            clickHandler = null;
            gestureDetector = null;
            completedItems.clear();
            completedItems = null;
            playlistManager = null;
            startIntent = null;
            cacheManager.release(); cacheManager = null;
            inflater = null;
            currentAgent = null;
            adLoader.release(); adLoader = null;
            mediaPlayerListener = null;
            connectivityManager = null;
            tabFlags.clear(); tabFlags = null;
            checkStates.clear(); checkStates = null;
            emptyView = null;
            messenger.release(); messenger = null;
            browserCallbacks.cancelPendingTasks(); browserCallbacks = null;
            executor.shutdown(); executor = null;
            taskQueue.clear(); taskQueue = null;
            historyStore = null;
            errorCallback = null;
            handler = null;

            System.gc();
            if (pendingIntent != null) startActivity(pendingIntent);
        } catch (Exception e) {
            Logger.logError(e);
        }
        super.onDestroy();
    }

    //########################################################################################################################
    @Override
    public void onJavaScript(final int action, final String[] args) {
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override public void run() {
                if (stopped) return;
                switch (action) {
                case 0: {
                    String url = args[0];
                    String user = args[1];
                    String cur = webView.getUrl();
                    if (user != null) currentAgent = user;
                    if (url == null || TubeWebViewClient.isAdUrl(url))
                        break;
                    int site = Sites.detectSite(cur, false);
                    VideoInfo item = site == 3
                            ? YoukuExtractor.createItem(url, cur)
                            : new VideoInfo(0, url, user, webView.getUrl());
                    browserCallbacks.onItemReady(item, false);
                    break;
                }
                case 1:
                    showShareDialog(args[0]); break;
                case 2:
                    cacheManager.showTitleDialog(args[0]); break;
                case 3:
                    if (args[0].indexOf("<video") != -1) {}
                    break;
                case 4: {
                    String func = args[0], data = "";
                    for (int i = 1; i < args.length; i++)
                        data += DeviceUtils.isPackageInstalled(TubeMate.this, args[i]) ? "T" : "F";
                    webView.loadUrl(String.format("javascript:%s('%s')", func, data));
                    break;
                }
                case 6:     //  Facebook
                    if (args[1] != null) {
                        VideoInfo item = new VideoInfo(5, args[0]);
                        String url = args[1];
                        if (url.contains("m.facebook.com/video_redirect")) {
                            try {
                                url = URLDecoder.decode(WebUtils.getQueryParam(args[1], "src"), "utf-8");
                            } catch (UnsupportedEncodingException e) {}
                        }
                        item.putFormat(new StreamFormat(90000, url, args[2].startsWith("n") ? "" : args[2]));
                        if (args[3] != null && args[3].length() > 0)
                            item.description = args[3];
                        browserCallbacks.onItemReady(item, true);
                    }
                    break;
                case 7:
                    if (args[1] != null) {
                        try {
                            String[] s = args[0].split("/");
                            VideoInfo item = new VideoInfo(12, s[2], args[2], null);
                            String videoUrl = args[1];
                            item.putFormat(new StreamFormat(90000, videoUrl, ""));
                            browserCallbacks.onItemReady(item, true);
                        } catch (Exception e) {}
                    }
                    break;
                case 10:
                    httpClient.setHeaders(args);
                    break;
                }
            }
        });
    }

    //########################################################################################################################
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (moreMenu != null && moreMenu.isMenuVisible()) moreMenu.hideMenu();
        int id = view.getId();
        switch (id) {
        case zendenia.tubemate.v4.R.id.footer_mlist:
        case zendenia.tubemate.v4.R.id.footer_forward:
        case zendenia.tubemate.v4.R.id.footer_play:
        case zendenia.tubemate.v4.R.id.footer_previous:
        case zendenia.tubemate.v4.R.id.player_title:
        case zendenia.tubemate.v4.R.id.footer_title:
        case zendenia.tubemate.v4.R.id.main_footer:
            gestureDetector.a(event);
            break;
        }
        return false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    // --------------------------------------------------------------------------------------------------------------------------------
}
