/*
 * Runs the main screen of a browser-based media downloader. Page scripts and web clients report
 * playable items through BrowserCallbacks and onJavaScript. DownloadController parses an item and
 * shows a format panel, and the chosen format is played, added to a playlist or handed to the
 * bound DownloadService. In this class, ready starts true, is set to false in onCreate and is set
 * back to true in onDestroy, and most callbacks return early when it is true. The drawers,
 * more-menu grids, footer player and service callbacks share the activity's handler and fields,
 * and onDestroy releases them in a fixed order.
 */
package zendenia.tubemate.v4;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.valrolin.ads.AdMediator;
import com.valrolin.ads.AdTracker;
import com.valrolin.download.HttpDownloader;
import com.valrolin.guide.GuideBuilder;
import guide.overlay.GuideOverlay;
import com.valrolin.media.FileUtil;
import com.valrolin.media.SongTags;
import com.valrolin.ui.ProgressListener;
import com.valrolin.ui.SwipeGestureListener;
import com.valrolin.ui.e.DialogConfig;
import com.valrolin.ui.e.NestedScrollWebView;
import com.valrolin.ui.e.ScrollAwareSwipeRefreshLayout;
import com.valrolin.ui.imageloader.ImageLoader;
import com.valrolin.ui.imageloader.ImageRequest;
import com.valrolin.ui.imageloader.ImageSource;
import com.valrolin.ui.imageloader.LoadCallback;
import com.valrolin.ui.imageloader.UrlImageSource;
import com.valrolin.ui.pager.FragmentPageAdapter;
import com.valrolin.ui.pager.MultiPagePreviewManager;
import com.valrolin.ui.slider.SlidingScrollView;
import com.valrolin.util.DeviceUtils;
import com.valrolin.util.FileUtils;
import com.valrolin.util.Logger;
import com.valrolin.util.NetworkUtils;
import com.valrolin.util.PrefsHelper;
import com.valrolin.util.Reflect;
import com.valrolin.util.WebUtils;
import com.valrolin.util.directorychooser.DirectoryChooserFragment;
import com.valrolin.util.service.ServiceConnector;
import f.a.h;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import valrolin.ui.material.FootbarBehavior;
import valrolin.ui.material.FootbarVisibilityListener;
import zendenia.tubemate.AnalyticsTracker.TrackingItem;
import zendenia.tubemate.AnalyticsTracker;
import zendenia.tubemate.AppConfig;
import zendenia.tubemate.AppException;
import zendenia.tubemate.BrowserCallback;
import zendenia.tubemate.ConverterLauncher;
import zendenia.tubemate.LanguageWrapper;
import zendenia.tubemate.NativeDownloadTask;
import zendenia.tubemate.b.util.YouTubeExtractor;
import zendenia.tubemate.b.util.YoukuExtractor;
import zendenia.tubemate.download.DownloadManager;
import zendenia.tubemate.download.TubeChromeClient;
import zendenia.tubemate.download.TubeWebView;
import zendenia.tubemate.download.TubeWebViewClient;
import zendenia.tubemate.helpers.AdDialogHelper;
import zendenia.tubemate.helpers.AutoCompleteTextView;
import zendenia.tubemate.helpers.DialogHelper.CheckBoxDialogListener;
import zendenia.tubemate.helpers.DialogHelper;
import zendenia.tubemate.helpers.DownloadThread;
import zendenia.tubemate.helpers.PermissionManager.PermissionCallback;
import zendenia.tubemate.helpers.PermissionManager;
import zendenia.tubemate.model.AppDatabase;
import zendenia.tubemate.model.DownloadItem;
import zendenia.tubemate.model.Playlist;
import zendenia.tubemate.model.QueueEntry;
import zendenia.tubemate.model.SelectableAdapter;
import zendenia.tubemate.model.Sites;
import zendenia.tubemate.model.StreamFormat;
import zendenia.tubemate.model.VideoInfo;
import zendenia.tubemate.script.ScriptBridge;
import zendenia.tubemate.script.ScriptListener;
import zendenia.tubemate.v2.callback.ErrorCallback;
import zendenia.tubemate.v2.download.DownloadRequest;
import zendenia.tubemate.v2.download.FormatEntry;
import zendenia.tubemate.v2.download.MediaLibrary;
import zendenia.tubemate.v2.fragment.AudioFragment;
import zendenia.tubemate.v2.fragment.BaseFragment;
import zendenia.tubemate.v2.fragment.BookmarkFragment;
import zendenia.tubemate.v2.fragment.SelectedVideoFragment;
import zendenia.tubemate.v2.fragment.FragmentListener;
import zendenia.tubemate.v2.fragment.HistoryFragment;
import zendenia.tubemate.v2.fragment.ListenerProvider;
import zendenia.tubemate.v2.fragment.PlaylistFragment;
import zendenia.tubemate.v2.fragment.VideoFragment;
import zendenia.tubemate.v2.list.ResolutionAdapter;
import zendenia.tubemate.v2.list.SuggestionAdapter;
import zendenia.tubemate.v2.list.ToolbarGridAdapter;
import zendenia.tubemate.v2.model.HistoryItem;
import zendenia.tubemate.v2.model.TitledItem;
import zendenia.tubemate.v2.player.ExoPlayerManager;
import zendenia.tubemate.v2.player.MediaPlayerListener;
import zendenia.tubemate.v2.player.MediaSessionHelper;
import zendenia.tubemate.v2.player.PlaylistListener;
import zendenia.tubemate.v2.player.PlaylistManager;
import zendenia.tubemate.v2.player.VideoPlayerController;

@SuppressLint( {"SetJavaScriptEnabled", "DefaultLocale"} )
public class TubeMate extends AppCompatActivity
  implements View.OnClickListener, View.OnTouchListener, AdMediator.MediatorListener, ServiceConnector.ServiceListener<DownloadService>,
        ScriptListener, ListenerProvider, PermissionManager.PermissionCallback {
    // Read once per process. onCreate sizes the executor that fetches format sizes from it.
    private static int cpuCount = Runtime.getRuntime().availableProcessors();
    // Set only in onDestroy. Runnables that arrive late, such as playStream's interstitial
    // callback and onJavaScript's posted work, check it and do nothing.
    private boolean stopped;
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    private ProgressBar progressBar;
    private DownloadItem currentItem;
    private VideoInfo currentInfo;
    private ActionBar actionBar;
    private AutoCompleteTextView urlField;
    private TubeMate.DrawerController drawer;
    private ImageView footerPlay;
    private TextView footerTitle;
    private TextView subtitleView;
    private boolean exitPending;
    private View footerForward;
    private View footerPrevious;
    private TextView footerBadge;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private Intent savedIntent;
    // The queue has no capacity limit and belongs to executor. onDestroy clears it after shutting
    // the executor down.
    private BlockingQueue<Runnable> workQueue;
    private ThreadPoolExecutor executor;
    // Index of the visible tab in the page manager, and so also the index into tabFlags and
    // checkStates for that tab.
    private int currentTabIndex;
    private boolean fullscreen;
    private String searchQuery;
    private View footerIconLayout;
    private MediaSessionHelper mediaSessionHelper;
    private String lastUrl;
    private GestureDetectorCompat gestureDetector;
    private GuideOverlay guideOverlay;
    private ImageView swipeHint;
    private ImageView rightSwipeArrow;
    private h rightSwipeGuide;
    private h tabGuide;
    // Null until onServiceConnected and again after unbindDownloadService. Code that reaches it
    // without a null check expects the service to be bound.
    public DownloadService downloadService;
    public ConnectivityManager connectivityManager;
    protected Intent startIntent;
    public AnalyticsTracker analytics;
    public AdMediator adController;
    private boolean keyboardVisible;
    // Callbacks posted or delivered after teardown see true here and skip their work, because
    // views they would touch have been nulled.
    public boolean ready = true;
    // Created on the thread that builds the activity. Posting to it is how background and script
    // callbacks get their work onto that thread.
    private Handler handler = new Handler();
    // One entry per tab page. Each entry records whether that tab has a detected item, which
    // decides whether the download button is shown when the user switches back to it.
    private List<Boolean> tabFlags = new ArrayList<>();
    // True while the current tab holds a detected item. The footer behaviour and the page-change
    // callback show the download button only when it is set.
    private boolean currentTabFlag = false;
    // Parallel to tabFlags. Each entry is true for a tab opened by prepareWebView, so that Back at
    // the start of that tab's history closes the tab instead of asking to exit.
    private List<Boolean> checkStates = new ArrayList<>();

    DialogHelper messenger;
    // blocked stays true while the exit dialog is open. The guide flags mirror the l.guide.*
    // preferences that initMainUi reads, so that each guide is shown once.
    private boolean blocked, preferInternalPlayer, autoStart, serviceBound, downloadGuideShown, rightGuideShown;
    private boolean mainGuideShown, tabGuideShown, rightSwipeGuideShown;
    private ViewGroup container;
    private DownloadController fabMenu;
    private DownloadRequest downloadList;
    private ErrorCallback downloadListener;
    private DownloadService.CompletionCallback downloadCallback;
    private DownloadManager downloadManager;
    private VideoPlayerController player;
    private MediaLibrary mediaLibrary;
    private ServiceConnector<DownloadService> serviceConnector;
    public NestedScrollWebView webView;
    // Present only while a permission check runs. onGiveUp and onComplete set it back to null.
    private PermissionManager permissionManager;
    private MultiPagePreviewManager pager;
    private MediaPlayerListener mediaPlayerListener;
    private ExoPlayerManager exoPlayer;
    private ScriptBridge jsInterface;
    private SuggestionAdapter suggestionAdapter;
    // Set by restartWithIntent and started at the very end of onDestroy, after the activity has
    // released everything else.
    private Intent pendingIntent;
    private View emptyView;
    private AppDatabase historyStore;
    private BrowserCallbacks browserCallbacks;
    private PlaylistManager playlistManager;
    // Latest title reported by the chrome client or by a script. handleUrl's delayed history write
    // reads it, so the history entry gets the title known 5 s after the load.
    private String pageTitle;
    private ViewGroup overlayContainer;
    private ScrollAwareSwipeRefreshLayout swipeRefresh;
    private boolean useInternalPlayer;
    // Finished downloads the user has not seen yet. Its size is the number on the footer badge,
    // and opening the right drawer empties it.
    private ArrayList<DownloadItem> completedItems = new ArrayList<>();
	private AdDialogHelper adManager;
	private ContextMenuGrids moreMenu;
	// Set by the exit dialog so that onStop removes the saved last URL instead of storing it.
	private boolean clearLastUrl;
  private static final String ACTION_EXTERN_CONVERT = "EXTERN_CONVERT";
  // Bottom margin for the web view wrapper. It is kept here so that setWebView can apply it to the
  // wrapper of every new tab.
  private int bottomInset;
  private zendenia.tubemate.v2.download.DownloadController downloadPrompts;
    // The single listener handed to every drawer fragment through getListener.
    private FragmentListener clickHandler = new ServiceCallbacks();
	private boolean activityFlag;
	private boolean viewFlag;

    @Override
    public void onCreate(Bundle bundle) {
        // maxCorePoolSize caps the core size. With 8 processors the pool gets 2 core and 8 maximum
        // threads, and with 1 or 2 processors core and maximum are both the processor count.
        int maxCorePoolSize = 2;
        super.onCreate(bundle);
        AppConfig.startBackgroundLoad(this);
        Sites.initScripts();
        workQueue = new LinkedBlockingDeque<>();
        try {
            int corePoolSize = cpuCount <= 2 ? cpuCount : maxCorePoolSize;
            executor = new ThreadPoolExecutor(corePoolSize, cpuCount, 1L, TimeUnit.SECONDS, workQueue);
        } catch (Exception ignored) {}
        // -1 is SCREEN_ORIENTATION_UNSPECIFIED, so the system chooses the orientation.
        setRequestedOrientation(-1);
        setContentView(R.layout.v3_main_drawer);
        PrefsHelper prefs = PrefsHelper.currentInstance();
        inflater = (LayoutInflater) getSystemService("layout_inflater");
        connectivityManager = (ConnectivityManager) getSystemService("connectivity");
        // Set before any listener below is registered, so callbacks that fire during the rest of
        // setup already pass their !ready checks.
        ready = false;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        toolbar.findViewById(R.id.toolbar_drawer_button).setOnClickListener(this);
        subtitleView = (TextView) toolbar.findViewById(R.id.toolbar_tab_button);
        subtitleView.setOnClickListener(this);
        toolbar.findViewById(R.id.toolbar_more_button).setOnClickListener(this);
        permissionManager = new PermissionManager(this);
        urlField = (AutoCompleteTextView) toolbar.findViewById(R.id.toolbar_url);
        drawer = new TubeMate.DrawerController(bundle);
        // DownloadController owns the main download button, the button column that expands above
        // it and the format list inside fab_layout.
        fabMenu = new DownloadController((ConstraintLayout) findViewById(R.id.fab_layout));
        // Every footer control gets both the click handler and the touch handler. onTouch feeds
        // their touches to the swipe detector and returns false, so the click still fires.
        ViewGroup footer = (ViewGroup) findViewById(R.id.main_footer);
        footer.setOnClickListener(this);
        footer.setOnTouchListener(this);
        footerForward = footer.findViewById(R.id.footer_forward);
        footerForward.setOnClickListener(this);
        footerForward.setOnTouchListener(this);
        footerPrevious = footer.findViewById(R.id.footer_previous);
        footerPrevious.setOnClickListener(this);
        footerPrevious.setOnTouchListener(this);
        View footerList = footer.findViewById(R.id.footer_mlist);
        footerList.setOnClickListener(this);
        footerList.setOnTouchListener(this);
        footerPlay = (ImageView) footer.findViewById(R.id.footer_play);
        footerPlay.setOnClickListener(this);
        footerPlay.setOnTouchListener(this);
        footerTitle = (TextView) footer.findViewById(R.id.footer_title);
        footerTitle.setOnClickListener(this);
        footerTitle.setOnTouchListener(this);
        footerBadge = (TextView) footer.findViewById(R.id.footer_badge);
        footerBadge.setVisibility(View.GONE);
        footerBadge.setOnClickListener(this);
        // INVISIBLE keeps the footer player's layout space, while the badge above is GONE and takes
        // none.
        setFooterPlayerVisibility(View.INVISIBLE);
        footerIconLayout = findViewById(R.id.footer_icon_layout);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) footer.getLayoutParams();
        // The behaviour slides the footer away by footer_size when the page scrolls. Hiding it
        // also hides the download button and leaves fullscreen playback. Showing it brings the
        // button back only when the current tab has an item.
        FootbarBehavior behavior = new FootbarBehavior();
        behavior.hiddenTranslation = getResources().getDimension(R.dimen.footer_size);
        behavior.setListener(new FootbarVisibilityListener() {
            @Override
            public void onHide(View view) {
                TubeMate.this.fabMenu.hide();
                TubeMate.this.player.exitFullscreen();
            }

            @Override
            public void onShow(View view) {
                if (TubeMate.this.currentTabFlag) {
                    TubeMate.this.fabMenu.show();
                }
            }
        });
        layoutParams.setBehavior(behavior);
        container = (ViewGroup) findViewById(R.id.main_webview_layout);
        progressBar = (ProgressBar) findViewById(R.id.main_title_progress);
        progressBar.setOnTouchListener(this);
        // Treats a large height difference between the root view and the web view layout as an open soft keyboard
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean keyboardShown;
            private boolean fabWasShown;

            @Override
            public void onGlobalLayout() {
                int heightDiff = TubeMate.this.container.getRootView().getHeight() - TubeMate.this.container.getHeight();
                // Example: with 48 px footer icons the threshold is 96 px, and a root height of
                // 1920 with a layout height of 1100 gives 820, which counts as keyboard shown.
                // keyboardShown makes each change fire once, and fabWasShown lets onKeyboardHidden
                // restore the button only if it was visible before.
                int threshold = TubeMate.this.footerIconLayout.getHeight() * 2;
                if (keyboardShown && heightDiff <= threshold) {
                    TubeMate.this.onKeyboardHidden(fabWasShown);
                    keyboardShown = false;
                } else if (!keyboardShown && heightDiff > threshold) {
                    fabWasShown = TubeMate.this.fabMenu.isShown();
                    TubeMate.this.onKeyboardShown(fabWasShown);
                    keyboardShown = true;
                }
            }
        };
        container.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        historyStore = AppDatabase.getInstance(this);
        // The controller owns the player views. Its listener opens the playlist page of the right
        // drawer on request, pauses the web view while the player is fullscreen and resumes it
        // afterwards.
        player = new VideoPlayerController(this, new VideoPlayerController.PlayerControlListener() {
            @Override
            public void openPlaylist(String query) {
                // Outside fullscreen the right drawer is unlocked and switched to its playlist
                // page before opening. In fullscreen it is only opened, and onDrawerOpened then
                // selects the playlist of the current player.
                if (!TubeMate.this.player.fullscreen) {
                    TubeMate.this.drawer.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
                    TubeMate.this.drawer.rightPanel.pager.setCurrentItem(1);
                    ((PlaylistFragment) TubeMate.this.drawer.getPage(Gravity.END, 1)).openPlaylistByTitle(query);
                }
                TubeMate.this.drawer.openDrawer(Gravity.END);
            }

            @Override
            public void onFullscreenExit() {
                TubeMate.this.resumeWebView();
            }

            @Override
            public void onFullscreenEnter() {
                TubeMate.this.pauseWebView();
            }

            @Override
            public boolean isLandscape() {
                return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            }

            @Override
            public void onPlaybackStarted() {
                // Page 1 of the right drawer holds the PlaylistFragment. getPage can return null
                // before the adapter has created that page, hence the check.
                Fragment fragment = TubeMate.this.drawer.rightPanel.getPage(1);
                if (fragment != null) {
                    ((PlaylistFragment) fragment).refreshFirstItem();
                }
            }
        }, (ViewGroup) findViewById(R.id.main_layout_video),
                (ViewGroup) findViewById(R.id.main_player_layout_video));
        // ExoPlayerManager is created only on API 16 and above, so exoPlayer stays null on
        // older versions.
        if (Build.VERSION.SDK_INT >= 16) {
            exoPlayer = new ExoPlayerManager(this, (ViewGroup) findViewById(R.id.main_layout_video),
                    new ExoPlayerManager.PlayerControlListener() {
                @Override
                public void onControlsShown() {
                    TubeMate.this.pauseWebView();
                }

                @Override
                public void onControlsHidden() {
                    TubeMate.this.resumeWebView();
                }
            });
        }
        mediaSessionHelper = MediaSessionHelper.getInstance();
        mediaLibrary = MediaLibrary.getInstance(this);
        // pref_https is read once, when the DownloadManager is created here.
        downloadManager = new DownloadManager(this, prefs.getBoolean("pref_https", true));
        playlistManager = PlaylistManager.getInstance();
        analytics = AnalyticsTracker.getInstance();
        messenger = new DialogHelper(this);
        moreMenu = new ContextMenuGrids();
        suggestionAdapter = new SuggestionAdapter(this);
        downloadPrompts = new zendenia.tubemate.v2.download.DownloadController(this);
        overlayContainer = (ViewGroup) findViewById(R.id.main_overlay);
        browserCallbacks = new BrowserCallbacks();
        WebUtils.enableCookies(getApplicationContext());
        // The first tab is created here. createWebView appends its entries to tabFlags and
        // checkStates at index 0 before initPager hands the view to the page manager.
        setWebView(createWebView(), false);
        initPager();
        // adController is used without a null check in onKeyboardShown, onKeyboardHidden and
        // onRequestPermissionsResult, so it is created during onCreate.
        initAdLayout(); initIntegrityCheck();
        // A swipe up on the footer opens the player in fullscreen when a title is showing, and a
        // swipe down leaves fullscreen. Returning false leaves the touch unconsumed.
        gestureDetector = new GestureDetectorCompat(getApplicationContext(), new SwipeGestureListener() {
            @Override
            public boolean onSwipe(SwipeGestureListener.Direction direction) {
                switch (direction) {
                    case up:
                        if (TubeMate.this.footerTitle.getVisibility() == View.VISIBLE) {
                            TubeMate.this.onClick(TubeMate.this.footerTitle);
                        }
                        break;
                    case down:
                        if (TubeMate.this.player != null && TubeMate.this.player.fullscreen) {
                            TubeMate.this.player.exitFullscreen();
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        if (Build.VERSION.SDK_INT >= 24) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }
        // ready is set to false earlier in onCreate. initMainUi runs 300 ms later, and only if
        // nothing has set ready back to true in the meantime.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!TubeMate.this.ready) {
                    TubeMate.this.initMainUi();
                }
            }
        }, 300L);
    }

    // Removes the tab guide if it is showing and gives the tab button back its normal click
    // handling, which the guide had replaced. It then stores l.guide.tab so that the guide is not
    // offered again.
    private void dismissTabGuide() {
        if (tabGuide != null) {
            tabGuide.b();
            tabGuide = null;
        }
        subtitleView.setOnClickListener(this);
        tabGuideShown = true;
        PrefsHelper.currentInstance().putBoolean("l.guide.tab", true).commit();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // This runs before onCreate, so it reads AppConfig.locale before AppConfig.startBackgroundLoad in
        // onCreate has run for this activity.
        super.attachBaseContext(LanguageWrapper.wrap(base, AppConfig.locale));
    }

    // Adds a temporary arrow at the left edge and shows a two-step guide over the download button
    // and then that arrow. Touching the arrow, or finishing the second step, stores l.guide.main.
    // The arrow's touch listener also removes the arrow and the overlay.
    private void showMainGuide() {
        CoordinatorLayout contentLayout = (CoordinatorLayout) findViewById(R.id.main_content_layout);
        swipeHint = new ImageView(this);
        swipeHint.setImageResource(R.drawable.ic_arrow_right_grey);
        CoordinatorLayout.LayoutParams arrowParams = new CoordinatorLayout.LayoutParams((int) getResources()
                .getDimension(R.dimen.guide_button_width),
                (int) getResources().getDimension(R.dimen.guide_button_height));
        arrowParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        contentLayout.addView(swipeHint, arrowParams);
        swipeHint.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (TubeMate.this.guideOverlay != null) {
                    TubeMate.this.guideOverlay.dismiss();
                    TubeMate.this.guideOverlay = null;
                }
                TubeMate.this.swipeHint.setVisibility(View.GONE);
                contentLayout.removeView(TubeMate.this.swipeHint);
                TubeMate.this.mainGuideShown = true;
                PrefsHelper.currentInstance().getEditor().putBoolean("l.guide.main", true).commit();
                return true;
            }
        });
        guideOverlay = new GuideBuilder(this).setHighlightColor(getResources().getColor(android.R.color.holo_red_light))
                .setOverlayColor(getResources().getColor(R.color.overlay_dark))
                .addTarget(fabMenu.mainFab, this, getString(R.string.download),
                getString(R.string.guide_main_download), false, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While the guide runs the button is forced visible. A tap on the first step hides
                // the button again when the current tab has no item.
                if (!TubeMate.this.currentTabFlag) {
                    TubeMate.this.fabMenu.hide();
                }
            }
        }, 51).addTarget(swipeHint, null, getString(R.string.guide_main_swipe),
                getString(R.string.open_history_bookmark_by_swipe), true,
                new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TubeMate.this.guideOverlay != null) {
                    TubeMate.this.mainGuideShown = true;
                    TubeMate.this.guideOverlay = null;
                }
                PrefsHelper.currentInstance().getEditor().putBoolean("l.guide.main", true).commit();
            }
        }, 5).show();
    }

    // Guide for the right-edge arrow that the first completed download request adds. A touch on
    // the arrow and a tap on the guide's action both lead to dismissRightSwipeGuide.
    private void showRightSwipeGuide(ViewGroup overlay) {
        rightSwipeArrow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    TubeMate.this.dismissRightSwipeGuide(overlay);
                }
                return true;
            }
        });
        rightSwipeGuide = h.b(this).b(h.b_2.CLICK)
                .b(new f.a.g().a(getResources().getColor(android.R.color.holo_red_light))
                .b(getString(R.string.guide_download_swipe)))
                .b(new f.a.c_2().a(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TubeMate.this.dismissRightSwipeGuide(overlay);
            }
        })).a(rightSwipeArrow);
    }

    // Removes the arrow and its guide, then stores l.guide.right_swipe so that later download
    // requests do not add the arrow again.
    private void dismissRightSwipeGuide(ViewGroup overlay) {
        rightSwipeArrow.setVisibility(View.GONE);
        overlay.removeView(rightSwipeArrow);
        if (rightSwipeGuide != null) {
            rightSwipeGuide.b();
            rightSwipeGuide = null;
        }
        rightSwipeGuideShown = true;
        PrefsHelper.currentInstance().getEditor().putBoolean("l.guide.right_swipe", true).commit();
    }

    private void loadUrlFromInput() {
        String input = urlField.getText().toString();
        if (input.trim().equals("")) {
            ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(urlField.getWindowToken(), 0);
            loadStartPage();
            webView.requestFocus();
            searchQuery = null;
        } else {
            String target;
            if (input.indexOf("://") == -1) {
                // Input without a scheme is tried as http, so that a bare host name can still pass
                // the URL check.
                target = String.format("http://%s", input);
            } else {
                target = input;
            }
            String url;
            if (!Patterns.WEB_URL.matcher(target).matches()) {
                // Not a URL: search the text on the current site
                url = webView.getUrl();
                // Both calls use the same arguments. site indexes Sites.siteTable, and the analytics
                // label falls back to "Others" when that entry's name is null.
                int site = Sites.detectSite(url, true);
                target = Sites.formatUrl(Sites.detectSite(url, true), 2, input);
                if (this.analytics != null) {
                    String siteName = Sites.siteTable[site][0];
                    this.analytics.logAddToCart(6, siteName == null ? "Others" : siteName);
                }
                // Kept so that touching the field again restores the typed search text instead of
                // the result URL.
                searchQuery = input;
            } else {
                searchQuery = null;
                url = null;
            }
            webView.loadUrl(target);
            if (url != null && url.endsWith(Sites.formatUrl(1, 1, null).substring(7))) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (TubeMate.this.webView != null) {
                            TubeMate.this.webView.reload();
                        }
                    }
                }, 1000L);
            }
            ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(urlField.getWindowToken(), 0);
            webView.requestFocus();
        }
    }

    // Pauses every HTML video element on the page by script, stops JavaScript timers and the view
    // itself, clears the keep-screen-on flag and pauses ads. pauseTimers applies to all web views
    // of the process, not only the current tab.
    private void pauseWebView() {
        webView.loadUrl("javascript:{var a=document.getElementsByTagName('video'); for(var i = 0; i < a.length; i++)a[i].pause();}");
        webView.pauseTimers();
        webView.onPause();
        browserCallbacks.updateScreenLock(true);
        if (adController != null) {
            adController.pause();
        }
    }

    // Unlike pauseWebView, this does not change browserCallbacks, and it does not restart any videos
    // that were paused by script.
    private void resumeWebView() {
        webView.onResume();
        webView.resumeTimers();
        if (adController != null) {
            adController.resume();
        }
    }

    // Changes only the footer title and play button. The previous, forward and list icons keep
    // their state.
    public void setFooterPlayerVisibility(int visibility) {
        footerTitle.setVisibility(visibility);
        footerPlay.setVisibility(visibility);
    }

    // Hides the footer icons and pauses ads while the soft keyboard is up. hideFab is the button's
    // visibility captured just before the keyboard opened.
    protected void onKeyboardShown(boolean hideFab) {
        footerIconLayout.setVisibility(View.GONE);
        adController.pause();
        if (hideFab) {
            fabMenu.hide();
        }
    }

    protected void onKeyboardHidden(boolean showFab) {
        footerIconLayout.setVisibility(View.VISIBLE);
        adController.resume();
        if (showFab) {
            fabMenu.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission manager is asked first, and then the ad controller gets the same result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionManager != null) {
            permissionManager.onPermissionResult(this, requestCode);
        }
        adController.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onGiveUp() {
        permissionManager = null;
        finish();
    }

    @Override
    public void onComplete(boolean granted) {
        if (granted) {
            MediaLibrary library = MediaLibrary.getInstance(this);
            try {
                library.loadVideos();
                library.loadAudios();
                library.notifyListeners(null);
            } catch (Exception e) {
                Logger.logError(e);
            }
            if (downloadService != null) {
                downloadService.initListPending = true;
                downloadService.startLoading();
            }
            if (mediaSessionHelper != null && downloadService != null) {
                mediaSessionHelper.bind(this, downloadService.player.playlist, downloadService.player.mediaSession);
            }
        }
        permissionManager = null;
    }

    @Override
    public void onBannerShown(int height) {
        setBottomMargin(height);
    }

    // The margin is stored even when swipeRefresh is null. It is applied to the layout only if
    // swipeRefresh exists.
    private void setBottomMargin(int bottomMargin) {
        this.bottomInset = bottomMargin;
        if (swipeRefresh != null) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) swipeRefresh.getLayoutParams();
            layoutParams.bottomMargin = bottomMargin;
            swipeRefresh.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onBannerHidden() {
        setBottomMargin(0);
    }

    // The badge is touched only when there is something to clear.
    private void clearBadge() {
        if (completedItems.size() != 0) {
            footerBadge.setVisibility(View.GONE);
            completedItems.clear();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, DownloadService service) {
        downloadService = service;
        downloadListener = new ErrorCallback() {
            @Override
            public void onError(int type, String message) {
                // 17 is the value of Gravity.CENTER.
                TubeMate.this.messenger.showToast(message, 1, 17, 0);
            }
        };
        downloadService.addErrorCallback(downloadListener);
        downloadService.setItemListener(new DownloadService.ItemListener() {
            @Override
            public void onItemChanged(DownloadItem item) {
                if (item.rank == 1) {
                    // Completion handling is posted to handler, which was created with the
                    // activity, so addCompletedItem runs on that thread whatever thread reports
                    // the change. Only items whose state is 1 are forwarded.
                    TubeMate.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            TubeMate.this.addCompletedItem(item);
                        }
                    });
                }
            }
        });
        // If the service has not finished initializing, a progress dialog stays up until its
        // CompletionCallback calls back. Then the dialog is dismissed and purgeInvalidFiles runs.
        if (!downloadService.ready) {
            showProgress(getString(R.string.initializing_library) + " "
                    + getString(R.string.please_wait), false, false);
            downloadCallback = new DownloadService.CompletionCallback() {
                @Override
                public void onComplete() {
                    TubeMate.this.dismissProgress();
                    TubeMate.this.purgeInvalidFiles();
                }
            };
            downloadService.addCompletionCallback(downloadCallback);
            downloadService.startLoading();
        }
        // The download manager resolves stream URLs for the service, and the player controller
        // drives the service's player.
        downloadService.setStreamResolver(downloadManager);
        player.setMediaPlayer(downloadService.player);
        // When the activity is rebuilt during playback, the footer is filled in at once instead of
        // waiting for the next session change.
        if (downloadService.player.isPlaying()) {
            setFooterPlayerVisibility(View.VISIBLE);
            footerPlay.setImageResource(R.drawable.ic_media_pause);
            footerTitle.setText(player.mediaPlayer.getTitle());
        }
        mediaPlayerListener = new MediaPlayerListener() {
            @Override
            public void onSessionChanged(MediaPlayer mediaPlayer, PlaybackStateCompat state) {
                // The numbers are PlaybackStateCompat states: 0 and 2 are STATE_NONE and
                // STATE_PAUSED, and 3, 6 and 8 are STATE_PLAYING, STATE_BUFFERING and
                // STATE_CONNECTING.
                switch (state.getState()) {
                    case 0:
                    case 2:
                        TubeMate.this.footerPlay.setImageResource(R.drawable.ic_media_play);
                        break;
                    case 3:
                    case 6:
                    case 8:
                        // While the player is fullscreen the footer controls are made invisible
                        // instead of being updated.
                        if (!TubeMate.this.player.fullscreen) {
                            TubeMate.this.setFooterPlayerVisibility(View.VISIBLE);
                            TubeMate.this.footerPlay.setImageResource(R.drawable.ic_media_pause);
                            TubeMate.this.footerTitle.setText(TubeMate.this.player.mediaPlayer.getTitle());
                            break;
                        }
                        TubeMate.this.setFooterPlayerVisibility(View.INVISIBLE);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onVideoSizeChanged(MediaPlayer mediaPlayer, int what, int extra) {}

            @Override
            public void onError(MediaPlayer mediaPlayer, int what, int extra) {}

            @Override
            public void onPositionChanged(MediaPlayer mediaPlayer, long position) {}
        };
        downloadService.player.addListener(mediaPlayerListener);
        // Binds the media session to the service's playlist so that system media controls act on
        // the same player.
        mediaSessionHelper.bind(this, downloadService.player.playlist, downloadService.player.mediaSession);
        if (startIntent != null) {
            handleIntent(startIntent);
            startIntent = null;
        }
    }

    // Reconciles the service's download list with the media library once both are loaded. Entries
    // found in the library copy its data, finished files missing from it are probed for a
    // duration, and files without one are deleted. It does nothing once the activity is torn down.
    private void purgeInvalidFiles() {
        if(!ready) {
            if(mediaLibrary.loaded) {
                ArrayList<DownloadItem> downloads = downloadService.getDownloads();
                ArrayList<DownloadItem> itemsToDelete = new ArrayList<>();
                for (DownloadItem item : downloads) {
                    ArrayList<DownloadItem> originals;
                    int index;
                    boolean found = false;
                    // indexOf relies on DownloadItem.equals to pair a service entry with its
                    // library copy. Audio entries take the library's tags and duration. Video
                    // entries take the duration and give the library their source URL.
                    if(item.audioOnly) {
                        originals = mediaLibrary.getAudios();
                        index = originals.indexOf(item);
                        if(index >= 0) {
                            DownloadItem original = originals.get(index);
                            item.metadata = original.metadata;
                            item.endTime = original.endTime;
                            found = true;
                        }
                    }
                    else {
                        originals = mediaLibrary.getVideos();
                        index = originals.indexOf(item);
                        if(index >= 0) {
                            DownloadItem original = originals.get(index);
                            item.endTime = original.endTime;
                            original.url = item.url;
                            found = true;
                        }
                    }

                    // Only finished (rank 1) files missing from the library are probed. The
                    // retriever is released in every case.
                    if (item.rank == 1 && !found) {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        boolean failed = false;
                        try {
                            retriever.setDataSource(item.getFullPath());
                            item.endTime = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        } catch (Exception e) {
                            Logger.logError(e);
                            failed = true;
                        } finally {
                            try { retriever.release(); } catch (Exception e) { Logger.logError(e); }
                            // a file whose duration can't be read is removed
                            if(!failed && item.endTime > 0) {
                                // A readable duration above 0 keeps the file and registers it with
                                // the media scanner.
                                FileUtil.scanFile(this, item.getFullPath());
                            }
                            else {
                                try {
                                    File file = new File(item.getFullPath());
                                    // A file that cannot be written is left on disk and also stays
                                    // in the list.
                                    if(file.canWrite()) {
                                        file.delete();
                                        itemsToDelete.add(item);
                                    }
                                } catch (Exception e) {
                                    Logger.logError(e);
                                }
                            }
                        }
                    }
                }
                // Removed after the loop, because removing from the same list while iterating over
                // it would throw ConcurrentModificationException.
                if (itemsToDelete.size() > 0) {
                    downloads.removeAll(itemsToDelete);
                }
            }
            else {
                // media library not loaded yet: try again later
                final WeakReference<TubeMate> ref = new WeakReference<>(this);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TubeMate f = ref.get();
                        if (f != null) {
                            f.purgeInvalidFiles();
                        }
                    }
                }, 1 * 1000);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        serviceBound = false;
        finish();
    }

    private void bindDownloadService() {
        // serviceBound is set as soon as the bind is requested, before onServiceConnected has run.
        serviceConnector = new ServiceConnector<DownloadService>(this, this);
        serviceConnector.bind(DownloadService.class);
        serviceBound = true;
    }

    // Runs once per bind, guarded by serviceBound. Every callback this activity registered is
    // taken off the service before downloadService is cleared, so the service no longer holds this
    // activity's listeners.
    void unbindDownloadService() {
        if(serviceBound) {
            serviceBound = false;
            serviceConnector.unbind();
            downloadService.removeErrorCallback(downloadListener);
            downloadService.player.removeListener(mediaPlayerListener);

            downloadService.addErrorCallback(null);
            downloadService.removeObserver(null);
            downloadService.setStreamResolver(null);

            if (downloadCallback != null) {
                downloadService.removeCompletionCallback(downloadCallback);
                downloadCallback = null;
            }

            downloadService = null;
        }
    }

    private void initIntegrityCheck() {
        // Registers the runnable that NativeDownloadTask runs to show the modified-app warning.
        // The dialog cannot be cancelled. Its button opens the app host's page and, 2 s later,
        // finishes the activity with an uninstall request as the pending intent.
        AppConfig.downloadTask = new NativeDownloadTask(this, new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder b = new AlertDialog.Builder(TubeMate.this);
                String m = String.format("%s\n%s\n\n%s\n\n%s\n\n%s",
                        getString(R.string.it_is_modified_and_contain_virus),
                        getString(R.string.please_uninstall_and_reinstall_it),
                        "http://" + AppConfig.host,
                        getString(R.string.please_feedback_if_problem_continues),
                        getString(R.string.email));
                b.setMessage(m).setCancelable(false).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + AppConfig.host));
                            startActivity(i);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", AppConfig.packageName, null));
                                    // restartWithIntent only finishes now. onDestroy starts the
                                    // ACTION_DELETE intent for this package at its end.
                                    restartWithIntent(intent);
                                }
                            }, 2 * 1000);

                        } catch (Exception ignored) {
                        }
                    }
                });
                b.show();
            }
        });

        // The native listener answers every message with 0. Message id 5 also logs a test crash
        // event to analytics.
        NativeDownloadTask.setListener(new NativeDownloadTask.NativeListener() {
            @Override
            public int onMessage(int id, String message) {
                if (id == 5) {
                    if (analytics != null) {
                        analytics.logTestCrash();
                    }
                    return 0;
                }
                return 0;
            }
            @Override
            public int queryState() {
                return 0;
            }
        });
    }

    private void initAdLayout() {
        // The tracker forwards ad events to analytics, using the error message or string payload
        // as the label.
        adController  = new AdMediator(this, (LinearLayout) findViewById(R.id.main_ad_layout2), true);
        adController.setTracker(new AdTracker() {
            @Override
            public void trackEventWithData(AdMediator.AdNetwork network, int type, String action, Object data) {
                if(analytics != null) {
                    String label = null;
                    if(data instanceof Throwable) {
                        label = ((Throwable) data).getMessage();
                    }
                    else if(data instanceof String) {
                        label = (String) data;
                    }
                    analytics.logTrackedEvent(network.toString(), AdTracker.typeName(type), action, label);
                }
            }
        });
        adController.setEventListener(this);
        // The display callback pauses the current web view while a full-screen ad shows and
        // resumes it when the ad closes. Both are posted to the handler and skipped after
        // teardown.
        adController.setDisplayCallback(new AdMediator.DisplayCallback() {

            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdClosed2() {
                if(!ready) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(webView != null) {
                                webView.onResume();
                            }
                        }
                    });
                }
            }

            @Override
            public void onAdShown() {
                if(!ready) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(webView != null) {
                                webView.onPause();
                            }
                        }
                    });
                }
            }
        });
    }

    // Second stage of start-up. It sets up the address field, starts the remote config check,
    // clears the cache after a version change, handles the launch intent, binds the service,
    // checks the download folders, shows the first-run guide and starts the permission check.
    protected void initMainUi() {
        if(ready) {
            return;
        }

        PrefsHelper prefs = PrefsHelper.currentInstance();
        preferInternalPlayer = prefs.getBoolean("pref_player_internal", true);

        // Suggestions come from suggestionAdapter. Picking one, or pressing Enter, loads the field
        // through loadUrlFromInput.
        urlField.setAdapter(suggestionAdapter);
        urlField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The first touch of the field shows the tab guide until tabGuideShown is set.
                // Later touches restore searchQuery.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    if(!tabGuideShown) {
                        subtitleView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismissTabGuide();
                            }
                        });
                        tabGuide = h.b(TubeMate.this).b(h.b_2.CLICK)
                                .b(new f.a.g().a(getResources().getColor(android.R.color.holo_red_light)).b(getString(R.string.guide_main_tab)).c(Gravity.LEFT | Gravity.BOTTOM))
                                .b(new f.a.c_2().a(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dismissTabGuide();
                                    }
                                }))
                                .a(subtitleView);
                    }
                    else if(searchQuery != null) {
                        urlField.setText(searchQuery);
                    }
                }
                return false;
            }
        });
        urlField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                loadUrlFromInput();
            }
        });

        urlField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    loadUrlFromInput();
                    return true;
                }
                else if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    updateUrlField();
                    webView.requestFocus();
                }
                return false;
            }

        });

        if(prefs.getBoolean("l.fld", true)) {
            // l.fld defaults to true and is written as false the first time this runs.
            prefs.getEditor().putBoolean("l.fld", false).commit();
        }

        initAfterLoad();

        // If the activity was destroyed while the config check was being started, the rest of
        // start-up is skipped.
        if(ready) {
            return;
        }

        try {
            // The first run after an upgrade drops the saved last URL and clears the web cache, so
            // loadStartPage falls back to the default page. If reading the stored int throws, the
            // key is rewritten the same way, but the cache is not cleared.
            if (prefs.getInt("l.last_ver_code", 0) != AppConfig.versionCode) {
                prefs.getEditor().putInt("l.last_ver_code", AppConfig.versionCode).remove("l.last_url").commit();
                clearCache();
            }
        }
        catch(Exception e) {
            prefs.getEditor()
                 .remove("l.last_ver_code")
                 .putInt("l.last_ver_code", AppConfig.versionCode)
                 .remove("l.last_url")
                 .commit();
        }

        // handleIntent needs webView, which onCreate has already set. The service is bound only
        // afterwards, so intents that need it are parked in startIntent.
        handleIntent(getIntent());

        bindDownloadService();

        // From KitKat on, a folder that AppConfig.isAllowedPath rejects is reset to its default
        // under storageRoot, /Video for index 0 and /mp3 for index 1, and a toast names the new
        // folder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            for(int i = 0; i < 2; ++i) { //Video & Audio
                String key = i == 0 ? "pref_folder" : "pref_folder_audio";
                String defaultPath = AppConfig.storageRoot + (i == 0 ? "/Video" : "/mp3");
                String currentPath = prefs.getString(key, defaultPath);
                if(currentPath != null && !AppConfig.isAllowedPath(currentPath)) {
                    prefs.getEditor().putString(key, defaultPath).commit();
                    messenger.showToast(String.format("%s\n : %s", getString(R.string.kitkat_cant_access_external_storage), defaultPath));
                }
            }
        }

        mainGuideShown = prefs.getBoolean("l.guide.main", false);
        downloadGuideShown = prefs.getBoolean("l.guide.download", false);
        rightSwipeGuideShown = prefs.getBoolean("l.guide.right_swipe", false);
        rightGuideShown = prefs.getBoolean("l.guide.right", false);
        tabGuideShown  = prefs.getBoolean("l.guide.tab", false);

        // The main button is visible only while the main guide has not been shown yet.
        if(mainGuideShown) {
            fabMenu.mainFab.setVisibility(View.GONE);
        }
        else {
            fabMenu.mainFab.setVisibility(View.VISIBLE);
            showMainGuide();
        }

        // A new manager replaces the one made in onCreate. Its result arrives in onComplete or
        // onGiveUp.
        permissionManager = new PermissionManager(this);
        permissionManager.checkPermissions(this);
    }

    // Chooses the first page to load. The offline index page is used when offline home is set,
    // when there is no network, or when AppConfig.ytDisabled is set. Otherwise a new promoted link
    // is loaded, then the saved last URL, then the default site page. Any exception falls back to
    // the index page.
    private void loadStartPage() {
        String url = null;
        PrefsHelper prefs = PrefsHelper.currentInstance();
        if(prefs.getBoolean("pref_offline_home", false) || NetworkUtils.getNetworkType(this) == -1 || AppConfig.ytDisabled) {
            webView.loadUrl(AppConfig.indexUrl);
            return;
        }

        try {
            long e_my = prefs.getLong("l.e_my_ts", 0L);
            // l.e_my_ts holds a time in milliseconds. Until that time a fixed desktop-mode page is
            // loaded and a warning dialog is shown.
            if(e_my > System.currentTimeMillis()) {
                url = "http://www.youtube.com/?app=desktop&persist_app=1";
                messenger.newBuilder().setTitle(R.string.warning_cap)
                        .setMessage(R.string.youtube_mobile_has_crashed, "l.yt_err", null)
                        .setPositiveButton(android.R.string.ok)
                        .show();
            }
            else {
                String ids = prefs.getString("x.link", ".");
                if (!ids.equals(".")) { // x.link holds "<id>,<url>"
                    try {
                        int delimiter = ids.indexOf(',');
                        String adType  = ids.substring(0, delimiter);
                        int idx = Integer.parseInt(adType);
                        int old = prefs.getInt("l.x.link", 0);
                        // Each link id is used once. With x.link '7,<url>' and l.x.link 5, the URL
                        // is loaded and 7 is stored, so the same entry is skipped next time. An
                        // entry without a comma or with a non-numeric id is ignored.
                        if(idx > old) {
                            url = ids.substring(delimiter + 1);
                            prefs.getEditor().putInt("l.x.link", idx).commit();
                            if(analytics != null) {
                                analytics.logSelectContent(adType, AdTracker.typeName(1), "success_load");
                            }
                        }
                    } catch (Exception ignored) { }
                }

                if (url == null) {
                    url = prefs.getString("l.last_url", null);
                    // about:blank, the index page and an empty string are not restored. Anything
                    // that does not start with http is replaced by the default site page.
                    if("about:blank".equals(url) || AppConfig.indexUrl.equals(url) || "".equals(url)) {
                        url = null;
                    }
                    if (url == null || !url.startsWith("http")) {
                        url = Sites.formatUrl(1, 1, null);
                    }

                    // If the tab already shows that URL, ignoring a '/#/' segment, the method
                    // returns without reloading.
                    if (webView.getUrl() != null && webView.getUrl().replace("/#/", "/").equals(url)) {
                        return;
                    }
                }
            }

            webView.loadUrl(url);
        }
        catch(Exception e) {
            webView.loadUrl(AppConfig.indexUrl);
        }
    }

    // Turns the chosen format into a service download and hands it to AppConfig.downloadTask. The
    // service must be ready, and the requested format or its fallback must exist. Otherwise a
    // toast is shown and nothing is queued.
    private void queueDownload(VideoInfo videoInfo, int formatId) {
        if(downloadService == null || !downloadService.ready) {
            messenger.showToast(getString(R.string.initializing_library) + " " + getString(R.string.please_wait));
            return;
        }

        if(videoInfo == null) {
            messenger.showToast(R.string.failed_to_connect_server);
            return;
        }

        StreamFormat format = videoInfo.getFormatOrFallback(formatId);
        if(format == null) {
            messenger.showToast(R.string.failed_to_connect_server);
            return;
        }

        // For a table row whose extension is mp3, the requested id is kept even when the stream
        // found is a fallback. Other rows use the fallback format's own id.
        boolean exactFormat = (DownloadManager.findFormatRow(formatId)[1] == R.string.ext_mp3);

        int targetId = exactFormat ? formatId : format.formatId;
        DownloadItem item = downloadService.createDownload(videoInfo, buildSavePath(videoInfo, targetId), targetId);

        // Audio-only items get tags made from the sanitized channel text and two empty strings.
        if(item.audioOnly) {
            item.metadata = new SongTags(FileUtils.sanitizeFileName(videoInfo.channel), "", "");
        }

        // autoStart follows the enqueue checkbox in the format panel.
        if(autoStart) {
            item.selected = true;
        }
        AppConfig.downloadTask.startTask(videoInfo, item);
    }

    // Re-parses a stored download's page with type 3. onResult case 3 then applies the result to
    // the single item held by fabMenu. It is skipped while a parse dialog exists.
    private void startDownloadItem(DownloadItem item) {
        item.selected = false;
        if(progressDialog == null) {
            fabMenu.addItem(item);
            parseVideoWithType(new VideoInfo(item.type, item.url), 3);
        }
    }

    // Batch version of startDownloadItem. Each item becomes a VideoInfo in the related list of a
    // holder, with the file name as channel, and the holder is parsed with type 3. onResult case 3
    // matches results back to items by type and URL.
    public void parseList(ArrayList<DownloadItem> downloads) {
        if(progressDialog == null) {
            showProgress(getString(R.string.parsing_video), true, true);
            fabMenu.setItems(downloads);

            VideoInfo list = new VideoInfo();
            list.related = new ArrayList<>();
            for (DownloadItem item : downloads) {
                item.selected = false;
                VideoInfo info = new VideoInfo(item.type, item.url);
                info.channel = item.fileName;
                list.related.add(info);
            }
            downloadManager.startAsync(3, list, fabMenu);
        }
    }

    // Collects the downloads whose rank is 2 and re-parses them together through parseList.
    public void parseDownloadedAudio() {
        if(downloadService != null) {
            ArrayList<DownloadItem> items = downloadService.getDownloads();
            ArrayList<DownloadItem> audios = new ArrayList<>();
            for (DownloadItem download : items) {
                if (download.rank == 2) {
                    audios.add(download);
                }
            }
            parseList(audios);
        }
    }

    public void parseVideo(VideoInfo videoInfo) {
        parseVideoWithType(videoInfo, 1);
    }

    // Parses only when no progress dialog is showing and the format panel is closed. The page is
    // paused while parsing. onResult or a cancelled dialog resumes it.
    public void parseVideoWithType(VideoInfo videoInfo, int type) {
        if(progressDialog == null || !progressDialog.isShowing()) {
            if(fabMenu != null && !fabMenu.expanded) {
                webView.onPause();
                showProgress(getString(R.string.parsing_video), true, true);
                downloadManager.startAsync(type, videoInfo, fabMenu);
            }
        }
    }

    // Package and activity names come from the preferences j and k, with built-in defaults. If
    // that activity is not installed, AppConfig.openStore is called with 2 instead.
    private void openMediaConverter() {
        PrefsHelper prefs = PrefsHelper.currentInstance();
        String pkg = prefs.getString("j", "com.AndroidA.MediaConverter");
        String act = prefs.getString("k", "com.AndroidA.MediaConverter.MainActivity");

        if(!DeviceUtils.isActivityAvailable(this, pkg, act)) {
            AppConfig.openStore(this, 2);
        }
        else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName(pkg, act);
            startActivity(intent);
        }
    }

    protected void convertToMp3(final DownloadItem item) {
        // With useConverter the item goes to the download choice with 2001. Otherwise only a warning
        // dialog is shown.
        if(AppConfig.useConverter) {
            showDownloadChoice(2001, Collections.singletonList(item), null);
        }
        else {
            try {
                if (item.getFullPath() != null) {
                    String message = String.format("[%s]\n%s\n%s", getString(R.string.mp3_video_converter),
                            getString(R.string.device_doesnt_support_it),
                            getString(R.string.you_can_try_other_converter));

                    // The key no_again_convert_mp3 is passed with the warning. Any button except
                    // Cancel opens the converter app.
                    messenger.newBuilder().setTitle(R.string.warning_cap).setMessage(message, "no_again_convert_mp3", new DialogHelper.CheckBoxDialogListener() {
                        @Override
                        public void onConfirm(int which, boolean isItemCheck) {
                            if (which != DialogInterface.BUTTON_NEGATIVE) {
                                openMediaConverter();
                            }
                        }
                    }).setPositiveButton(R.string.convert).setNegativeButton(android.R.string.cancel).show();
                }
            } catch (Exception e) {
                //ignored
            }
        }
    }

    private void playDownload(final DownloadItem item, int type) {
        try {
            player.pausePlayback();

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + item.getFullPath()), type == 0 ? "audio/mp3" : "video/*");
            startActivity(intent);
        }
        catch(Exception e) {
            if (type == 1) {
                adController.showVideoInterstitial(new Runnable() {
                    @Override
                    public void run() {
                        if (player == null) {
                            return;
                        }
                        player.enqueueItem(type, item);
                    }
                });
            } else {
                player.enqueueItem(type, item);
            }
        }
    }

    // Uses the first package in AppConfig.subplayerPackages that is installed, in list order. If
    // none is installed, AppConfig.openStore is called with 0.
    private void openWithExternalPlayer(String filePath) {
        player.pausePlayback();

        String playerPkg = null;
        for (String pkg : AppConfig.subplayerPackages) {
            if (DeviceUtils.isPackageInstalled(this, pkg)) {
                playerPkg = pkg;
                break;
            }
        }
        if(playerPkg == null) {
            AppConfig.openStore(this, 0);
        }
        else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse("file://" + filePath);
            intent.setPackage(playerPkg);
            intent.setDataAndType(uri, "video/*");
            startActivity(intent);
        }
    }

    // Stores the item and info that startDownload later reads. Both arguments are cast, so an
    // object of another type throws ClassCastException here.
    @JavascriptInterface
    public void setPendingSelection(Object item, Object info) {
        currentItem = (DownloadItem)item;
        currentInfo = (VideoInfo)info;
    }


    public void clearCache() {
        // Runs only when external storage is mounted. Each of the three clean-ups is tried even
        // when an earlier one throws.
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
        // Each part gets the new configuration only if it exists. The player, tab manager and
        // drawer widths adapt to it.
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
        // Mode 1 is video and any other mode is audio. A video with enabled set first asks about
        // captions: Yes opens an external player, No plays internally, and Delete caption removes
        // the subtitle file and then falls through to the No branch. Every video path waits for a
        // video interstitial first.
        try {
            if (mode == 1 && item.enabled) {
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
            // Any exception while starting playback becomes a toast that includes the exception
            // text.
            messenger.showToast(String.format("%s : %s", getString(zendenia.tubemate.v4.R.string.can_not_play), e.toString()));
        }
    }

    //########################################################################################################################
    public void reloadPage(boolean useCache, boolean cleanUp) {
        // useCache clears cache, cookies and the temp directory first. cleanUp loads
        // Sites.buildSearchUrl for the current page instead of reloading it.
        if (useCache) clearCache();
        if (cleanUp) webView.loadUrl(Sites.buildSearchUrl(webView.getUrl(), 1, null));
        else webView.reload();
    }

    //########################################################################################################################
    private ArrayList<VideoInfo> wrapInList(VideoInfo item) {
        // A holder with related items stands for a whole list, so that list is used as it is. A
        // single item is wrapped in a new one-element list.
        ArrayList<VideoInfo> reply;
        if (item.related == null) {
            reply = new ArrayList<>();
            reply.add(item);
        } else reply = item.related;
        return reply;
    }

    //########################################################################################################################
    private void playUrl(String url, String title) {
        // Wraps a plain URL as one item with a single format 90000, labelled normal quality and
        // built from the item's id, and queues it in the internal player.
        VideoInfo item = new VideoInfo(0, url);
        item.channel = title;
        item.addFormat(90000, item.id, getString(zendenia.tubemate.v4.R.string.normal_quality));
        player.enqueueItems(1, wrapInList(item), 90000);
    }

    //########################################################################################################################
    protected void playStream(final ArrayList<VideoInfo> list, final int formatId) {
        // Nothing happens for a null or empty list. The rest runs after the video interstitial,
        // and only while the activity is not stopped.
        if (list == null || list.size() == 0) return;
        adController.showVideoInterstitial(new Runnable() {
            @Override
            public void run() {
                if (stopped) return;
                // Formats that need a separate audio stream (getDashAudioItag above 0) go to the
                // ExoPlayer manager, which exists only on API 16 and later.
                if (DownloadManager.getDashAudioItag(formatId) > 0) {
                    if (exoPlayer == null) {
                        showMessageWithAction(zendenia.tubemate.v4.R.string.not_supported, null);
                        return;
                    }
                    player.pausePlayback();
                    exoPlayer.setPlaylist(list, formatId);
                } else {
                    PrefsHelper p = PrefsHelper.currentInstance();
                    // Lists, and single items when pref_player_internal is set, play internally. A
                    // single item otherwise goes to an external app flagged with the TubeMate
                    // extra, and falls back to the internal player if no app accepts it.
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
                                intent.putExtra(Intent.EXTRA_TITLE, item.channel);
                                startActivity(intent);
                            } catch (Exception e) {
                                player.enqueueItems(1, list, formatId);
                            }
                        }
                    }
                }
                // Analytics logs the first item and format whatever player was chosen.
                if (analytics != null) {
                    analytics.logVirtualCurrencySpend(list.get(0), formatId, false, null, TubeMate.this);
                    analytics.logAddToCart(1, "Video");
                }
            }
        });
    }

    //########################################################################################################################
    private void checkDataUsage(final ArrayList<VideoInfo> list, final int formatId) {
        // Warns before streaming on a network that is not Wi-Fi when the first item's format holds
        // a bitrate value above 10 * 1024000 = 10,240,000. If the format is missing, the exception
        // skips the warning and playback starts directly.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        try {
            long fileSize = list.get(0).getFormat(formatId).bitrate;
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
        // OK stores pref_player_internal as true and the external-player button stores false. A
        // neutral result keeps the preference. In every case playback continues through
        // checkDataUsage.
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
        // setIntent keeps getIntent up to date. The handling itself is posted to the handler
        // instead of running inside onNewIntent.
        setIntent(intent);
        handler.post(new Runnable() {
            @Override public void run() { handleIntent(intent); }
        });
    }

    //########################################################################################################################
    @Override
    protected void onSaveInstanceState(Bundle out) {
        // Saves the current tab's history and both drawers' fragment state. Other tabs are not
        // saved.
        super.onSaveInstanceState(out);
        webView.saveState(out);
        drawer.saveState(out);
    }

    //########################################################################################################################
    @Override
    protected void onDestroy() {
        // Teardown order: the flags first, so that late callbacks bail out, then the player and
        // service binding, the current web view and its wrapper, listeners and helpers, and the
        // handler last. An exception in the middle is logged, and the remaining steps inside the
        // try are skipped.
        AppConfig.started = false;
        stopped = true;
        ready = true;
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
            // Only the script bridge of the most recently created tab is held in jsInterface and
            // destroyed here.
            jsInterface.onDestroy();
            jsInterface = null;
            container.removeView(swipeRefresh);
            // removeOnGlobalLayoutListener exists from API 16. Older versions use the deprecated
            // name.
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
                // freeMemory is invoked by reflection, and failures are ignored.
                Reflect.invokeMethod(webView, "freeMemory");
            } catch (Exception e) {}
            webView.destroy();
            webView.setOnTouchListener(null);
            swipeRefresh = null;
            webView = null;
            container = null;
            suggestionAdapter.release();
            suggestionAdapter = null;

            urlField.setAdapter(null);
            urlField.setOnTouchListener(null);
            urlField.setOnItemClickListener(null);
            urlField.setOnKeyListener(null);
            urlField.destroyDrawingCache();
            urlField = null;

            progressBar.setOnTouchListener(null);
            progressBar = null;

            if (adController != null) {
                adController.destroy(); adController = null;
            }
            if (adManager != null) {
                adManager.release(); adManager = null;
            }

            setTitle(null);
            moreMenu.release();
            moreMenu = null;

            analytics = null;

            downloadManager.release();
            downloadManager = null;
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
            footerBadge = null;
            footerPrevious = null;
            footerForward = null;
            footerTitle = null;
            footerPlay = null;
            overlayContainer = null;
            clickHandler = null;
            gestureDetector = null;
            completedItems.clear();
            completedItems = null;
            playlistManager = null;
            startIntent = null;
            downloadPrompts.release(); downloadPrompts = null;
            inflater = null;
            pageTitle = null;
            if (serviceConnector != null) {
                serviceConnector.release(); serviceConnector = null;
            }
            mediaPlayerListener = null;
            connectivityManager = null;
            tabFlags.clear(); tabFlags = null;
            checkStates.clear(); checkStates = null;
            emptyView = null;
            messenger.release(); messenger = null;
            browserCallbacks.cancelPendingTasks(); browserCallbacks = null;
            // shutdown lets tasks already queued in the executor run, but accepts no new ones.
            executor.shutdown(); executor = null;
            workQueue.clear(); workQueue = null;
            historyStore = null;
            downloadListener = null;
            // handler is cleared last. onJavaScript checks it for null because script callbacks
            // can still arrive after this point.
            handler = null;

            System.gc();
            // The intent stored by restartWithIntent is started at the very end. A null
            // pendingIntent means the activity simply exits.
            if (pendingIntent != null) startActivity(pendingIntent);
        } catch (Exception e) {
            Logger.logError(e);
        }
        super.onDestroy();
    }

    //########################################################################################################################
    @Override
    public void onJavaScript(final int action, final String[] args) {
        // Bridge from page scripts. Each call is posted to the handler and dropped if the activity
        // has stopped by then. action selects how args is read.
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override public void run() {
                if (stopped) return;
                switch (action) {
                case 0: {
                    // Action 0: args holds a media URL and the page title. Ad URLs are ignored.
                    // Site 3 builds the item with that site's extractor, and other sites from URL,
                    // title and page URL. The item is reported as not opened, so the format panel
                    // does not open by itself.
                    String url = args[0];
                    String title = args[1];
                    String cur = webView.getUrl();
                    if (title != null) pageTitle = title;
                    if (url == null || TubeWebViewClient.isAdUrl(url))
                        break;
                    int site = Sites.detectSite(cur, false);
                    VideoInfo item = site == 3
                            ? YoukuExtractor.createItem(url, cur)
                            : new VideoInfo(0, url, title, webView.getUrl());
                    browserCallbacks.onItemReady(item, false);
                    break;
                }
                case 1:
                    // Action 1 shares the page with the given title, and action 2 shows the title
                    // dialog of the download prompts.
                    showShareDialog(args[0]); break;
                case 2:
                    downloadPrompts.showTitleDialog(args[0]); break;
                case 3:
                    if (args[0].indexOf("<video") != -1) {}
                    break;
                case 4: {
                    // Answers a page function with one letter per package name. Args
                    // {'cb','p1','p2'} with only p1 installed load javascript:cb('TF').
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
                        // A redirect link carries the real URL in its src query parameter, which
                        // is decoded as UTF-8. A decoding error keeps the undecoded link.
                        if (url.contains("m.facebook.com/video_redirect")) {
                            try {
                                url = URLDecoder.decode(WebUtils.getQueryParam(args[1], "src"), "utf-8");
                            } catch (UnsupportedEncodingException e) {}
                        }
                        // A label that starts with n is replaced by an empty one. The single
                        // stream gets format id 90000, and the item is reported as opened.
                        item.putFormat(new StreamFormat(90000, url, args[2].startsWith("n") ? "" : args[2]));
                        if (args[3] != null && args[3].length() > 0)
                            item.description = args[3];
                        browserCallbacks.onItemReady(item, true);
                    }
                    break;
                case 7:
                    if (args[1] != null) {
                        try {
                            // Action 7: the id is the third piece of args[0] split on '/', so
                            // 'a/b/c' gives 'c'. Any error, such as a path with fewer pieces,
                            // drops the item.
                            String[] s = args[0].split("/");
                            VideoInfo item = new VideoInfo(12, s[2], args[2], null);
                            String videoUrl = args[1];
                            item.putFormat(new StreamFormat(90000, videoUrl, ""));
                            browserCallbacks.onItemReady(item, true);
                        } catch (Exception e) {}
                    }
                    break;
                case 10:
                    // Action 10 passes the raw args to the download manager.
                    downloadManager.onDashResult(args);
                    break;
                }
            }
        });
    }

    //########################################################################################################################
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Any touch on a registered view first hides the more menu. Footer touches also go to the
        // swipe detector. Returning false lets clicks and scrolling continue.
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
            gestureDetector.onTouchEvent(event);
            break;
        }
        return false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    // --------------------------------------------------------------------------------------------------------------------------------

	protected void handleServiceResult(final Intent intent) {
		// Processes a result intent from an external conversion or a service job. Without a bound
		// service the intent is parked in startIntent for onServiceConnected. RESULT 0 means
		// success, CMD names the finished command and ID the download, with 0 meaning none.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(downloadService == null) {
					startIntent = intent;
				} else {
					final PrefsHelper prefs = PrefsHelper.currentInstance();
					// A negative l.ffmpf is reset to 1 whenever a result arrives.
					if(prefs.getInt("l.ffmpf", 0) < 0) {
						prefs.putInt("l.ffmpf", 1).commit();
					}
					final int cmd = intent.getIntExtra("CMD",0);
					final int id = intent.getIntExtra("ID",0);
					DownloadItem item = id == 0 ? null : downloadService.findDownloadById(id);
					if(intent.getIntExtra("RESULT",1) == 0) {												// success
						switch(cmd) {
							case -9:
							case -8:
							case -5:
							case -3:
							case -2:
								// For these commands a download that is already finished (rank 1)
								// is left alone. Otherwise they fall through to the -4 handling.
								if(item != null && item.rank == 1)	return;
							case -4:
								// Without an ID the item is looked up by its OUTPUT path, or
								// created for that path. If that fails the result is dropped.
								if(item == null) {
									final String output = intent.getStringExtra("OUTPUT");
									item = downloadService.findDownload(output);
									if(item == null) {
										try	{
											item = new DownloadItem(output);
										} catch (Exception ex) {
											return;
										}
									}
								} else {
									final String fullPath = item.getFullPath();
									final String output = intent.getStringExtra("OUTPUT");
									// When OUTPUT differs from the item's file: for -2, -8 and -9
									// the item moves to the output, and its old file, the matching
									// .smi file and, with DEL_INPUT, every ':'-separated INPUT
									// path are deleted. Other commands copy the output over the
									// item's file and ask the producing app to delete its copy.
									if(output != null && output.trim().length() > 0 && !output.equals(fullPath))	{
										try	{
											if(cmd == -2 || cmd == -8 || cmd == -9) {
												item.setPath(output);
												try	{
													downloadService.removeDownload(item);
												} catch (Exception ex) {}
												handler.post(new Runnable() {
													@Override
													public void run() {
														(new File(fullPath)).delete();
														(new File(fullPath.substring(0, fullPath.lastIndexOf(".")) + ".smi")).delete();
														if(intent.getBooleanExtra("DEL_INPUT",false)) {
															final String inputs = intent.getStringExtra("INPUT");
															if(inputs != null)
																for(String path : inputs.split(":"))
																	(new File(path)).delete();
														}
													}
												});
											} else {
												FileUtils.copyFile(new File(output), new File(fullPath));
												int appIndex = -1;
												// appIndex is 1 when the output path contains the
												// second converter package name, and 0 when the item
												// folder contains the first. Otherwise it stays -1,
												// the array access throws, and the catch ends the
												// case.
												if(output.contains(AppConfig.mcPackages[1]))
													appIndex = 1;
												else if(item.folder.contains(AppConfig.mcPackages[0]))
													appIndex = 0;
												final Intent deleteIntent = new Intent("DELETE_FILE");
												deleteIntent.putExtra("FILE", output);
												deleteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												deleteIntent.setClassName(AppConfig.mcPackages[appIndex], AppConfig.mcPackages[appIndex] + (appIndex == 0 ? ".MainActivity": ".BaseActivity"));
												startActivity(deleteIntent);
											}
										} catch (Exception ex) {
											// Leaving the switch skips the size update, the toast
											// and the badge. Observers are still notified.
											break;
										}
									}
								}
								// Both size fields are read from the file again because it has
								// been rewritten. Command -4 only saves the size, and every other
								// command finishes the download in the service.
								item.size = item.fileSize = new File(item.getFullPath()).length();
								messenger.showToast(getString(R.string.completed) + "\n : "+item.getFullPath(), 1, 17, 0);
								if(cmd != -4)
									downloadService.onDownloadFinished(item, false);
								else {
									downloadService.saveSize(item);
								}
								addCompletedItem(item);
								break;

							case -7: {
								// Command -7 produced a new file. It is added as a finished item
								// (rank 1) with the source item's type and URL when known, dated
								// now, scanned and added to the library. A missing file or an
								// error is ignored.
								final String output = intent.getStringExtra("OUTPUT");
								final File file = new File(output);
								if(file.isFile()) {
									try	{
										final DownloadItem cItem = new DownloadItem(output);
										cItem.size = cItem.fileSize = file.length();
										if(item != null)
											cItem.type = item.type;
										if(item != null)
											cItem.url = item.url;
										cItem.rank = 1;
										cItem.setDate(System.currentTimeMillis());
										downloadService.addOrUpdateDownload(cItem, true);
										FileUtil.scanFile(TubeMate.this, cItem.getFullPath());
										mediaLibrary.addItem(cItem);
										messenger.showToast(getString(R.string.completed) + ": " + cItem.getFullPath());
									} catch (Exception e) {
									}
								}
								break;
							}
						}
						// Observers are notified after every successful result, including commands
						// not handled above.
						downloadService.notifyObservers();
					} else {
						// Failure: the ERROR extra is shown in a toast and, when the item is
						// known, is posted as its status.
						final String str = (getString(R.string.error) + "(" + intent.getStringExtra("ERROR") + ")");
						if(item != null)
							downloadService.postStatus(item, str);
						messenger.showToast(item == null ? str : String.format("%s: %s", str, item.getFullPath()));
					}
				}
			}
		});
	}

	private void addCompletedItem(final DownloadItem cItem) {
		// contains relies on DownloadItem.equals, so an item reported both by the service listener
		// and by a result intent is counted once. Three different finished items show 3 on the
		// badge.
		if(!completedItems.contains(cItem)) {
			completedItems.add(cItem);
			footerBadge.setText(String.valueOf(completedItems.size()));
			footerBadge.setVisibility(View.VISIBLE);
		}
	}

	// activity lifecycle related ops.........................................................
	@Override
	protected void onPause() {
		// CookieSyncManager is needed only before Lollipop, where cookie syncing is explicit.
		// onResume starts it again.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			CookieSyncManager.getInstance().stopSync();
		if(player != null)
			player.onActivityPause();
		webView.onPause();
		// Leaving the screen also clears the keep-screen-on flag and cancels its pending clear
		// task.
		browserCallbacks.updateScreenLock(true);
		if(adController != null)
			adController.pause();
		if(adManager != null)
			adManager.pause();
		super.onPause();
		if(exoPlayer != null)
			exoPlayer.onPause();
	}
	
	@Override
	protected void onResume() {
		// A language change restarts the activity so that attachBaseContext applies the new
		// locale. The restart is posted to the handler instead of running inside onResume.
		if(AppConfig.localeChanged) {
			handler.post(new Runnable() {
						@Override
						public void run() {
							AppConfig.localeChanged = false;
							restartWithIntent(new Intent(TubeMate.this, TubeMate.class));
						}
					}
			);
		}
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			CookieSyncManager.getInstance().startSync();
		if(player != null) {
			player.onActivityResume();
			// During fullscreen playback the page and ads stay paused. The player's own resume has
			// already run.
			if(!player.fullscreen) {
				webView.onResume();
				if(adController != null)
					adController.resume();
				if(adManager != null)
					adManager.resume();
			}
		}
		super.onResume();
		if(exoPlayer != null)
			exoPlayer.onResume();
	}

	private void restartWithIntent(final Intent intent) {
		// Finishes now and keeps the intent for onDestroy to start. A null intent means plain
		// exit.
		finish();
		pendingIntent = intent;
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
	protected void onStop() {
		// Stores the current URL as l.last_url for loadStartPage, with '/#/' collapsed on URLs of
		// one fixed host. When the exit dialog has set clearLastUrl, the key is removed instead.
		if(webView != null && webView.getUrl() != null) {
			webView.stopLoading();
			String strUrl = webView.getUrl();
			if(strUrl.contains("youtube.com")) {
				strUrl = strUrl.replace("/#/", "/");
			}
			final PrefsHelper prefs = PrefsHelper.currentInstance();
			if(clearLastUrl)
				prefs.remove("l.last_url");
			else
				prefs.putString("l.last_url", strUrl);
			prefs.commit();
			System.gc();
		}
		super.onStop();
		if(exoPlayer != null)
			exoPlayer.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
		if(exoPlayer != null)
			exoPlayer.onStart();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if(requestCode == PermissionManager.OVERLAY_REQUEST_CODE) {
			// After the overlay permission screen returns, the permission check runs again.
			permissionManager.checkPermissions(TubeMate.this);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Menu are always consumed. Back goes through handleBackPress, and Menu toggles
		// the more menu.
		boolean b = true;
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK :
				handleBackPress();
				break ;
			case KeyEvent.KEYCODE_MENU :
				if(moreMenu.isMenuVisible()) {
					moreMenu.hideMenu();
				} else {
					moreMenu.buildMenuItems();
				}
				break;
			default:
				b = super.onKeyDown(keyCode, event);
				break;
		}
		return b;
	}

	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
			case R.id.toolbar_tab_button:
				// Before the tab overview opens, the current tab's item flag is stored at its
				// index, or appended if the list is shorter. onPageChanged reads it back when the
				// tab is shown again.
				webView.onPause();
				if(tabFlags.size() > currentTabIndex)
					tabFlags.set(currentTabIndex, currentTabFlag);
				else
					tabFlags.add(currentTabFlag);
				pager.show();
				if (fabMenu.expanded)
					fabMenu.collapseMenu();
				if(!tabGuideShown)
					dismissTabGuide();
				break;

			case R.id.toolbar_drawer_button:
				drawer.openDrawer(Gravity.START);
				break;
			case R.id.toolbar_more_button:
			case R.id.drawer_more:
				if(moreMenu.isMenuVisible()) {
					moreMenu.hideMenu();
				} else {
					moreMenu.buildMenuItems();
				}
				break;
			case R.id.main_fab:
				// The main button cancels an open panel. Otherwise it parses the item detected in
				// the current tab.
				if (fabMenu.expanded) {
					fabMenu.collapseMenu();
				} else {
					parseVideo(browserCallbacks.currentItem);
				}
				break;
			case R.id.footer_previous:
				webView.navigateBack();
				break;

			case R.id.footer_forward:
				webView.navigateForward();
				break;

			case R.id.footer_play:
				// Expects the service to be bound. The button toggles the service player between
				// playing and paused.
				if(downloadService.player.isPlaying())
					downloadService.player.pause();
				else
					downloadService.player.start();
				break;
			case R.id.footer_mlist:
				drawer.openDrawer(Gravity.END);
				break;
			case R.id.footer_title:
				// The footer title passes -1 to setFullscreen, while the tm.P intent and menu id
				// 13 pass 0.
				player.setFullscreen(-1);
				break;
		}
	}

	public void handleMenuAction(final int menuId, final List<DownloadItem> items) {
		// Dispatches drawer and fragment menu commands on a list of downloads. The list must not
		// be empty, because its first item is read at once. 1001 and 1002 break out of the switch
		// into the play code below, and every other case returns.
		final DownloadItem firstItem = items.get(0);
		if (!ready) {
			switch (menuId) {
			case 1001:
				break;
			case 1002:
				// 1002 first releases a fullscreen player, then joins the play path.
				if (player.fullscreen)
					player.scheduleRelease();
				break;
			case 1008:
				List<QueueEntry> entries = new ArrayList<>();
				for(DownloadItem item : items) {
					entries.add(new QueueEntry(item));
				}
				playlistManager.showPlaylistChooser(this, entries);
				return;
			case 1010:		try	{
				startDownloadItem(firstItem);
			} catch (Exception e) {}return;
			case 1011:downloadService.pauseTask(firstItem);	return;
			case 1014:
				// 1014 converts with the value in column 4 of the format's row, when that value is
				// not 0.
				final int[] format = DownloadManager.findFormatRow(firstItem.quality);
				if (format != null && format[4] != 0)
					showConverterMessage(firstItem, format[4]);
				return;
			case 1020:
				// 1020 asks before removing. The checkbox, checked by default through
				// l.delete_file, decides whether the files are also deleted from the device. The
				// items leave the service list, the library and every playlist.
				messenger.newBuilder().setTitle(R.string.warning_cap)
						.setCheckBoxMessage(getString(R.string.do_you_really_want_remove_it), "l.delete_file", getString(R.string.delete_file_from_device), false, new DialogHelper.CheckBoxDialogListener() {
							@Override
							public void onConfirm(int which, boolean value) {
								if(which == DialogInterface.BUTTON_POSITIVE) {
									downloadService.removeDownloads(items, value, true);
									mediaLibrary.deleteItems(items, false);
									playlistManager.removeVideos(items);
								}
							}

							@Override
							public void bindCheckBox(CheckBox checkBox, String key) {
								super.bindCheckBox(checkBox, key);
								checkBox.setChecked(PrefsHelper.currentInstance().getBoolean(key, true));
							}
						}).setPositiveButton(R.string.yes).setNegativeButton(R.string.no).setCancelable(true).show();
				return;
			case 1022:downloadService.deleteSubtitleFile(firstItem);	return;
			case 1023:renameItem(firstItem);	return;
			case 1025:moveItems(items);	return;
			case 1030:
				// 1030 does not load local items (url 'local'), but the right drawer closes either
				// way.
				if (firstItem != null && firstItem.url != null && !firstItem.url.equals("local"))
					webView.loadUrl(DownloadManager.buildStreamUrl(firstItem));
				drawer.closeDrawer(Gravity.END);
				return;

			case 2001:
				// 2001 starts the conversion with -7 as its parameter, the command whose result
				// handleServiceResult adds as a new file.
				showConverterMessage(firstItem, -7);
				if (analytics != null)analytics.logAddToCart(5, "mp3");
				return;

			case 2002:
				if (firstItem != null) {
					showDownloadChoice(2002, items, null);
				}
				return;
			default:
				return;
			}
			// Play path: a running ExoPlayer playback stops, and the item plays once the right
			// drawer has closed.
			if (exoPlayer != null && exoPlayer.isPlaying) {
				exoPlayer.stopPlayback();
			}
			drawer.openDrawerThen(Gravity.END, new Runnable() {
					@Override
					public void run() {
						try {
							// Only 1001 on a file whose extension is not audio plays as video
							// (mode 1). 1002, or any audio file, plays as audio (mode 0).
							final boolean asVideo = menuId == 1001
									&& !DownloadItem.isAudioExtension(firstItem.getExtension());
							playItem(firstItem, asVideo ? 1: 0);
							for (PlaylistListener listener : playlistManager.listeners) {
								listener.onPlaylistsChanged();
							}
							if (analytics != null)
								analytics.logAddToCart(2, DownloadItem.isAudioExtension(firstItem.getExtension()) ? "Audio": menuId == 1002 ? "AsAudio": "Video");
						} catch (Exception e) {
						}
					}
				});
		}
	}

	private void showConverterMessage(final DownloadItem item, final int width) {
		// ConverterLauncher.convertItem returns 1 when the conversion could start. -1 gets the
		// install message, and any other value gets the upgrade message naming the converter app.
		final int convert = ConverterLauncher.convertItem(this, width, item);
		if (convert != 1) {
			final String format = convert == -1 ? String.format("[%s]\n%s\n%s\n%s", getString(R.string.mp3_video_converter), getString(R.string.required_for_1080), getString(R.string.install_it_first), getString(R.string.if_not_supported_please_turn_off)) : String.format("%s\n - %s", getString(R.string.you_need_to_upgrade), DeviceUtils.getAppLabel(this, AppConfig.mcPackages[AppConfig.mcIndex]));
			showConverterDialog(format);
		}
	}

	  private void renameItem(final DownloadItem item) {
		  // Opens an input prefilled with the file's base name. The service renames the download
		  // only if it is still bound when the user confirms.
		  messenger.newBuilder().setTitle(R.string.rename).setInput(item.getBaseName(), new ValueCallback() {
			  @Override
			  public void onReceiveValue(final Object value) {
				  rename((String) value);
			  }
	  
			  public void rename(final String name) {
				  if (downloadService != null) {
					  downloadService.renameDownload(item, name);
				  }
			  }
		  }).show();
	  }
	

	@Override
	public boolean onSearchRequested() {
		webView.getUrl();
		final String original;
		try {
			original = URLDecoder.decode(WebUtils.getQueryParam(webView.getUrl(), "q"));
		} catch (Exception e) {
			startSearch("", true, null, false);
			return false;
		}
		startSearch(original, true, null, false);
		return false;
	}
	
	private void handleBackPress() {
		// Back closes the top-most layer in this order: the expanded format panel, an open drawer
		// unless its page consumes Back, ExoPlayer playback, the fullscreen player, the overlay
		// player, the more menu, a web custom view, then the tab's history. It does nothing while
		// the exit dialog is up or the sliding view is not at its start.
		if(ready)
			return;
		if(fabMenu.expanded) {
			fabMenu.collapseMenu();
		} else if(drawer.isAnyDrawerOpen()) {
			Fragment page = drawer.getCurrentPage();
			if(!(page instanceof BaseFragment) || !((BaseFragment)page).handleBackPress())
				drawer.closeDrawers();
		} else if (exoPlayer != null && exoPlayer.isPlaying) {
			exoPlayer.stopPlayback();
		} else if (player.fullscreen) {
			player.scheduleRelease();
		} else if(player.overlayContainer.getChildCount() != 0) {
			player.hidePlayer();
		} else if(moreMenu.isMenuVisible()) {
			moreMenu.hideMenu();
		} else if(blocked || !isFullScreen()) {
			return ;
		} else if (webView.isCustomViewShown()) {
			webView.hideCustomView();
		} else if (webView.navigateBack()) {
		} else {
			// At the start of history, a tab opened by prepareWebView is closed. Any other tab
			// asks whether to exit.
			if(checkStates.get(currentTabIndex))
				browserCallbacks.attachWebView(webView);
			else
				showExitDialog();
		}
	}

	public static boolean isFullScreen() {
		// Delegates to the sliding view's position. handleBackPress ignores Back unless this is
		// true.
		return SlidingScrollView.isAtStart();
	}
  
	private void initPager() {
		// Tab switches update the counter on the tab button, so 12 tabs show 9+ and 3 show 3. They
		// restore the button from tabFlags and make the shown view current. A removed page first
		// loads the index page, then is destroyed, and its entries leave both lists.
		pager = new MultiPagePreviewManager(this, overlayContainer,
				webView,
				new MultiPagePreviewManager.PreviewCallback() {
					@Override
					public void onPageChanged(final View view, final int pageCount, final int index) {
						subtitleView.setText(pageCount > 9 ? "9+": String.valueOf(pageCount));
						((NestedScrollWebView)view).onResume();
						if(webView != view) {
							currentTabIndex = index;
							currentTabFlag = tabFlags.get(index);
							if(currentTabFlag)
								fabMenu.show();
							else
								fabMenu.hide();
							setWebView((NestedScrollWebView) view, true);
						}
					}

					@Override
					public View createPage() {
						return createWebView();
					}

					@Override
					public boolean canRemovePage(View view) {
						((WebView)view).loadUrl(AppConfig.indexUrl);
						return true;
					}
					@Override
					public void onPageRemoved(final View view, final int index) {
						((NestedScrollWebView)view).destroy();
						tabFlags.remove(index);
						checkStates.remove(index);
					}
				});
	}

	private NestedScrollWebView createWebView() {
		// Builds one tab. Its web client and chrome client report to browserCallbacks, a
		// fullscreen video bar with a back button is supplied, the page gets the 'tubemate' script
		// interface, and the new tab's entries are appended to tabFlags and checkStates.
		final NestedScrollWebView webView = new TubeWebView(this);
		final WebSettings settings = webView.getSettings();
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(true);
		webView.setWebViewClient(new TubeWebViewClient(this, browserCallbacks));
		TubeChromeClient chromeClient = new TubeChromeClient(this, webView, browserCallbacks) {
					@Override
					public void onReceivedTitle(WebView view, String title) {
						super.onReceivedTitle(view, title);
						pageTitle = title;
					}
				};
		final RelativeLayout controlsBar = (RelativeLayout) inflater.inflate(R.layout.webview_full_screen_toolbar, null);
		final ImageView backButton = (ImageView) controlsBar.findViewById(R.id.fullscreen_custom_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				webView.hideCustomView();
			}
		});

		chromeClient.setCustomViewContainer(controlsBar);
		chromeClient.setVideoLoadingView(inflater.inflate(R.layout.webview_full_screen_progress, null));
		chromeClient.setProgressListener(browserCallbacks);
		chromeClient.setDialogConfig(browserCallbacks);

		webView.setDownloadListener(browserCallbacks);
		webView.setWebChromeClient(chromeClient);
		// Each tab gets its own bridge, and jsInterface is overwritten with the newest one.
		jsInterface = new ScriptBridge(this);
		webView.addJavascriptInterface(jsInterface, "tubemate");
		downloadManager.attachWebView(webView);
		tabFlags.add(false);
		checkStates.add(false);
		return webView;
	}
	

  private void setWebView(final NestedScrollWebView nextWebView, final boolean freshVisit) {
    // Swaps in the given tab. The old wrapper is emptied and removed. The new view is wrapped in a
    // fresh pull-to-refresh layout with the saved bottom margin and inserted at index 0, below the
    // container's other children.
    if (webView != null) {
      ViewGroup group = (ViewGroup) webView.getParent();
      group.removeAllViews();
      container.removeView(group);
    }

    if (webView != null)
      webView.setOnTouchListener(null);
    webView = nextWebView;
    webView.setOnTouchListener(this);

    swipeRefresh = new ScrollAwareSwipeRefreshLayout(getApplicationContext());
    swipeRefresh.setDistanceToTriggerSync(
            (int) getResources().getDimension(R.dimen.webview_refresh_distance));
    swipeRefresh.setOnRefreshListener(browserCallbacks);
    swipeRefresh.addView(webView, new ViewGroup.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    params.bottomMargin = bottomInset;
    container.addView(swipeRefresh, 0, params);
    webView.requestFocus();

    String nextUrl = webView.getUrl();
    // A new tab without a URL loads the index page after 500 ms if it is still empty then. A view
    // that has a URL only updates the address field.
    if (nextUrl == null) {
      if (freshVisit) {
        webView.postDelayed(new Runnable() {
          public void run() {
            if (webView.getUrl() == null)
              webView.loadUrl(AppConfig.indexUrl);
          }
        }, 500);
      }
    } else {
      updateUrlField();
    }
  }

  private void updateUrlField() {
    // On API 17 and later, setText with false sets the text without filtering suggestions. Older
    // versions set it and then close the suggestion list.
    if (Build.VERSION.SDK_INT >= 17)
      urlField.setText(webView.getUrl(), false);
    else {
      urlField.setText(webView.getUrl());
      urlField.dismissDropDown();
    }
  }

  private void loadStatsPage() {
    // Loads the app host's u.jsp page with market name, language, country and version code as
    // query parameters.
    runOnUiThread(new Runnable() {
      public void run() {
        webView.loadUrl("http://" + AppConfig.host
                  + "/u.jsp?m=" + AppConfig.marketName
                  + "&l=" + AppConfig.locale.getLanguage()
                  + "&c=" + AppConfig.locale.getCountry()
                  + "&vc=" + AppConfig.versionCode);
      }
    });
  }

  private void scanFolder(final String folder) {
    // Skips null and the folder already stored as pref_folder. Otherwise the service scans the
    // folder on a background thread behind a progress dialog.
    PrefsHelper prefs = PrefsHelper.currentInstance();
    String cached = prefs.getString("pref_folder", AppConfig.storageRoot + "/Video");
    if (folder == null || folder.equals(cached)) {
      return;
    }

    String msgText = getString(R.string.adding_files_in_x, folder)
        + " " + getString(R.string.please_wait);

    showProgress(msgText, false, false);
    new Thread() {
      @Override
      public void run() {
        if (downloadService != null) {
          downloadService.scanFolder(folder, true);
        }
        dismissProgress();
      }
    }.start();
  }

  private void showExitDialog() {
    // With active downloads the message asks to stop them, and a Background button sends the task
    // to the back instead. Yes collects paused downloads, releases the player, clears
    // notifications, marks the last URL for removal and exits through restartWithIntent(null).
    blocked = true;

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    int exitMsgId = R.string.do_you_want_exit;
    if (downloadService != null && downloadService.hasActiveTasks()) {
      exitMsgId = R.string.do_you_want_stop_all_before_exit;

      builder.setNeutralButton(R.string.background, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              blocked = false;
              moveTaskToBack(true);
              dialog.dismiss();
            }
          });
    }

    builder.setMessage(exitMsgId).setCancelable(true)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            clearLastUrl = true;
            blocked = false;

            if (downloadService != null)
              downloadService.collectPausedDownloads();
            dialog.dismiss();
            player.scheduleRelease();

            if (downloadService != null && Build.VERSION.SDK_INT > 7) {
              downloadService.notifications.clearAll();
            }
            restartWithIntent(null);
          }
        })
        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            blocked = false;
            dialog.dismiss();
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            blocked = false;
          }
        });
    builder.show();
  }

  public void showProgress(final String msg, final boolean cancelable, boolean horizontal) {
    // Each call replaces progressDialog. parseVideoWithType, startDownloadItem, parseList and
    // isCancelled all test whether it exists. The horizontal style shows the value set by
    // onStatus; otherwise the dialog is indeterminate.
    try {
      progressDialog = new ProgressDialog(this);
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }

    try {
      progressDialog.setMessage(msg);
      progressDialog.setCancelable(cancelable);

      if (horizontal) {
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgressDrawable(
            getResources().getDrawable(R.drawable.progress_horizontal));
      } else
        progressDialog.setIndeterminate(true);

      // Cancelling runs onProgressCancelled, unless a caller installs its own cancel listener
      // afterwards.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(final DialogInterface dialog) {
              onProgressCancelled();
            }
          });
      progressDialog.show();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // A cancelled parse brings no result that would resume the page, so the page is resumed here,
  // and the dialog is dropped so that the next parse can start.
  private void onProgressCancelled() {
    dismissProgress();
    if (webView != null)
      webView.onResume();
  }

  // Menu 14: what the player holds, a file with its folder, date and tags, or a stream with its
  // page.
  private void showMediaInfo() {
    // Nothing is shown when the service is not bound or the player holds no entry.
    QueueEntry entry = downloadService != null ? downloadService.player.currentItem : null;
    if (entry == null)
      return;
    if (entry.file != null)
      messenger.newBuilder().setHeader(entry.file, DialogHelper.FLAG_FOLDER | DialogHelper.FLAG_DATE | DialogHelper.FLAG_META)
          .setPositiveButton(android.R.string.ok).show();
    else
      messenger.newBuilder().setMessage(DownloadManager.buildDownloadUrl(entry.info))
          .setPositiveButton(android.R.string.ok).setTitle(entry.title).show();
  }

  protected void dismissProgress() {
    // Clearing progressDialog also makes DownloadController.isCancelled return true, and that is
    // how a running parse learns it was cancelled.
    if (progressDialog != null) {
      try {
        progressDialog.dismiss();
        progressDialog.setOnCancelListener(null);
        progressDialog = null;
      } catch (Exception e) {
      }
    }
  }

  public void showShareDialog(final String title) {
    // Shares the detected item's download URL when there is one, and the page URL otherwise. The
    // subject is the user's text without newlines, and the body adds title, URL and a signature.
    // Analytics logs the URL's host, or nothing if the URL does not parse.
    final String url;
    if (browserCallbacks.currentItem != null && browserCallbacks.currentItem.id != null)
      url = DownloadManager.buildDownloadUrl(browserCallbacks.currentItem);
    else
      url = webView.getUrl();

    ViewGroup group = (ViewGroup) inflater.inflate(R.layout.dlg_share, null);
    final EditText input = (EditText) group.findViewById(R.id.text);
    input.setText(getString(R.string.like_to_share_this) + "\n\n");
    final TextView desc = (TextView) group.findViewById(R.id.desc);
    desc.setText(title + "\n" + url);

    new AlertDialog.Builder(this).setTitle(getString(R.string.share)).setView(group)
        .setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            String text = input.getText().toString();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, text.replace("\n", ""));
            intent.putExtra(Intent.EXTRA_TEXT,
                    text
                    + desc.getText() + "\n\n"
                    + getString(R.string.powered_by_tubemate));

            intent = Intent.createChooser(intent, getString(R.string.share));
            startActivity(intent);

            if (analytics != null) {
              try {
                String host = new URL(url).getHost();
                analytics.logAddToCart(4, host);
              } catch (MalformedURLException ignore) {
              }
            }
          }
        })
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
          }
        }).show();
  }

  protected void sendTitleToPage() {
    // Asks the page for its title through tgetT, or an empty string when tgetT is undefined, and
    // passes it to the bridge's a method with 1.
    runOnUiThread(new Runnable() {
      public void run() {
        if (!ready) {
          webView.loadUrl("javascript:window.tubemate.a(1, [(typeof tgetT != 'undefined')?tgetT():'']);");
        }
      }
    });
  }

  private void handleIntent(Intent intent) {
    // Routes launch and new intents by action and data. Most branches load the start page when the
    // tab is still empty, and nothing happens before a web view exists.
    if (webView == null)
      return;

    String action = intent.getAction();
    String mimeType = intent.getType();
    String dataUrl = intent.getDataString();
    if (Intent.ACTION_MAIN.equals(action)) {
      if (webView.getUrl() == null)
        loadStartPage();
    } else if (Intent.ACTION_SEND.equals(action)) {
      // SEND: the whole intent URI is decoded and parsed for a video link. An unrecognised one
      // searches from the current page. A recognised one with an id loads its page and parses it 2
      // s later.
      String url = URLDecoder.decode(intent.toUri(0));
      final VideoInfo info = downloadManager.parseUrl(url);
      if (info == null) {
        url = Sites.buildSearchUrl(webView.getUrl(), 1, null);
        webView.loadUrl(url);
        return;
      }

      if (info.id == null) {
        webView.loadUrl(Sites.formatUrl(info.type, 1, null));
      } else {
        url = DownloadManager.buildDownloadUrl(info);
        if (url != null) {
          webView.loadUrl(url);
        } else if (webView.getUrl() == null) {
          url = Sites.buildSearchUrl(webView.getUrl(), 1, null);
          webView.loadUrl(url);
        }
        handler.postDelayed(new Runnable() {
          public void run() {
            parseVideo(info);
          }
        }, 2000);
      }
    } else if (Intent.ACTION_VIEW.equals(action) && (mimeType == null || !mimeType.startsWith("video/"))) {
      if (!isLoadableUrl(dataUrl)) {
        if (webView.getUrl() == null)
          loadStartPage();
        return;
      }
      webView.loadUrl(dataUrl);

      final VideoInfo info = downloadManager.parseUrl(dataUrl);
      if (info == null) {
        return;
      }
      if ((info.type == 1 || info.type == 4) && info.id != null) {
        handler.postDelayed(new Runnable() {
          public void run() {
            parseVideo(info);
          }
        }, 2000);
      } else if (info.type == 12) {
        handler.postDelayed(new Runnable() {
          public void run() {
            webView.loadUrl(ScriptBridge.postScript);
          }
        }, 2000);
      } else if (info.type == 5) {
        handler.postDelayed(new Runnable() {
          public void run() {
            webView.loadUrl(ScriptBridge.dataScript);
          }
        }, 2000);
      }
    } else if (ACTION_EXTERN_CONVERT.equals(action)) {
      handleServiceResult(intent);
      if (webView.getUrl() == null)
        loadStartPage();
    } else if ((mimeType != null && mimeType.startsWith("video/"))
          || (dataUrl != null && WebUtils.isVideoUrl(dataUrl))) {
      if (intent.getBooleanExtra("TubeMate", false)) {
        String title = intent.getStringExtra(Intent.EXTRA_TITLE);
        playUrl(dataUrl, title);
      } else {
        VideoInfo info = new VideoInfo(0, dataUrl);
        parseVideo(info);
      }
      if (webView.getUrl() == null)
        loadStartPage();
    } else if ("tm.P".equals(action)) {
      player.setFullscreen(0);
      if (webView.getUrl() == null)
        loadStartPage();
    } else if ("tm.C".equals(action)) {
      // tm.C carries a command in EXTRA_UID: 2 cleans temp files, parked if the service is not
      // bound, 4 clears the cache and reloads, 6 reads the player preference again, 7 reloads, and
      // 10 rescans the library.
      int uid = intent.getIntExtra(Intent.EXTRA_UID, 0);
      switch (uid) {
        case 2:
          if (downloadService == null)
            startIntent = intent;
          else
            downloadService.cleanTempFiles();
          break;
        case 4:
          reloadPage(true, true);
          messenger.showToast(R.string.local_cache_has_been_cleared);
          if (webView.getUrl() == null)
            loadStartPage();
          break;
        case 6:
          preferInternalPlayer = PrefsHelper.currentInstance().getBoolean("pref_player_internal", true);
          break;
        case 7:
          webView.reload();
          break;
        case 10:
          refreshLibrary();
          messenger.showToast(intent.getStringExtra("msg"));
          break;
        default:
          break;
      }
      if (webView.getUrl() == null)
        loadStartPage();
    } else if ("tm.S".equals(action)) {
      String url = "http://m.youtube.com/select_site";
      webView.loadUrl(url);
    } else if ("tm.CM3".equals(action)) {
      // tm.CM3 names a download by path in msg. Without a bound service nothing is converted.
      String msg = intent.getStringExtra("msg");
      if (downloadService != null) {
        DownloadItem item = downloadService.findDownload(msg);
        convertToMp3(item);
      }
      if (webView.getUrl() == null)
        loadStartPage();
    } else if ("tm.L".equals(action)) {
      drawer.openDrawer(Gravity.END);
    } else if (!"ACTION_POSTJOB".equals(action)) {
      String url = dataUrl;
      if (url == null || !isLoadableUrl(url)) {
        url = Sites.formatUrl(1, 1, null);
      } else if (url.startsWith("vnd.youtube")) {
        VideoInfo info = new VideoInfo();
        info.type = 1;
        // For a URL of the form scheme:id?query, the first token is the scheme and the next one
        // the id. With no second token the last 12 characters are taken as the id.
        StringTokenizer tkn = new StringTokenizer(url, ":/?");
        tkn.nextToken();
        if (tkn.hasMoreTokens()) {
          info.id = tkn.nextToken();
        } else {
          info.id = url.substring(url.length() - 12);
        }

        int nt = NetworkUtils.getNetworkType(this);
        info.live = (nt == 1);
        url = DownloadManager.buildDownloadUrl(info);

        if (intent.getBooleanExtra("TubeMate", false) && fabMenu == null) {
          parseVideo(info);
          return;
        }
      }
      webView.loadUrl(url);
    }
  }

  private static boolean isLoadableUrl(String url) {
    if (url == null)
      return true;
    String scheme = Uri.parse(url.trim()).getScheme();
    return scheme == null
        || !(scheme.equalsIgnoreCase("javascript") || scheme.equalsIgnoreCase("file"));
  }

  // Builds folder + sanitized channel + optional '_' and quality label (column 2) + optional '_'
  // and 3D label (column 3 equal to w_3d) + '.' + extension (column 1). An unknown quality uses
  // format row 18, and if that is missing too the result is null.
  private String buildSavePath(final VideoInfo info, int quality) {
    if (info == null) {
      return null;
    }

    int[] entry = DownloadManager.findFormatRow(quality);
    if (entry == null) {
      entry = DownloadManager.findFormatRow(18);
    }
    if (entry == null) {
      return null;
    }

    PrefsHelper prefs = PrefsHelper.currentInstance();

    String ext = getString(entry[1]);
    String folder = null;
    if (DownloadItem.isAudioExtension(ext)) {
      folder = prefs.getString("pref_folder_audio", AppConfig.storageRoot + "/mp3");
    } else {
      folder = prefs.getString("pref_folder", AppConfig.storageRoot + "/Video");
    }

    // Formats that need the external converter must be saved where the converter can reach them
    if (Build.VERSION.SDK_INT >= 19 && entry[4] != 0) {
      if (!folder.startsWith(AppConfig.storageRoot)) {
        // When the converter cannot write outside storageRoot, a converter version that passes
        // isExternalStorageSupported only gets a warning dialog. Otherwise the folder is reset to
        // the default under storageRoot and the user is told.
        if (!AppConfig.extraDirWritable) {
          if (isExternalStorageSupported()) {
            final String saveFolder = folder;
            runOnUiThread(new Runnable() {
              public void run() {
                new AlertDialog.Builder(TubeMate.this).setTitle(R.string.warning_cap)
                    .setMessage(String.format("[%s] %s\n%s\n%s",
                        getString(R.string.warning_cap),
                        getString(R.string.external_storage),
                        getString(R.string.folder_will_be_deleted_when_uninstalling,
                            getString(R.string.mp3_video_converter)), saveFolder))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                      }
                    }).show();
              }
            });
          } else {
            if (DownloadItem.isAudioExtension(ext))
              folder = AppConfig.storageRoot + "/mp3";
            else
              folder = AppConfig.storageRoot + "/Video";

            final String saveFolder = folder;
            runOnUiThread(new Runnable() {
              @SuppressLint("StringFormatInvalid")
              public void run() {
                new AlertDialog.Builder(TubeMate.this).setTitle(R.string.warning_cap)
                    .setMessage(String.format("%s\n%s (%s)",
                        getString(R.string.converter_can_not_access_folder,
                            getString(R.string.mp3_video_converter),
                            getString(R.string.app_name)),
                        getString(R.string.video_is_downloaded_in_internal_storage),
                        saveFolder))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                      }
                    }).show();
              }
            });
          }
        }
      }
    }

    // Example: folder '/data/Video', channel 'clip', column 2 label 'HD' and extension 'mp4' give
    // '/data/Video/clip_HD.mp4'.
    if (!folder.endsWith("/"))
      folder = folder.trim() + "/";
    return String.format("%s%s%s%s.%s",
        folder, FileUtils.sanitizeFileName(info.channel),
        (entry[2] != 0) ? ("_" + getString(entry[2])) : "",
        (entry[3] == R.string.w_3d) ? String.format("_%s", getString(entry[3])) : "", ext);
  }

  private boolean isExternalStorageSupported() {
    // True when the installed converter's version code reaches the AppConfig.magicBytes entry at
    // the same index as its package.
    return DeviceUtils.getVersionCode(this, AppConfig.mcPackages[AppConfig.mcIndex])
        >= AppConfig.magicBytes[AppConfig.mcIndex];
  }

  protected void playWithPreferredPlayer(final DownloadItem item, final int what) {
    // Without the internal-player preference, or for a captioned video, playback goes through
    // playItem. Otherwise the item goes straight to the internal player, and videos wait for an
    // interstitial first.
    try {
      if (!preferInternalPlayer || (what == 1 && item.enabled)) {
        playItem(item, what);
      } else {
        if (what == 1) {
          adController.showVideoInterstitial(new Runnable() {
            public void run() {
              player.enqueueItem(what, item);
            }
          });
        } else {
          player.enqueueItem(what, item);
        }
      }
    } catch (Exception e) {
      messenger.showToast(
          String.format("%s : %s", getString(R.string.can_not_play), item.getFullPath()));
    }
  }

  // Exposed to the page's script interface.
  @JavascriptInterface
  public void startDownload() {

    // Uses currentItem and currentInfo from setPendingSelection. A format that needs the converter
    // (column 4 not 0) is refused with a message unless ConverterLauncher.getConverterState
    // returns 1. -1 means not installed, and any other value means an update is needed.
    int[] entry = DownloadManager.findFormatRow(currentItem.quality);
    int free = ConverterLauncher.getConverterState(this);

    if (entry != null && entry[4] != 0 && free != 1) {
      String msg = null;
      if (free == -1) {
        msg = String.format("[%s]\n%s\n%s\n%s",
            getString(R.string.mp3_video_converter),
            getString(R.string.required_for_1080),
            getString(R.string.install_it_first),
            getString(R.string.if_not_supported_please_turn_off));

      } else {
        msg = String.format("%s\n - %s",
            getString(R.string.you_need_to_upgrade),
            DeviceUtils.getAppLabel(this, AppConfig.mcPackages[AppConfig.mcIndex]));
      }

      showConverterDialog(msg);

    } else {
      try {
        if (downloadService != null) {
          // mp3 and m4a downloads open the tag editor first when the pending request asks for it.
          // The editor then starts the download as action 1000.
          if ((entry[1] == R.string.ext_mp3 || entry[1] == R.string.ext_m4a)
              && downloadList != null && downloadList.editMetadata) {
            showDownloadChoice(1000, Collections.singletonList(currentItem), currentInfo);
          } else {
            downloadService.startDownload(currentInfo, currentItem);
          }
        }
      } catch (Exception e) {
        Logger.logError(e);
        messenger.showToast(R.string.failed_to_connect_server);
      }

      // From API 23 the user may be asked to exempt the app from battery optimisation after a
      // download starts.
      if (Build.VERSION.SDK_INT >= 23) {
        requestBatteryOptimizationExemption();
      }
    }
  }

  private void requestBatteryOptimizationExemption() {
    // isIgnoringBatteryOptimizations is called by reflection. Any failure, including a null result
    // that cannot be unboxed, skips the request.
    try {
      Intent intent = new Intent();
      String packageName = AppConfig.packageName;
      PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
      Boolean supported = (Boolean) Reflect.invokeMethodWithArg(pm, "isIgnoringBatteryOptimizations", packageName);
      if (!supported) {
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + packageName));
        startActivity(intent);
      }
    } catch (Exception e) {
    }
  }

  public void moveItems(final List<DownloadItem> items) {
    // The chooser starts at the first item's folder. Its default is /mp3 for an audio extension
    // and /Video otherwise, and FolderChooserCallback moves all the items.
    DownloadItem sample = items.get(0);

    new DirectoryChooserFragment.Builder(1)
        .setTitle(getString(R.string.move))
        .setBaseDir(sample.folder)
        .setWritable(true)
        .setDefaultFolder(DownloadItem.isAudioExtension(sample.getExtension()) ? "/mp3" : "/Video")
        .setListener(new FolderChooserCallback(this, items)).build()
        .showDialog(this);
  }

  public void showMessageWithAction(int messageId, final Runnable action) {
    // The optional action is posted to the handler instead of running inside the click.
    new AlertDialog.Builder(this).setMessage(messageId)
        .setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                if (action != null) {
                  handler.post(action);
                }
                dialog.dismiss();
              }
            })
        .show();
  }

    @Override
    public FragmentListener getListener(Fragment fragment) {
        return clickHandler;
    }

    // Sorts the list shown on the current page of the right drawer
    public void showSortDialog() {
        final String[] allSortItems = getResources().getStringArray(R.array.menu_sort);
        // The playlist page (index 1) offers only the first two sort options.
        final String[] sortItems = drawer.rightPanel.pager.getCurrentItem() == 1
                ? Arrays.copyOf(allSortItems, 2) : allSortItems;
        runOnUiThread(new Runnable() {
            public void run() {
                if (!ready) {
                    new AlertDialog.Builder(TubeMate.this)
                            .setTitle(R.string.playlist)
                            .setItems(sortItems, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            final PrefsHelper prefs = PrefsHelper.currentInstance();
                            // The page index picks the list and its key: 0 downloads and
                            // pref_sort, 1 playlists and pref_sort_p, 2 videos and pref_sort_v, 3
                            // audios and pref_sort_a. The chosen position is stored as a string.
                            switch (drawer.rightPanel.pager.getCurrentItem()) {
                                case 0:
                                    downloadService.setSortOrder(which);
                                    prefs.putString("pref_sort", String.valueOf(which)).commit();
                                    break;
                                case 1:
                                    playlistManager.sortPlaylists(TubeMate.this, which);
                                    prefs.putString("pref_sort_p", String.valueOf(which)).commit();
                                    break;
                                case 2:
                                    mediaLibrary.sortVideos(which);
                                    prefs.putString("pref_sort_v", String.valueOf(which)).commit();
                                    break;
                                case 3:
                                    mediaLibrary.sortAudios(which);
                                    prefs.putString("pref_sort_a", String.valueOf(which)).commit();
                                    break;
                            }
                            // The preferences are exported and saved after every change so that
                            // the new sort order is persisted in the exported file too.
                            prefs.exportAllToJson();
                            AppConfig.savePrefFile();
                        }
                    }).show();
                }
            }
        });
    }

    // Runs once the remote config check is done
    private void initAfterLoad() {
        // Once the remote config check is done and the activity still lives, site scripts are set
        // up again, the tracker mask is applied, and an update is offered when update.pop is set
        // and update.vc is above this version.
        AppConfig.checkRemoteConfig(this, new AppConfig.DoneCallback() {
            public void onComplete() {
                final PrefsHelper prefs = PrefsHelper.currentInstance();
                if (!ready) {
                    Sites.initScripts();
                    if (analytics != null)
                        analytics.applyTrackingMask(prefs.getString("tracker.mask", "F"));
                    // Offer an update when a newer version is available
                    if (prefs.getBoolean("update.pop", false)
                            && prefs.getInt("update.vc", 0) > AppConfig.versionCode) {
                        showUpdateDialog();
                    } else if (analytics != null) {
                        analytics.setUserProperties(TubeMate.this);
                    }
                    // l.noti 'x' means no notice dialog. Any other value is shown by
                    // AdDialogHelper, which releases itself when closed.
                    String n = prefs.getString("l.noti", "x");
                    boolean b;
                    if (!n.isEmpty() && "x".equals(n)) {
                        b = false;
                    } else {
                        adManager = new AdDialogHelper(TubeMate.this, handler,
                                new AdDialogHelper.AdListener() {
                            public void onOpenUrl(String url) {
                                webView.loadUrl(url);
                            }
                            public void onAdClosed() {
                                adManager.release();
                                adManager = null;
                            }
                        });
                        b = adManager.showAd(n);
                    }
                    if (!b) {
                        // Without a notice, a counter in l.act runs modulo ad.pop_freq. With 5,
                        // calls one to four store 1 to 4 and the fifth stores 0 and shows the
                        // fallback ad. A frequency of 0 or less turns this off.
                        int freq = prefs.getInt("ad.pop_freq", 5);
                        if (freq > 0) {
                            int c = prefs.getInt("l.act", 0);
                            c = (c + 1) % freq;
                            prefs.putInt("l.act", c).commit();
                            if (c == 0)
                                adController.showFallback();
                        }
                    }
                    handler.post(new Runnable() {
                        public void run() {
                            if (adController != null)
                                adController.applyConfig(2);
                            if (AppConfig.disableAudio)
                                messenger.newBuilder().setMessage(R.string.warning_cap)
                                        .setMessage(R.string.com_copyright_not_supported_us, "l_nm.copysupport", null)
                                        .setPositiveButton(android.R.string.ok)
                                        .show();
                        }
                    });
                }
            }
        });
    }

    public void showConverterDialog(String message) {
        // Every confirmation, whatever the button, opens the converter's store page.
        messenger.newBuilder().setMessage(R.string.mp3_video_converter)
                .setMessage(message, null, new DialogHelper.CheckBoxDialogListener() {
                    @Override
                    public void onConfirm(int which, boolean isChecked) {
                        AppConfig.openStore(TubeMate.this, 1);
                    }
                }).setPositiveButton(R.string.install).show();
    }

    @JavascriptInterface
    public void checkNetwork() {
        // Without an available network, or on mobile data with Wi-Fi-only downloads enabled, a
        // toast explains why. Otherwise NativeDownloadTask is asked to start once online.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isAvailable())
            messenger.showToast(R.string.network_is_not_available);
        else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE
                && PrefsHelper.currentInstance().getBoolean("pref_down_wifi", false))
            messenger.showToast(getString(R.string.x_is_enabled, getString(R.string.wifi_only))
                    + " " + getString(R.string.please_turn_off_wifi_only));
        else
            NativeDownloadTask.startWhenOnline();
    }

    // Shows the metadata dialog for the given items, then saves the tags or starts the download
    private void showDownloadChoice(final int action, final List<DownloadItem> items,
                                    final VideoInfo info) {
        handler.post(new Runnable() {
            public void run() {
                // Only the first item fills the dialog header and editor. The editor allows
                // single-item mode only when the list has one item.
                final DownloadItem item = items.get(0);
                messenger.newBuilder().setHeader(item, DialogHelper.FLAG_FOLDER | DialogHelper.FLAG_URL)
                        .setMetaEditor(item, items.size() == 1, new DialogHelper.ResultListener() {
                            public void onResult(SongTags tags, boolean isGroupAllowed) {
                                for (final DownloadItem entry : items) {
                                    // Tag merge for each item. Tags are read from the file if none
                                    // are cached. Without any, the dialog's tags are used and a
                                    // blank title becomes the file's base name. With existing
                                    // tags, a non-blank title replaces the title, and artist and
                                    // album are always replaced.
                                    if (entry.metadata == null) {
                                        entry.metadata = FileUtil.readTags(TubeMate.this,
                                                entry.getFullPath());
                                    }
                                    if (entry.metadata == null) {
                                        entry.metadata = tags;
                                        if (tags.title.equals(""))
                                            entry.metadata.title = entry.getBaseName();
                                    } else {
                                        if (!tags.title.equals(""))
                                            entry.metadata.title = tags.title;
                                        entry.metadata.artist = tags.artist;
                                        entry.metadata.album = tags.album;
                                    }
                                    // Write the tags into files that are already downloaded
                                    if (action == 2002
                                            && (isGroupAllowed || items.size() > 1))
                                        mediaLibrary.updateMetadata(entry,
                                                new MediaLibrary.ItemCallback() {
                                                    // The callback reports 0 for tags written and 1 for
                                                    // failure.
                                                    public void onResult(DownloadItem target, int result) {
                                                        switch (result) {
                                                            case 0:
                                                                // Writing tags changes the file length, so both size
                                                                // fields are re-read from the file before the size is
                                                                // saved. Result codes other than 0 and
                                                                // 1 are ignored.
                                                                target.size = target.fileSize = new File(
                                                                        target.getFullPath()).length();
                                                                downloadService.saveSize(target);
                                                                messenger.showToast(
                                                                        R.string.metadata_has_been_changed);
                                                                if (analytics != null)
                                                                    analytics.logAddToCart(5, "metadata");
                                                                break;
                                                            case 1:
                                                                messenger.showToast(
                                                                        R.string.failed_to_change_metadata);
                                                                break;
                                                        }
                                                    }
                                                });
                                }
                                // Action 1000 is the tags-first download path from startDownload.
                                // Only the first item is downloaded, after the tags have been set.
                                if (action == 1000 && info != null)
                                    downloadService.startDownload(info, item);
                            }
                        }, action)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                webView.onResume();
                            }
                        }).show();
                // The page is paused while the dialog is open, and the dismiss listener resumes
                // it.
                webView.onPause();
            }
        });
    }

    private void showUpdateDialog() {
        // The message shows update.ver and release_note, with literal '\n' turned into newlines.
        // The dialog cannot be cancelled, and with update.force it has no No button. Yes loads the
        // host's update page, and any other answer sends user properties to analytics.
        handler.post(new Runnable() {
            public void run() {
                final PrefsHelper prefs = PrefsHelper.currentInstance();
                if (!ready) {
                    String msg = String.format("%s<h4>ver. %s</h4>%s",
                            getString(R.string.do_you_want_update),
                            prefs.getString("update.ver", ""),
                            prefs.getString("release_note", "").replace("\\n", "\n"));
                    DialogHelper.DialogBuilder builder = messenger.newBuilder()
                            .setMessage(R.string.upgrade)
                            .setIcon(R.mipmap.tubemate3).setCancelable(false)
                            .setCheckBoxMessage(msg, null, null, true,
                                    new DialogHelper.CheckBoxDialogListener() {
                                        public void onConfirm(int which, boolean isChecked) {
                                            if (which == DialogInterface.BUTTON_POSITIVE)
                                                loadStatsPage();
                                            else if (analytics != null)
                                                analytics.setUserProperties(TubeMate.this);
                                        }
                                    })
                            .setPositiveButton(android.R.string.yes);
                    if (!prefs.getBoolean("update.force", false))
                        builder.setNegativeButton(android.R.string.no);
                    builder.show();
                }
            }
        });
    }

    public void showBookmarkDialog(String title) {
        // The title defaults to the site name. The bookmark goes to page 1 of the left drawer, and
        // is lost without notice if that fragment is missing or throws.
        final String url = webView.getUrl();
        if (url != null) {
            final String bookmarkUrl = normalizeUrl(url);
            if (title == null || title.length() == 0)
                title = Sites.getSiteNameFromUrl(url);
            View view = inflater.inflate(R.layout.dlg_bookmark, null);
            final EditText titleField = (EditText)view.findViewById(R.id.bookmark_title);
            titleField.setText(title);
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.add_to_bookmarks))
                    .setView(view)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        BookmarkFragment bookmarks = (BookmarkFragment)drawer
                                                .getPage(Gravity.START, 1);
                                        if (bookmarks != null)
                                            bookmarks.addBookmark(new HistoryItem(titleField
                                                    .getText().toString(), bookmarkUrl,
                                                    Sites.getSiteIcon(bookmarkUrl)));
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                    ).setNegativeButton(android.R.string.cancel, null).show();
        }
    }

    private String normalizeUrl(final String url) {
        if (url.indexOf("://") == -1)//no scheme
            return ("http://" + url).replace("youtube.com/#/", "youtube.com/");
        else
            return url;
    }

    private void scheduleLibraryCheck() {
        // Runs 10 s after the first detected item. A negative value under
        // TubeWebViewClient.formatKey makes the activity exit.
        handler.postDelayed(new Runnable() {
            public void run() {
                final PrefsHelper prefs = PrefsHelper.currentInstance();
                if (prefs.getInt(TubeWebViewClient.formatKey, 3) < 0)
                    restartWithIntent(null);
            }
        }, 10000);
    }

    private void showClearCacheDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.do_you_want_clear_cache)
                .setCancelable(true)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                reloadPage(true, false);
                            }
                        }
                ).setNegativeButton(R.string.no, null).show();
    }

    private void showFolderChooser() {
        // The chosen folder is scanned for media, unless it equals the stored video folder.
        String currentPath = PrefsHelper.currentInstance().getString("pref_folder",
                AppConfig.storageRoot + "/Video");
        DirectoryChooserFragment chooser = new DirectoryChooserFragment.Builder(1)
                .setBaseDir(currentPath)
                .setTextResIds(new int[] { R.string.choose_a_folder, R.string.storage,
                        R.string.internal_storage, R.string.external_player, R.string.new_folder })
                .setListener(new DirectoryChooserFragment.OnDirectoryChosenListener() {
                    public void onDirectoryChosen(int resultCode, String selected, boolean isBase) {
                        scanFolder(selected);
                    }

                    public void onDirectoryChanged(int direction, String currentPath, boolean isBase) {
                    }
                }).build();
        chooser.showDialog(this);
    }

    public void refreshLibrary() {
        // Verifies and rescans downloads on a background thread. Nothing happens there when the
        // service is not bound.
        messenger.showToast(getString(R.string.refreshing_library) + " "
                + getString(R.string.please_wait));
        new Thread() {
            @Override
            public void run() {
                if (downloadService != null) {
                    downloadService.verifyDownloads();
                    downloadService.scanDownloadFolders();
                    messenger.showToast(R.string.completed);
                }
            }
        }.start();
    }

    // Two grids back the more menu, one over the page and one inside the right drawer. Only one is
    // filled and shown at a time, chosen by whether the right drawer is open. Item ids are
    // TitledItem ids, and onItemClick handles them.
    class ContextMenuGrids implements AdapterView.OnItemClickListener {
        private GridView mainGrid = (GridView)findViewById(R.id.main_context_grid);
        private GridView drawerGrid;

        public boolean isMenuVisible() {
            return mainGrid.getVisibility() == View.VISIBLE
                    || drawerGrid.getVisibility() == View.VISIBLE;
        }

        public ContextMenuGrids() {
            mainGrid.setOnItemClickListener(this);
            drawerGrid = (GridView)findViewById(R.id.drawer_context_grid);
            drawerGrid.setOnItemClickListener(this);
        }

        public void release() {
            mainGrid.setAdapter(null);
            mainGrid.setOnItemClickListener(null);
            drawerGrid.setAdapter(null);
            drawerGrid.setOnItemClickListener(null);
            mainGrid = null;
        }
        
        public void hideMenu() {
            // Hides whichever grid is visible, checking the page grid first, with a quick fade.
            GridView visibleGrid = null;
            if (mainGrid.getVisibility() == View.VISIBLE)
                visibleGrid = mainGrid;
            else if (drawerGrid.getVisibility() == View.VISIBLE)
                visibleGrid = drawerGrid;
            if (visibleGrid != null) {
                visibleGrid.startAnimation(AnimationUtils.loadAnimation
                        (TubeMate.this, R.anim.hide_alpha_fast));
                visibleGrid.setVisibility(View.GONE);
            }
        }

        private void showMenuItems(ArrayList<TitledItem> items, boolean fromDrawer) {
            // A new adapter is built each time the menu opens, so item labels follow the current
            // state.
            ToolbarGridAdapter adapter = new ToolbarGridAdapter(TubeMate.this, items,
                    R.layout.toolbar_menu_grid_item);
            GridView grid = fromDrawer ? drawerGrid : mainGrid;
            grid.setAdapter(adapter);
            grid.setVisibility(View.VISIBLE);
            grid.startAnimation(AnimationUtils.loadAnimation(TubeMate.this,
                    R.anim.show_alpha_fast));
            grid.setFocusable(true);
        }

        // Item ids are handled in onItemClick
        private void buildMenuItems() {
            ArrayList<TitledItem> items = new ArrayList<TitledItem>();
            boolean fromDrawer = false;
            // The drawer menu leaves out Sort while the playlist page has a playlist open. In the
            // page menu, the entry with id 1 offers the desktop layout when the URL contains the
            // mobile host string, and the mobile layout otherwise.
            if (drawer.isDrawerOpen(Gravity.END)) {
                items.add(new TitledItem(TubeMate.this, 10,
                        R.string.refresh, R.drawable.reload));
                if (drawer.rightPanel.pager.getCurrentItem() != 1
                        || !((PlaylistFragment)drawer.currentPage).isPlaylistOpen()) {
                    items.add(new TitledItem(TubeMate.this, 102,
                            R.string.sort, R.drawable.sort));
                }
                items.add(new TitledItem(TubeMate.this, 1012,
                        R.string.resume_all, R.drawable.download_grey));
                items.add(new TitledItem(TubeMate.this, 1013,
                        R.string.pause_all, R.drawable.pause_grey));
                items.add(new TitledItem(TubeMate.this, 4,
                        R.string.settings, R.drawable.settings));
                items.add(new TitledItem(TubeMate.this, 7,
                        R.string.help, R.drawable.help));
                items.add(new TitledItem(TubeMate.this, 6,
                        R.string.exit, R.drawable.exit));
                fromDrawer = true;
            } else {
                items.add(new TitledItem(TubeMate.this, 9,
                        R.string.add_to_bookmarks, R.drawable.ic_bookmark_add));
                items.add(new TitledItem(TubeMate.this, 8,
                        R.string.share, R.drawable.share_grey));
                items.add(new TitledItem(TubeMate.this, 10,
                        R.string.clear_local_cache, R.drawable.reload));
                final String url = webView.getUrl();
                if (url != null && url.contains("m.youtube.com")) {
                    items.add(new TitledItem(TubeMate.this, 1,
                            R.string.desktop_pc, R.drawable.desktop));
                } else {
                    items.add(new TitledItem(TubeMate.this, 1,
                            R.string.mobile, R.drawable.mobile));
                }
                items.add(new TitledItem(TubeMate.this, 103,
                        R.string.playlist, R.drawable.playlist_grey));
                items.add(new TitledItem(TubeMate.this, 4,
                        R.string.settings, R.drawable.settings));
                items.add(new TitledItem(TubeMate.this, 7,
                        R.string.help, R.drawable.help));
                items.add(new TitledItem(TubeMate.this, 6,
                        R.string.exit, R.drawable.exit));
            }
            showMenuItems(items, fromDrawer);
        }

        public void onItemClick(AdapterView<?> l, View button, int position, long id) {
            // The id is the TitledItem id, not the position. The menu hides before the action
            // runs, and nothing runs after teardown.
            if (!ready) {
                hideMenu();
                switch ((int)id) {
                    case 1:
                        // Switch between the mobile and desktop site
                        final String url = webView.getUrl();
                        if (url != null) {
                            String targetUrl;
                            // A URL containing '//m.' switches to desktop, or to the template page
                            // for '/home' URLs. Any other URL switches to mobile.
                            if (url.contains("//m."))
                                targetUrl = url.contains("/home") ? Sites.getUrlTemplate(1, 1)
                                        : YouTubeExtractor.toDesktopUrl(url);
                            else
                                targetUrl = YouTubeExtractor.toMobileUrl(url);
                            webView.loadUrl(targetUrl);
                        }
                        break;
                    case 4:
                        startActivity(new Intent(TubeMate.this, TubeMatePref.class));
                        break;
                    case 6: showExitDialog(); break;
                    case 7:
                        Intent viewHelp = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://" + AppConfig.host + "/help/"));
                        startActivity(viewHelp);
                        break;
                    case 8: sendTitleToPage(); break;
                    case 9: showBookmarkDialog(webView.getTitle()); break;
                    // 10 means Refresh library inside the right drawer and Clear cache on the
                    // page.
                    case 10:
                        if (drawer.isDrawerOpen(Gravity.END))
                            refreshLibrary();
                        else
                            showClearCacheDialog();
                        break;
                    case 11: webView.hideAds(); break;
                    case 13:
                        if (player.overlayContainer.getChildCount() == 0)
                            player.setFullscreen(0);
                        else
                            player.hidePlayer();
                        break;
                    case 14: showMediaInfo(); break;
                    case 101: showFolderChooser(); break;
                    case 102: showSortDialog(); break;
                    case 103:
                        drawer.openDrawer(Gravity.END);
                        // 103 opens the last page of the right drawer.
                        drawer.rightPanel.pager.setCurrentItem(
                                drawer.rightPanel.adapter.getCount() - 1);
                        break;
                    case 1012: parseDownloadedAudio(); break;
                    case 1013: downloadService.collectPausedDownloads(); break;
                }
            }
        }
    } // ContextMenuGrids ends

	// Receives web view events for all tabs: load progress, messages, detected items, downloads,
	// new windows and pull-to-refresh. currentItem is the item that the download button parses.
	// Delayed tasks are kept in fields so that newer tasks and cancelPendingTasks can cancel them.
	public class BrowserCallbacks implements SwipeRefreshLayout.OnRefreshListener, DownloadListener, ProgressListener, DialogConfig, BrowserCallback {
		/**
		 * Cleared by the first onItemReady, which is the only call that schedules
		 * scheduleLibraryCheck.
		 */
		private boolean firstTime = true;
		private Runnable screenOnTask;
		private Runnable pageLoadTask;
		private Runnable navButtonsTask;
		public VideoInfo currentItem;
		
		public void cancelPendingTasks() {
			// Also clears the keep-screen-on flag. onDestroy calls this before the handler is
			// dropped.
			updateScreenLock(true);
			if(pageLoadTask != null) {
				handler.removeCallbacks(pageLoadTask);
				pageLoadTask = null;
			}
			if(navButtonsTask != null) {
				handler.removeCallbacks(navButtonsTask);
				navButtonsTask = null;
			}
		}

        @Override
        public boolean isDialogEnabled() {
            return true;
        }

        @Override
        public String getTitle() {
            return getString(R.string.app_name);
        }

        @Override
        public void onProgress(View view, int progress) {
            // The bar becomes visible on any progress. At 100 the refresh spinner stops and the
            // bar hides 300 ms later, unless the activity is gone by then.
            if(!ready) {
                progressBar.setProgress(progress);
                if(progressBar.getVisibility() == View.INVISIBLE)
                    progressBar.setVisibility(View.VISIBLE);
                if(progress == 100) {
                    swipeRefresh.setRefreshing(false);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(!ready)
                                progressBar.setVisibility(View.INVISIBLE);
                        }
                    }, 300L);
                }
            }
        }

        @Override
        public void showDialog(String message, String subMessage) {}

        @Override
		public void showMessage(String message) {
			try {
				if(message.startsWith("tubemate:")) {
					onNavigate(message.substring(9));
				} else if(message.startsWith("sam")) {
					if(DeviceUtils.isPackageInstalled(getApplicationContext(), "com.slideme.sam.manager")) {
						Intent intent =  new Intent(Intent.ACTION_VIEW, Uri.parse(message));
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						startActivity(intent);
					} else {
						showMessageWithAction(R.string.please_install_slideme,
								new Runnable() {
									@Override
									public void run() {
										webView.loadUrl(PrefsHelper.currentInstance().getString("l.slide", "http://slideme.org/sam6.apk"));
									}
								});
					}
				} else if(!message.startsWith("youku")) {
					Intent intent =  new Intent(Intent.ACTION_VIEW, Uri.parse(message));
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					// Clearing component and selector makes the system resolve the intent by its
					// data alone.
					intent.setComponent(null);
					intent.setSelector(null);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			} catch (Exception ignore) {
			}
		}

        @Override
        public void onItemReady(VideoInfo info, boolean opened) {
            if(!ready) {
                currentItem = info;
                currentTabFlag = true;
                fabMenu.show();
                adController.startRotation();
                if (firstTime) {
                    scheduleLibraryCheck();
                    firstTime = false;
                }
                if(opened) {
                    if(!AppConfig.playOnPage) {
                        webView.onPause();
                        parseVideo(info);
                        webView.onResume();
                    } else {
                        messenger.newBuilder().setTitle(R.string.warning_cap).setMessage(R.string.please_turn_off_play_on_page, "l.pop.c", new DialogHelper.CheckBoxDialogListener() {
                            @Override
                            public void onConfirm(int which, boolean checkBoxChecked) {
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    startActivity(new Intent(TubeMate.this, TubeMatePref.class));
                                } else  {
                                    webView.onPause();
                                    parseVideo(currentItem);
                                    webView.onResume();
                                }
                            }

                        }).setPositiveButton(android.R.string.ok).setNegativeButton(R.string.settings).show();
                    }
                }
            }
        }

        @Override
        public void onBack() {
            // Forgets the detected item and hides the button. It acts only if the tab had an item.
            if(currentTabFlag && !ready) {
                currentItem = null;
                currentTabFlag = false;
                fabMenu.hide();
            }
        }

        @Override
        @Deprecated
		public void onNavigate(String link) {
			// Only 'downloads' and 'preferences' are recognised.
			if(link.equals("downloads")) {
				drawer.openDrawer(Gravity.END);
			} else if(link.equals("preferences")) {
				startActivity(new Intent(getApplicationContext(), TubeMatePref.class));
			}
		}
		
		@Override
		public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimeType, long contentLength) {
			// Only Android package downloads are handled, recognised by their MIME type or a .apk
			// URL or path, and URLs containing one excluded substring are skipped. The file goes
			// to storageRoot/Download/<name> on a DownloadThread.
			if ("application/vnd.android.package-archive".equals(mimeType)
					|| url.endsWith(".apk") || (Uri.parse(url).getEncodedPath() != null && Uri.parse(url).getEncodedPath().endsWith(".apk"))) {
				if(!url.contains("letv")) {
					String fileName = HttpDownloader.getFileName(url, contentDisposition);
					final String targetPath = String.format("%s/Download/%s", AppConfig.storageRoot, fileName);

					final String message = String.format("%s:\n%s\n\n%s", getString(R.string.downloading_file), targetPath, getString(R.string.please_wait));
					final DownloadThread thread = new DownloadThread(TubeMate.this, url, targetPath, new DownloadThread.DownloadListener() {
						@Override
						public void onStarted(final DownloadThread thread, String outPath, String mimeType) {
							showProgress(message, true, false);
							if (progressDialog != null) {
								// This replaces the cancel listener that showProgress installed,
								// so cancelling only stops the installer from opening and does not
								// resume the page.
								progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										thread.openInstaller = false;
										messenger.showToast(R.string.canceled);
									}
								});
							}
						}

						@Override
						public void onProgress(long total, long cur) {
							// Progress text goes through fabMenu.onLog, which updates the dialog
							// message on the UI thread.
							String msg = String.format("%s\n(%s/%s)", message, DownloadService.formatSize(cur), DownloadService.formatSize(total));
							fabMenu.onLog(msg);
						}

						@Override
						public void onError(Exception ex) {
							dismissProgress();
							if(ex != null) {
								messenger.showToast(String.format("%s %s", getString(R.string.failed_to_download),
										getString(R.string.try_other_sites)));
							}
						}
					});
					thread.start();
				}
			}
		}

		@Override
		public void handleUrl(WebView view, final String url, boolean pageLoad) {
			// Events from a tab that is not current pause that tab. For the current tab the
			// address field follows the URL.
			if(view != webView) {
				view.onPause();
			} else {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
					urlField.setText(url, false);
				else {
					urlField.setText(url);
					urlField.dismissDropDown();
				}
				
				if(pageLoad && !url.startsWith("file")) {
					// Saved to history only if no newer page load replaced this task in the meantime.
					pageLoadTask = new Runnable() {
						@Override
						public void run() {
							// equals compares this runnable with the field, so a newer load that
							// has replaced pageLoadTask makes this one skip its write.
							if(equals(pageLoadTask)) {
								try {
									historyStore.addHistory(url, TubeMate.this.pageTitle);
								} catch(Exception ignore) {
									
								}
		                		pageLoadTask = null;
								
							}
						}
					};
					handler.postDelayed(pageLoadTask, 5000);
				}
				// At most one button update is pending. It runs 1 s after the first URL change.
				if(navButtonsTask == null) {
					navButtonsTask = new Runnable() {
						@Override
						public void run() {
							if(webView != null) {
								footerPrevious.setEnabled(webView.canGoBack());
								footerForward.setEnabled(webView.canGoForward());
							}
							navButtonsTask = null;
						}
					};
					handler.postDelayed(navButtonsTask, 1000);
				}
			}
		}
	
		@Override
		public WebView prepareWebView(final WebView view, boolean fromDownload) {
		
			final NestedScrollWebView page = (NestedScrollWebView) pager.addPage();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int pos = pager.indexOfView(page);
                    if(pos != -1) {
                        pager.showPage(page);
                        checkStates.set(pos, true);
                    }
                }
            }, 300);

			return page;
		}

		@Override
		public void attachWebView(WebView view) {
			// The index is taken before the animation, and the page at that index is removed when
			// the animation calls back. Errors are ignored.
			final int pos = pager.indexOfView(view);
			pager.showAnimated(new Runnable() {
				@Override
				public void run() {
					pager.getCurrentPosition();
					try {
						pager.removePage(pos, true);
					} catch(Exception ignore) {}
				}
			});
		}

		@Override
		public void onClose() {
			// Keeps the screen on for 60 s. ClearScreenOnTask or updateScreenLock clears it.
			if(!TubeMate.this.ready && handler != null) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				screenOnTask = new ClearScreenOnTask();
				handler.postDelayed(screenOnTask, 60 * 1000);
			}
		}

		@Override
		public void onRefresh() {
            if(webView != null) {
                webView.reload();
            }
		}

		public void updateScreenLock(boolean pageCompleted) {
			// Cancels any pending clear task. pageCompleted also clears the flag at once.
			if(screenOnTask != null) {
				handler.removeCallbacks(screenOnTask);
			}
			screenOnTask = null;
			if(pageCompleted) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}

		// Clears the keep-screen-on flag unless a newer task has replaced this one.
		public class ClearScreenOnTask implements Runnable {
			@Override
			public void run() {
				if(screenOnTask == this) {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					screenOnTask = null;
				}
			}
		}
	}

    // Owns the download button and the format panel. It receives parse results and progress from
    // DownloadManager, builds the format list, and turns the user's choice into a download,
    // playback, a playlist entry or a share. expanded is true while the panel is open.
    public class DownloadController implements DownloadManager.DownloadListener {

		public class FormatSelection {
			public ArrayList<FormatEntry> formats = new ArrayList<>();
			public ArrayList<Integer> indexes = new ArrayList<>();
		}

		private final ConstraintLayout constraintLayout;
		private FloatingActionButton mainFab;
		private ViewGroup container;
		/** Download items that receive the extracted video info */
		private ArrayList<DownloadItem> items = null;
		/** Debug log items */
		private ArrayList<AnalyticsTracker.TrackingItem> debugLog = new ArrayList<>();
		/** Currently fetched video info */
		protected VideoInfo videoInfo = null;
		private Animation openAnim;
		private Animation closeAnim;
		private Animation openListAnim;
		private Animation closeListAnim;
		private ViewGroup.LayoutParams contentParams;
		private ViewGroup contentView;
		private LinearLayout expandedMenu;
		// Child buttons
		private FloatingActionButton fabOptionA;
		private FloatingActionButton fabOptionB;
		private FloatingActionButton fabOptionC;
		private ConstraintLayout.LayoutParams menuLayoutParams;
		private boolean expanded;
		/** Guide object for resolution select */
		private GuideOverlay guide;
		private FloatingActionButton downloadFab;

		public DownloadController(ConstraintLayout constraintLayout) {

			this.constraintLayout = constraintLayout;
			this.mainFab = (FloatingActionButton) constraintLayout.findViewById(R.id.main_fab);
			mainFab.setOnClickListener(TubeMate.this);
			mainFab.requestLayout();
			container = (ViewGroup) constraintLayout.findViewById(R.id.resolution_layout);
			openAnim = AnimationUtils.loadAnimation(TubeMate.this, R.anim.fab_open);
			closeAnim = AnimationUtils.loadAnimation(TubeMate.this, R.anim.fab_close);
			openListAnim = AnimationUtils.loadAnimation(TubeMate.this, R.anim.fab_open_list);
			closeListAnim = AnimationUtils.loadAnimation(TubeMate.this, R.anim.fab_close_list);
			// The end of closeListAnim removes the format list and the end of closeAnim removes
			// the button column, so each leaves only after its animation.
			Animation.AnimationListener closeListener = new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if(animation == closeListAnim) {
						container.removeView(contentView);
					}  else {
						DownloadController.this.constraintLayout.removeView(DownloadController.this.expandedMenu);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			};
			closeListAnim.setAnimationListener(closeListener);
			closeAnim.setAnimationListener(closeListener);
		}

		/**
		 * Clears the parsed info and any stored items, then detaches the main button.
		 */
		public void destroy() {
			
			if(videoInfo != null) {
				videoInfo.clearFormats();
				videoInfo = null;
			}
            if (items != null) {
                for (DownloadItem item : items)
                    item.clearState();
                items.clear();
                items = null;
            }

			mainFab.setOnClickListener(null);
			mainFab = null;			
		}

		public void buildMenu() {
			// Inflated on the first panel and reused. The column is anchored above the main
			// button, and the list content is kept for later panels.
			expandedMenu = (LinearLayout) inflater.inflate(R.layout.v3_fab_expanded, null);
			downloadFab = (FloatingActionButton) expandedMenu.findViewById(R.id.main_fab_download);
			fabOptionA = (FloatingActionButton) expandedMenu.findViewById(R.id.main_fab_play);
			fabOptionB = (FloatingActionButton) expandedMenu.findViewById(R.id.main_fab_playlist);
			fabOptionC = (FloatingActionButton) expandedMenu.findViewById(R.id.main_fab_share);
			menuLayoutParams = new ConstraintLayout.LayoutParams(
					ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
			menuLayoutParams.bottomToTop = R.id.main_fab;
			menuLayoutParams.rightToRight=R.id.main_fab;
			menuLayoutParams.leftToLeft=R.id.main_fab;
			menuLayoutParams.horizontalChainStyle = 0;

			expandedMenu.setOrientation(LinearLayout.VERTICAL);
			expandedMenu.setGravity(Gravity.CENTER_HORIZONTAL);

			contentView = (ViewGroup) inflater.inflate(R.layout.dlg_resolution, null);
			contentParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		private void collapseMenu() {
			// Reverses showResolutionPanel: hides the overlay, animates both parts out, restores
			// the download icon and accent tint, and resumes the page. For items of types 5 and 12
			// the detected item is also forgotten, which hides the button.
			overlayContainer.setVisibility(View.GONE);
			expandedMenu.startAnimation(closeAnim);
			container.startAnimation(closeListAnim);
			mainFab.setImageResource(R.drawable.ic_download);
			mainFab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
			expanded = false;
			webView.onResume();
			if(browserCallbacks.currentItem != null
					&& (browserCallbacks.currentItem.type == 5 ||
						browserCallbacks.currentItem.type == 12)) {
				browserCallbacks.onBack();
			}
			if(guide != null) {
				guide.dismiss();
				guide = null;
			}
		}

		public void setItems(ArrayList<DownloadItem> items) {
			this.items = items;
		}

		public void addItem(DownloadItem item) {
			// Keeps only the given item and drops any earlier ones.
			if (items == null)
				items = new ArrayList<DownloadItem>();
            else {
                items.clear();
            }

            items.add(item);
		}

		public void onConfigChanged(Configuration newConfig) {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
				;
		}

		public void show() {
			// Showing the button while the panel is open closes the panel first.
			if(expanded) {
				collapseMenu();
			}
			mainFab.show();
		}

		public void hide() {
			mainFab.hide();
		}

		public boolean isShown() {
			return mainFab.isShown();
		}

		public void onMenuItemSelected(int formatCode, int index) {
			// formatCode is the command (8 sends the title to the page, 1000 downloads, 1001
			// plays, 1008 adds to a playlist) and index is the chosen format id. An itag above 0
			// means the format needs a separate audio stream. The panel collapses afterwards,
			// except on the early returns.
			if (ready)
				return;			
			
			if (videoInfo != null) {
				int itag = DownloadManager.getDashAudioItag(index);
				switch (formatCode) {
					case 8:
						sendTitleToPage();
						break;

					case 1000: { // download
						ArrayList<VideoInfo> list = wrapInList(videoInfo);
						downloadList = new DownloadRequest(list, index);
		    			// After the download dialog, every item with a channel is queued with the
		    			// chosen format, and the pending selection is cleared. The first time, the
		    			// right-edge arrow and its guide are added.
		    			downloadPrompts.start(downloadList, new zendenia.tubemate.v2.download.DownloadController.ResultCallback() {
							@Override
							public void onResult(DownloadRequest requestList) {
								if (!ready) {
									for(VideoInfo info : requestList.items) {
										if(info.channel != null) {
											queueDownload(info, requestList.formatCode);
										}
									}
									currentInfo = null;
									currentItem = null;
									downloadList = null;
									if(!rightSwipeGuideShown) {
										final CoordinatorLayout layout = (CoordinatorLayout) findViewById(R.id.main_content_layout);
										rightSwipeArrow = new ImageView(TubeMate.this);
										rightSwipeArrow.setImageResource(R.drawable.ic_arrow_left_grey);
										CoordinatorLayout.LayoutParams param = new CoordinatorLayout.LayoutParams(
												(int)getResources().getDimension(R.dimen.guide_button_width),
												(int)getResources().getDimension(R.dimen.guide_button_height));
										param.gravity=Gravity.CENTER_VERTICAL | Gravity.RIGHT;
										layout.addView(rightSwipeArrow, param);
										handler.post(new Runnable() {
											@Override
											public void run() {
												try {
													showRightSwipeGuide(layout);
												} catch(Throwable ex) {
													//ignore
												}
											}
										});

									}
								}
							}

						});
                        break;
					}

					case 1001: // play
						// Audio playback: split formats need API 17 and use
						// DownloadManager.audioItag when the item lacks that audio stream. Plain
						// audio formats play as chosen.
						if (DownloadItem.isAudioExtension(getString(DownloadManager.findFormatRow(index)[1]))) {
							if(itag > 0) {
								if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
									showMessageWithAction(R.string.not_supported, null);
									return;
								}
								if(videoInfo.getFormat(itag) == null)
									itag = DownloadManager.audioItag;
							} else {
								itag = index;
							}
                    		player.enqueueItems(0, wrapInList(videoInfo), itag);
							if(analytics != null) {
								analytics.logAddToCart(1, "Audio");
								analytics.logVirtualCurrencySpend(videoInfo, index, false, null, TubeMate.this);
							}
							break;
						}
			    		// Video with a split format needs API 16. Otherwise the user picks between
			    		// the internal and an external player.
			    		if(itag > 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			    			showMessageWithAction(R.string.not_supported, null);
			    			return;
			    		}
						askPlayerChoice(wrapInList(videoInfo), index);
						break;
					
					case 1008: { // add to playlist
						// Split formats and type-0 items cannot go into a playlist. A list holder
						// adds each related item with the chosen format.
						if(itag > 0) {
			    			showMessageWithAction(R.string.not_supported, null);
			    			return;
			    		}
						if(videoInfo.type == 0) {
        		    		messenger.showToast(R.string.failed_to_add_playlist);
        		    		break;
        		    	}

						List<QueueEntry> list;
						if(videoInfo.related != null) {
							list = new ArrayList<QueueEntry>();
							for(VideoInfo item : videoInfo.related) {
								list.add(new QueueEntry(item, index));
							}
						} else {
							list = Collections.singletonList(new QueueEntry(videoInfo, index));
						}
        		    	playlistManager.showPlaylistChooser(TubeMate.this, list);
						break;
					}

					default:
						break;
				}
			}
			
			if(expanded) {
				collapseMenu();
			}
		}

        public class ItemSelection {
            public ArrayList<FormatEntry> items = new ArrayList<FormatEntry>();

            /** Format codes which are listed in the 'items' */
            public ArrayList<Integer> formatCodes = new ArrayList<Integer>();
        }

        /**
         * Handles the result of a parse request.
         * @param resultCode Process result code
         */
        @Override
        public void onResult(final int resultCode, final VideoInfo info, int statusCode, Exception t)
        {
            if (ready) return;
            dismissProgress();

            // Show error toast
            if (statusCode != 0) {
                if (info.loaded && AppConfig.disableDecrypt) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            confirmCopyrightSearch(info.channel); // Title
                        }
                    });
                    return;
                }
                messenger.showToast(t != null ?
                        (t instanceof AppException ? t.getMessage() : t.toString()) :
                        String.format("%s\n[%s]\n- %s\n- %s",
                                getString( R.string.failed_to_parse_video),
                                getString(R.string.possible_causes),
                                getString(R.string.video_is_not_accessible),
                                getString(R.string.network_is_unstable)));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.onResume();
                    }
                });

                // Offer to send the debug log
                if (AppConfig.sendErrors) {
                    emailDebugLog();
                }
                return;
            }

            switch (resultCode) {
                // Everything OK
                case 1:
                case 2:
                    // videoInfo is assigned only after these checks, so a null or format-less result
                    // leaves the previous video info in place.
                    if (ready || info == null || info.getFormatCount() == 0) break;
                    videoInfo = info; // Now assign it

                    // While the panel is already open, a new result only replaces videoInfo; the
                    // list shown is not rebuilt.
                    if (!expanded) {
                        final ItemSelection sel = new ItemSelection();
                        final ResolutionAdapter resolutionAdapter = new ResolutionAdapter(
                                TubeMate.this, R.layout.dlg_resolution_item,
                                R.id.resolution_text, sel.items);

                        // Make predefined download entry list
                        for (int j = 0; j < DownloadManager.itagTable.length; j++) {
                            // Rows of DownloadManager.itagTable are read as: column 0 format id, 1
                            // extension string, 3 optional extra label, 5 code checked against
                            // formatCodes to skip repeats. Only formats that exist with a URL are
                            // listed, in table order.
                            int extId = DownloadManager.itagTable[j][1];

                            // Disable audio items according to config
                            if (AppConfig.disableAudio) {
                                if (extId == R.string.ext_m4a ||
                                        extId == R.string.ext_ogg ||
                                        extId == R.string.ext_mp3) continue;
                            }

                            // Skip missing formats and duplicates
                            final StreamFormat format = info.getFormat(DownloadManager.itagTable[j][0]);
                            if (format == null || format.url == null || sel.formatCodes.contains(DownloadManager.itagTable[j][5])) continue;

                            final int[] row = DownloadManager.itagTable[j];
                            // Example: label '720p', extension mp4, no extra label and bitrate
                            // 5,242,880 give the title '720p (MP4)' and the size '5.0 MB'. m4a
                            // rows show the ext_aac string instead.
                            final FormatEntry entry = new FormatEntry(String.format("%s (%s%s)",
                                    format.label,
                                    getString( extId == R.string.ext_m4a ? R.string.ext_aac : row[1]).toUpperCase(Locale.ENGLISH),
                                    row[3] != 0 ? String.format(", %s", getString(row[3])) : ""),
                                    format.bitrate != 0 ? String.format("%.1f MB", (float) format.bitrate / 1024 / 1024) : "",
                                    DownloadItem.isAudioExtension(getString(extId)));

                            // Size is unknown: fetch it in the background
                            if (format.bitrate == 0) {
                                // Runs off the UI thread because it opens a connection to
                                // format.url just to read contentLength. Any failure is
                                // swallowed and the row keeps its blank size.
                                Runnable fetchLength = new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            HttpDownloader downloader = HttpDownloader.createMobileClient();
                                            downloader.get(format.url);
                                            FormatEntry entry = new FormatEntry(String.format("%s (%s%s)",
                                                    format.label,
                                                    getString( extId == R.string.ext_m4a ? R.string.ext_aac : row[1]).toUpperCase(Locale.ENGLISH),
                                                    row[3] != 0 ? String.format(", %s", getString(row[3])) : ""),
                                                    String.format("%.1f MB", (float)downloader.contentLength/1024/1024),
                                                    DownloadItem.isAudioExtension(getString(extId)));

                                            // Check list duplication and replace the entry, then notify
                                            for (int jj = 0; jj < sel.items.size(); jj++) {
                                                String title = sel.items.get(jj).title;
                                                // The new entry's title equals the old one, because
                                                // the size is a separate field, so startsWith finds
                                                // the row to replace.
                                                if (entry.title.startsWith(title)) {
                                                    sel.items.set(jj, entry); // Replace
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            resolutionAdapter.notifyDataSetChanged();
                                                        }
                                                    });
                                                    break;
                                                }
                                            }
                                        } catch (Exception ignored) {
                                        }
                                    }
                                };
                                // The shared executor is used while it exists. After onDestroy it
                                // is null and a plain thread is used.
                                if (TubeMate.this.executor != null) {
                                    TubeMate.this.executor.execute(fetchLength);
                                } else {
                                    new Thread(fetchLength).start();
                                }
                            }

                            sel.items.add(entry);
                            sel.formatCodes.add(format.formatId);
                        }

                        // Make processing for the UI thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // User already cancelled the previous download request
                                if (ready) return;

                                // Show resolution panel
                                showResolutionPanel(sel, resolutionAdapter);
                                webView.onResume();
                                webView.onPause();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (expanded && webView != null) {
                                            webView.onResume();
                                            webView.onPause();
                                        }
                                    }
                                }, 2000);
                            }
                        });
                    }
                    break;

                // Applying extracted information to related list
                case 3:
                    // Case 3: each stored item is matched to a related result through a VideoInfo
                    // built from the item's type and URL. A result without related items applies
                    // to the first item only.
                    if (items != null && items.size() > 0) {
                        if (info.related == null) {
                            AppConfig.downloadTask.applyVideoInfo(info, items.get(0));
                        } else {
                            for (DownloadItem item : items) {
                                int index = info.related.indexOf(new VideoInfo(item.type, item.url));
                                if (index != -1) {
                                    VideoInfo sameInfo = info.related.get(index);
                                    AppConfig.downloadTask.applyVideoInfo(sameInfo, item);
                                }
                            }
                        }
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.onResume();
                        }
                    });
                    break;

                default:
                    break;
            }
        }

        private void showResolutionPanel(ItemSelection sel, final SelectableAdapter<FormatEntry> listAdapter)
        {
            overlayContainer.setVisibility(View.VISIBLE);
            if (expandedMenu == null) {
                buildMenu();
            }

            if (videoInfo.type == 0) {
                fabOptionB.setVisibility(View.GONE);
                fabOptionC.setVisibility(View.GONE);
            } else {
                fabOptionB.setVisibility(View.VISIBLE);
                fabOptionC.setVisibility(View.VISIBLE);
            }

            if (container.indexOfChild(contentView) == -1) {
                container.addView(contentView, contentParams);
                constraintLayout.addView(expandedMenu, menuLayoutParams);
                expandedMenu.startAnimation(openAnim);
                container.startAnimation(openListAnim);
                expanded = true;

                // The main button
                mainFab.setImageResource(R.drawable.ic_cancel);
                mainFab.setBackgroundTintList(ColorStateList.valueOf(
                        getResources().getColor(R.color.darkGrey)));

                ((TextView)container.findViewById(R.id.title)).setText(this.videoInfo.channel);
                ((TextView)container.findViewById(R.id.desc)).setText(DownloadManager.buildDownloadUrl(this.videoInfo));
                CheckBox enqueueCheck = (CheckBox)findViewById(R.id.enqueue_download);
                enqueueCheck.setOnCheckedChangeListener(new OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            messenger.newBuilder().setTitle(R.string.information)
                                .setMessage(R.string.enqueue_only_guide, "l.nm_enqueue_warn", null)
                                .setPositiveButton(android.R.string.ok)
                                .show();
                            autoStart = true;
                        } else {
                            autoStart = false;
                        }
                    }
                });

                // Load the thumbnail, the cached file first
                Bitmap cachedImage = ImageLoader.getInstance().load(new ImageRequest(
                    String.format("%s/%s.jpg", DownloadItem.thumbnailDir, this.videoInfo.id),
                    new LoadCallback() {
                        @Override
                        public boolean isVisible() {
                            // Do not check for the visibility
                            return true;
                        }

                        @Override
                        public void onLoaded(Bitmap bitmap) {
                            View view = findViewById(R.id.image);
                            if (view != null) {
                                ((ImageView)view).setImageBitmap(bitmap);
                            }
                        }

                        @Override
                        public void onLoadFailed(ImageRequest request, ImageSource failed) {
                            // Do nothing
                        }
                                                            }).addSource(new UrlImageSource(videoInfo.getThumbnailUrl())));

                if (cachedImage != null) {
                    ((ImageView)findViewById(R.id.image)).setImageBitmap(cachedImage);
                } else {
                    ((ImageView)findViewById(R.id.image)).setImageResource(R.drawable.ic_video_file);
                }

                final ListView view = (ListView) container.findViewById(R.id.list_list);
                view.setAdapter(listAdapter);
                view.setScrollbarFadingEnabled(true);
                view.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        if (guide != null) guide.next();

                        // Mark the tapped row as selected
                        listAdapter.selectedPosition = i;
                        listAdapter.notifyDataSetChanged();
                    }
                });

                // Show user's previously selected resolution
                int recentResolution = PrefsHelper.currentInstance()
                    .getInt("l.dc_res" +
                        Sites.detectSite(webView.getUrl(), false),
                    -1);

                // Check whether the previously used format code exists in this video
                if (recentResolution != -1) {
                    int index = sel.formatCodes.indexOf(recentResolution);
                    if (index == -1) {
                        // Fall back to the following entries of the table
                        int newResolution = recentResolution;
                        // Example: with rows A, B and C in table order, a stored A that is missing
                        // and a missing B select C. If nothing is found, index stays -1 and no row
                        // is selected.
                        for (int i = 0; i < DownloadManager.itagTable.length-1; i++) {
                            if (newResolution == DownloadManager.itagTable[i][0]) {
                                newResolution = DownloadManager.itagTable[i+1][0];
                                index = sel.formatCodes.indexOf(newResolution);
                                if (index != -1) break;
                            }
                        }
                    }
                    // Show previously used format index
                    listAdapter.selectedPosition = index;
                }

                // If there's only 1 item, just select it
                if (sel.items.size() == 1) {
                    listAdapter.selectedPosition = 0;
                }

                final ResolutionClickListener listener = new ResolutionClickListener(listAdapter, sel, recentResolution);
                // Until the download guide is done, the option buttons only finish the guide.
                // completeListener then attaches the real listener to all four buttons.
                if (downloadGuideShown) {
                    downloadFab.setOnClickListener(listener);
                    fabOptionA.setOnClickListener(listener);
                    fabOptionB.setOnClickListener(listener);
                    fabOptionC.setOnClickListener(listener);
                } else {
                    // Guide ordering for newly appeared UI elements
                    final View guideAnchor = findViewById(R.id.resolution_guide);
                    final View.OnClickListener completeListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            downloadGuideShown = true;
                            PrefsHelper.currentInstance().getEditor().putBoolean("l.guide.download", true).commit();

                            if (guide!= null) {
                                guide.dismiss();
                                guide = null;
                            }

                            downloadFab.setOnClickListener(listener);
                            fabOptionA.setOnClickListener(listener);
                            fabOptionB.setOnClickListener(listener);
                            fabOptionC.setOnClickListener(listener);
                        }
                    };

                    // Prevent receiving event while on the tutorial
                    fabOptionA.setOnClickListener(completeListener);
                    fabOptionB.setOnClickListener(completeListener);
                    fabOptionC.setOnClickListener(completeListener);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            guide = new GuideBuilder(TubeMate.this)
                                    .setHighlightColor(getResources().getColor(android.R.color.holo_red_light))

                                    .addTarget(guideAnchor, null, getString(R.string.download_options),
                                            getString(R.string.guide_download_resolution), true, null)

                                    .addTarget(downloadFab, null, getString(R.string.download),
                                            getString(R.string.guide_main_download), false, completeListener, 51)

                                    .show();
                        }
                    });
                }
            }
        }

        private void emailDebugLog()
        {
            if (this.debugLog.size() > 0) {
                // Send log via email
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            StringBuffer log = new StringBuffer();
                            for (TrackingItem item : debugLog) {
                                log.append(String.format("===========\n" +
                                        "[STEP:%03d] %s\n" +
                                        "===========\n" +
                                        "%s\n" +
                                        "\n" +
                                        "\n" +
                                        "\n"
                                        , item.code, item.label, item.value));
                            }

                            final String logPath = AppConfig.appDir + "/log.txt";
                            new File(logPath).delete();
                            FileUtils.writeFile(logPath, log.toString());
                            debugLog.clear();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    messenger.newBuilder().setTitle(R.string.warning_cap)
                                        .setMessage(R.string.mail_me_youtube_error, "l.nm_yt.senderr",
                                            new CheckBoxDialogListener()
                                            {
                                                @Override
                                                public void onConfirm(int which, boolean state)
                                                {
                                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                                        try {
                                                            final PackageInfo pkg = getPackageManager().getPackageInfo(getPackageName(), 0);
                                                            final String[] emails = { getString(R.string.email) };
                                                            String subject = String.format("[DEB_PAR/%s/%d/%s/a%s/%s_%s]",
                                                                    pkg.versionName,
                                                                    pkg.versionCode,
                                                                    URLEncoder.encode(Build.MODEL),
                                                                    Build.VERSION.RELEASE,
                                                                    TubeMate.this.getResources().getConfiguration().locale.getLanguage(),
                                                                    AppConfig.getCountryCode(TubeMate.this));

                                                            // Do send the e-mail
                                                            Intent i = new Intent(Intent.ACTION_SEND);
                                                            i.setType("vnd.android.cursor.dir/email");
                                                            i.putExtra(Intent.EXTRA_EMAIL, emails);
                                                            i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + logPath));
                                                            i.putExtra(Intent.EXTRA_SUBJECT, subject);
                                                            startActivity(Intent.createChooser(i, "Send email..."));
                                                        } catch (Exception ignored) { }
                                                    }
                                                }
                                            })
                                        .setPositiveButton(R.string.yes).setNegativeButton(R.string.no)
                                    .show();
                                }
                            });
                        } catch (Exception ignored) { }
                    }
                }.start();
            }
        }

        private void confirmCopyrightSearch(final String query)
        {
            messenger.newBuilder().setTitle(R.string.warning_cap)
                .setMessage(R.string.downloading_copyright_contents_prohibited, null,
                    new CheckBoxDialogListener() {
                        @Override
                        public void onConfirm(int which, boolean state) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Search the media
                                String processed = stripBrackets(query);
                                startMediaSearch(processed);
                            }
                            webView.onResume();
                        }
                    })
                .setPositiveButton(R.string.search).setNegativeButton(android.R.string.cancel)
                .show();
        }

        private void startMediaSearch(String query)
        {
            Intent intent = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
            intent.putExtra(MediaStore.EXTRA_MEDIA_FOCUS,
                    "vnd.android.cursor.item/*");

            intent.putExtra(SearchManager.QUERY, query);

            // Only launch when some app can handle the search
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        }

        // Strip useless text in brackets
        private String stripBrackets(String title)
        {
            try {
                // Square brackets are removed before round ones. Any error returns the title as
                // received.
                title = removeEnclosed(removeEnclosed(title, '[', ']'), '(', ')');
            } catch (Exception ignored) {
            }
            return title;
        }

        private String removeEnclosed(String title, char startBracket, char endBracket)
        {
            String backup = "";
            int orig = 0;

            // OK assume we have bracket
            int ldx = title.indexOf(startBracket, 0);
            if (ldx != -1) {
                while (true) {
                    backup += title.substring(orig, ldx);
                    orig = title.indexOf(endBracket, ldx);

                    // No closing bracket: keep the rest from the opening one
                    if (orig == -1) {
                        title = backup + title.substring(ldx);
                        break;
                    }
                    orig++;
                    ldx = title.indexOf(startBracket, orig);
                    if (ldx == -1) {
                        // Let's add remaining text
                        if (orig < title.length()) {
                            title = backup + title.substring(orig);
                            break;
                        } else {
                            title = backup;
                            break;
                        }
                    }
                }
            }
            return title;
        }

        @Override
        public void onStatus(int resultCode, VideoInfo item, int status)
        {
            // Progress is applied only while the dialog is showing.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.setProgress(status);
            }
        }

        @Override
        public void onLog(final String message)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.setMessage(message);
                    }
                }
            });
        }

        @Override
        public boolean isCancelled()
        {
            // A parse counts as cancelled once the dialog is gone, which dismissProgress and the
            // user's cancel both cause.
            return progressDialog == null || !progressDialog.isShowing();
        }

        @Override
        public void onMessage(int code, String label, String value)
        {
            // Collects parse steps for emailDebugLog. The list grows until it is written out.
            debugLog.add(new TrackingItem(code, label, value));
        }

        @Override
        public boolean shouldOverride(final String url)
        {
            // Always claims the URL and loads it in the current tab through the handler.
            TubeMate.this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    TubeMate.this.webView.loadUrl(url);
                }
            });
            return true;
        }

        @Override
        public WebView getWebView()
        {
            return TubeMate.this.webView;
        }

		
		private class ResolutionClickListener implements View.OnClickListener
		{
			private final SelectableAdapter<?> formatAdapter;
			private final ItemSelection selection;
			private final int selectedRes;

			public ResolutionClickListener(SelectableAdapter<?> formatAdapter, ItemSelection selection, int selected)
			{
				this.formatAdapter = formatAdapter;
				this.selection = selection;
				this.selectedRes = selected;
			}

			@Override
			public void onClick(View view)
			{
				if (!ready)
				{
					if (formatAdapter.selectedPosition == -1)
					{
						Snackbar.make(view, R.string.select_resolution, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
					}
					else
					{
						final int fmt = selection.formatCodes.get(formatAdapter.selectedPosition);
						// Menu command depends on which floating button was tapped
						int command = 8;
						if (view.getId() == downloadFab.getId())
						{
							command = 1000;
						}
						else if (view.getId() == fabOptionA.getId())
						{
							command = 1001;
						}
						else if (view.getId() == fabOptionB.getId())
						{
							command = 1008;
						}
						onMenuItemSelected(command, fmt);
						if (fmt != selectedRes)
						{
							// Remember the chosen resolution per site
							PrefsHelper.currentInstance()
							.putInt("l.dc_res" + Sites.detectSite(webView.getUrl(), false), fmt)
							.commit();
						}
					}
				}
			}
		}

	}

	public class ServiceCallbacks implements FragmentListener
	{
		/**
		 * Handle event raised from fragment.
		 * @param fragment Fragment that raised event
		 * @param action Action command
		 * @param args Action data
		 */
		@Override
		public void onFragmentAction(Fragment fragment, final int action, final Bundle args)
		{
			// Fragment events are posted to the handler. Action 1 loads args 'data' in the page
			// after the left drawer closes. Action 2 runs a menu command on the download at
			// position 'id'.
			handler.post(new Runnable() 
			{
				@Override
				public void run()
				{
					switch(action)
					{
						case 1:
						{
							if (player.fullscreen)
							{
								player.scheduleRelease();
							}
							drawer.openDrawerThen(Gravity.START, new Runnable()
							{
								@Override
								public void run()
								{
									webView.loadUrl(args.getString("data"));
								}
							});
							break;
						}
						case 2:
						{
							int menuItem = args.getInt("cmd");
							int position = args.getInt("id");
							DownloadItem item = downloadService.getDownloadAt(position);
							handleMenuAction(menuItem, Collections.singletonList(item));
							break;
						}
						default:
							break;
					}
				}
			});
		}

		@Override
		public void onItemAction(Fragment fragment, int actionType, DownloadItem item)
		{
			handleMenuAction(actionType, Collections.singletonList(item));
		}

		@Override
		public void onItemsAction(Fragment fragment, int actionType, List<DownloadItem> items)
		{
			handleMenuAction(actionType, items);
		}

		@Override
		public void onFragmentReady(Fragment fragment)
		{
			// A BookmarkFragment or PlaylistFragment matches an earlier branch, so only other
			// PlaylistListener fragments are removed from the manager.
			if (fragment instanceof BookmarkFragment)
			{
				BookmarkFragment bookmarkFragment = (BookmarkFragment) fragment;
				if (bookmarkFragment.getType() == 1)
				{
				}
			}
			else if (fragment instanceof PlaylistFragment)
			{
			}
			else if (PlaylistListener.class.isInstance(fragment))
			{
				// Fragments that implement PlaylistListener are removed from the playlist
				// manager's listeners here.
				playlistManager.removeListener((PlaylistListener) fragment);
			}
			else if (HistoryFragment.class.isInstance(fragment))
			{
			}
		}

		public void playMedia(final Playlist playlist, final int mediaType, final int fragType)
		{
			drawer.openDrawerThen(Gravity.END, new Runnable()
			{
				@Override
				public void run()
				{
					if (player.fullscreen)
					{
						player.scheduleRelease();
					}
					
					player.playPlaylist(playlist, mediaType, fragType);
					
					if (analytics != null)
					{
						analytics.logAddToCart(3, playlist.position == 1 ? "Video" : "Audio");
					}
				}
			});
		}
	}

	// Runs both side drawers. The left one holds the history and bookmark pages, and the right one
	// holds the four pages that PanelPageFactory numbers 2 to 5. Each drawer is unlocked on its
	// home page and locked open on any other. On close, pages reset, pagers return home and a
	// queued action runs.
	public class DrawerController implements DrawerLayout.DrawerListener
	{
		private Fragment currentPage;
		private h guideTour;
		private Runnable pendingAction = null;
		private DrawerPanel leftPanel;
		private DrawerPageListener leftListener;
		private DrawerPanel rightPanel;
		private DrawerPageListener rightListener;
		private DrawerLayout drawerLayout;
		private int screenSize;

		public DrawerController(Bundle savedState)
		{
			List<PanelPageFactory> pages = new ArrayList<PanelPageFactory>();
			List<Integer> iconIds = new ArrayList<Integer>();
			pages.add(new PanelPageFactory(0));
			pages.add(new PanelPageFactory(1));
			iconIds.add(R.drawable.ic_url_history);
			iconIds.add(R.drawable.ic_bookmark);

			leftPanel = new DrawerPanel(R.id.main_drawer_left, R.id.drawer_viewpager, R.id.drawer_tab, pages, iconIds, savedState);
			leftListener = new DrawerPageListener(Gravity.START);
			leftPanel.pager.addOnPageChangeListener(leftListener);

			pages = new ArrayList<PanelPageFactory>();
			iconIds = new ArrayList<Integer>();
			pages.add(new PanelPageFactory(2));
			pages.add(new PanelPageFactory(3));
			pages.add(new PanelPageFactory(4));
			pages.add(new PanelPageFactory(5));
			iconIds.add(R.drawable.ic_download_list);
			iconIds.add(R.drawable.ic_playlist);
			iconIds.add(R.drawable.ic_video_file);
			iconIds.add(R.drawable.ic_audio_file);

			rightPanel = new DrawerPanel(R.id.main_drawer_right, R.id.drawer_viewpager2, R.id.drawer_tab, pages, iconIds, savedState);
			rightListener = new DrawerPageListener(Gravity.END);
			rightPanel.pager.addOnPageChangeListener(rightListener);
			rightPanel.navigationView.findViewById(R.id.drawer_more).setOnClickListener(TubeMate.this);
			
			drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			drawerLayout.addDrawerListener(this);

			// The left drawer starts on its last page, the bookmark page, which is its home page.
			leftPanel.pager.setCurrentItem(leftPanel.adapter.getCount() - 1);
			// The size class is read once and decides the portrait width in updateDrawerWidth.
			this.screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			updateDrawerWidth(getResources().getConfiguration().orientation);
		}

		public void release()
		{
			drawerLayout.removeDrawerListener(this);
			drawerLayout = null;
			
			View more = rightPanel.navigationView.findViewById(R.id.drawer_more);
			if (more != null)
			{
				more.setOnClickListener(null);
			}
			rightPanel.pager.removeOnPageChangeListener(rightListener);
			rightListener = null;
			rightPanel.release();
			rightPanel = null;

			leftPanel.pager.removeOnPageChangeListener(leftListener);
			leftListener = null;
			leftPanel.release();
			leftPanel = null;

			pendingAction = null;
		}

		public void openDrawer(int gravity)
		{
			drawerLayout.openDrawer(gravity);
		}

		public void closeDrawer(int gravity)
		{
			drawerLayout.closeDrawer(gravity);
		}

		public void closeDrawers()
		{
			drawerLayout.closeDrawers();
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset)
		{

		}

		@Override
		public void onDrawerOpened(View drawerView)
		{
			if (drawerView == rightPanel.navigationView)
			{
				if (player.fullscreen)
				{
					rightPanel.pager.setCurrentItem(1);
					PlaylistFragment f = (PlaylistFragment) rightPanel.getPage(1);
					f.openPlaylistByTitle(player.mediaPlayer.playlist.name);
					currentPage = f;
				}
				else
				{
					currentPage = rightPanel.getPage(rightPanel.pager.getCurrentItem());
				}
				if (!rightGuideShown)
				{
					guideTour = h.b(TubeMate.this).b(h.b_2.CLICK).b(
						new f.a.g().a(getResources().getColor(android.R.color.holo_red_light))
							.a(String.format("%s, %s, %s, %s",
								getString(R.string.download),
								getString(R.string.playlist), getString(R.string.video), getString(R.string.audio)))
							.b(getString(R.string.guide_drawer_right))
					)
						.b(new f.a.c_2().a(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								guideTour.b();
								guideTour = null;
								rightGuideShown = true;
								PrefsHelper.currentInstance().getEditor().putBoolean("l.guide.right", true).commit();
							}
						}))
						.a(rightPanel.navigationView.findViewById(R.id.drawer_tab));
				}
				clearBadge();
			}
			else
			{
				currentPage = leftPanel.getPage(leftPanel.pager.getCurrentItem());
			}
		}

		@Override
		public void onDrawerClosed(View drawerView)
		{
			if (moreMenu != null && moreMenu.isMenuVisible())
			{
				moreMenu.hideMenu();
			}
			if (currentPage != null && currentPage instanceof BaseFragment)
			{
				((BaseFragment) currentPage).resetState();
			}
			// The page is reset already; the pager's return to its home page must not dismiss it again.
			currentPage = null;
			if (drawerView == rightPanel.navigationView)
			{
				if (rightPanel.pager.getCurrentItem() != 0)
				{
					rightPanel.pager.setCurrentItem(0);
				}
				PlaylistFragment pm = (PlaylistFragment) rightPanel.adapter.getItem(1);
				if (pm != null)
				{
					pm.resetState();
				}
			}
			else if (drawerView == leftPanel.navigationView)
			{
				if (leftPanel.pager.getCurrentItem() != leftPanel.adapter.getCount() - 1)
				{
					leftPanel.pager.setCurrentItem(leftPanel.adapter.getCount() - 1);
				}
			}
			// Run the action queued by openDrawerThen once the drawer has closed
			if (pendingAction != null)
			{
				handler.post(pendingAction);
				pendingAction = null;
			}
			currentPage = null;
			if (guideTour != null)
			{
				guideTour.b();
				guideTour = null;
			}
		}

		@Override
		public void onDrawerStateChanged(int newState)
		{

		}

		public boolean isDrawerOpen(int gravity)
		{
			return drawerLayout.isDrawerOpen(gravity);
		}

		public boolean isAnyDrawerOpen()
		{
			return drawerLayout.isDrawerOpen(Gravity.START) || drawerLayout.isDrawerOpen(Gravity.END);
		}

		public Fragment getCurrentPage()
		{
			return currentPage;
		}

		public void openDrawerThen(int gravity, Runnable postOpenAction)
		{
			pendingAction = postOpenAction;
			closeDrawer(gravity);
		}

		public void onConfigChanged(Configuration newConfig)
		{
			updateDrawerWidth(newConfig.orientation);
		}

		private void updateDrawerWidth(int orientation)
		{
			int drawerWidth;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				int h = getResources().getDisplayMetrics().heightPixels;
				int w = getResources().getDisplayMetrics().widthPixels;
				h = h > w ? h : w;
				drawerWidth = (int) (h * 0.7);
			} else
			{
				drawerWidth = screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE ?
					(int) (getResources().getDisplayMetrics().widthPixels * 0.7) :
					ViewGroup.LayoutParams.MATCH_PARENT;
			}
			DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) leftPanel.navigationView.getLayoutParams();
			params.width = drawerWidth;
			leftPanel.navigationView.setLayoutParams(params);

			params = (DrawerLayout.LayoutParams) rightPanel.navigationView.getLayoutParams();
			params.width = drawerWidth;
			rightPanel.navigationView.setLayoutParams(params);
		}

		public void saveState(Bundle outState)
		{
			leftPanel.adapter.saveState(outState);
			rightPanel.adapter.saveState(outState);
		}

		public Fragment getPage(int side, int page)
		{
			DrawerPanel panel = side == Gravity.START ? leftPanel : rightPanel;
			return panel.adapter.getItem(page);
		}

		/**
		 * One per drawer. gravity tells which drawer the pager belongs to and which page is its
		 * home.
		 */
		class DrawerPageListener implements ViewPager.OnPageChangeListener
		{
			int gravity;

			public DrawerPageListener(int gravity)
			{
				this.gravity = gravity;
			}

			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels)
			{
				if (moreMenu != null && moreMenu.isMenuVisible())
				{
					moreMenu.hideMenu();
				}
			}

			@Override
			public void onPageSelected(int position)
			{
				// The home page is the last page for the left drawer and page 0 for the right. The
				// drawer is unlocked on its home page and locked open on every other page.
				if (position == (gravity == Gravity.START ? leftPanel.adapter.getCount() - 1 : 0))
				{
					drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, gravity);
				}
				else
				{
					drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, gravity);
				}
				if (currentPage != null && currentPage instanceof BaseFragment)
				{
					((BaseFragment) currentPage).dismissSearchAndSelection();
				}
				// The page being left drops its search and selection before currentPage moves on.
				// A history page reloads each time it is selected.
				currentPage = (gravity == Gravity.START ? leftPanel : rightPanel).adapter.getItem(position);
				if (currentPage instanceof HistoryFragment)
				{
					((HistoryFragment) currentPage).reload();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}
		}

		public class DrawerPanel
		{
			private NavigationView navigationView;
			private ViewPager pager;
			private TabLayout tabs;
			private final List<Integer> iconIds;
			private FragmentPageAdapter adapter;

			public DrawerPanel(int navigationViewId, int viewPagerId, int tabLayoutId,
			                   List<PanelPageFactory> pages, List<Integer> iconIds, Bundle instanceState)
			{
				this.navigationView = (NavigationView) findViewById(navigationViewId);
				this.pager = (ViewPager) navigationView.findViewById(viewPagerId);
				this.tabs = (TabLayout) navigationView.findViewById(tabLayoutId);
				this.iconIds = iconIds;
				
				adapter = new FragmentPageAdapter(getSupportFragmentManager(), String.valueOf(viewPagerId));
				for (PanelPageFactory factory : pages)
				{
					adapter.addFragment(instanceState, factory, null);
				}
				
				pager.setAdapter(adapter);
				tabs.setupWithViewPager(pager);
				for (int i = 0; i < this.iconIds.size(); i++)
				{
					tabs.getTabAt(i).setIcon(this.iconIds.get(i));
				}
			}

			public void release()
			{
				// Detaches the tabs before the adapter, so the tab layout stops listening to the
				// pager.
				tabs.setupWithViewPager(null);
				pager.setAdapter(null);
				adapter = null;
				tabs = null;
				pager = null;
				navigationView = null;
			}

			public Fragment getPage(int index)
			{
				return adapter.getItem(index);
			}
		}

		private class PanelPageFactory implements FragmentPageAdapter.FragmentProvider
		{
			private final int page;

			public PanelPageFactory(int page)
			{
				this.page = page;
			}

			@Override
			public Fragment createFragment()
			{
				Fragment fragment;
				switch (page)
				{
					case 0:
						fragment = new HistoryFragment.HistoryFragmentBuilder().build();
						break;
					case 1:
						fragment = new BookmarkFragment.Builder().setType(1).build();
						break;
					case 2:
						fragment = new VideoFragment.VideoFragmentBuilder().build();
						break;
					case 3:
						fragment = new PlaylistFragment.Builder().build();
						break;
					case 4:
						fragment = new SelectedVideoFragment.Builder().create();
						break;
					default:
						fragment = new AudioFragment.AudioFragmentBuilder().build();
						break;
				}
				return fragment;
			}
		}
	}
}
