package zendenia.tubemate.v4;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.p;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrolin.ads.AdMediator;
import com.valrolin.guide.GuideBuilder;
import com.valrolin.ui.SwipeGestureListener;
import com.valrolin.ui.pager.PagerHelper;
import com.valrolin.ui.web.CustomWebView;
import com.valrolin.ui.web.WebLayout;
import com.valrolin.util.Logger;
import com.valrolin.util.Prefs;
import com.valrolin.util.WebUtils;
import com.valrolin.util.ads.AdLoader;

import zendenia.tubemate.AnalyticsTracker;
import zendenia.tubemate.AppConfig;
import zendenia.tubemate.LanguageWrapper;
import zendenia.tubemate.model.DataStore;
import zendenia.tubemate.model.DownloadItem;
import zendenia.tubemate.model.Sites;
import zendenia.tubemate.model.VideoInfo;
import zendenia.tubemate.parser.LinkParser;
import zendenia.tubemate.script.ScriptHelper;
import zendenia.tubemate.script.ScriptListener;
import zendenia.tubemate.helpers.AutoCompleteTextView;
import zendenia.tubemate.helpers.Messenger;
import zendenia.tubemate.helpers.Pausable;
import zendenia.tubemate.helpers.PermissionManager;
import zendenia.tubemate.v2.fragment.FragmentListener;
import zendenia.tubemate.v2.fragment.ListenerProvider;
import zendenia.tubemate.v2.fragment.SearchResultFragment;
import zendenia.tubemate.v2.helper.ActivityHelper;
import zendenia.tubemate.v2.library.LibraryAdapter;
import zendenia.tubemate.v2.library.LibraryHelper;
import zendenia.tubemate.v2.library.LibraryManager;
import zendenia.tubemate.v2.listener.MessageListener;
import zendenia.tubemate.v2.player.ExoPlayerManager;
import zendenia.tubemate.v2.player.MediaSessionHelper;
import zendenia.tubemate.v2.player.PlayerController;
import zendenia.tubemate.v2.player.PlayerListener;

import f.a.h;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import valrolin.ui.material.FootbarBehavior;
import valrolin.ui.material.FootbarVisibilityListener;

@SuppressLint( {"SetJavaScriptEnabled", "DefaultLocale"} )
public class TubeMate extends AppCompatActivity
  implements View.OnClickListener, View.OnTouchListener, AdMediator.MediatorListener, AdLoader.Listener,
        ScriptListener, ListenerProvider, PermissionManager.PermissionCallback {
    private static int cpuCount = Runtime.getRuntime().availableProcessors();
    private boolean paused;
    private boolean stopped;
    private LinkParser linkParser;
    private FabMenu fabMenu;
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    private ProgressBar progressBar;
    private DownloadItem currentItem;
    private VideoInfo currentPreviewInfo;
    private AdLoader adLoader;
    private Pausable pausable;
    private LibraryHelper libraryHelper;
    Messenger messenger;
    private LibraryAdapter libraryAdapter;
    private PagerHelper pager;
    private ActionBar actionBar;
    private AutoCompleteTextView urlField;
    private TubeMate.DrawerController drawer;
    private MessageListener messageListener;
    private ImageView footerPlay;
    private TextView footerTitle;
    private PlayerListener playerListener;
    private TextView subtitleView;
    private ExoPlayerManager exoPlayerManager;
    private boolean exitPending;
    private View footerForward;
    private View footerPrevious;
    private TextView footerBadge;
    private DownloadService.InitListener initListener;
    private ScriptHelper scriptHelper;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private ActivityHelper activityHelper;
    private Intent savedIntent;
    private PermissionManager permissionManager;
    private int bottomMargin;
    private BlockingQueue<Runnable> workQueue;
    private ThreadPoolExecutor executor;
    private int currentTabIndex;
    private boolean fullscreen;
    private String searchQuery;
    private View footerIconLayout;
    private DataStore dataStore;
    private WebCallbacks webCallbacks;
    private MediaSessionHelper mediaSessionHelper;
    private LibraryManager libraryManager;
    private String lastUrl;
    private GestureDetectorCompat gestureDetector;
    private ViewGroup overlayLayout;
    private WebLayout webLayout;
    private f.a.a_2 guideOverlay;
    private ImageView swipeHint;
    private ImageView rightSwipeArrow;
    private h rightSwipeGuide;
    private h guideOverlay2;
    private boolean mainGuideShown;
    private boolean downloadGuideShown;
    private boolean tabGuideShown;
    private boolean rightSwipeGuideShown;
    public CustomWebView webView;
    public DownloadService downloadService;
    public ConnectivityManager connectivityManager;
    protected Intent startIntent;
    public AnalyticsTracker analytics;
    public AdMediator adController;
    private ViewGroup webViewLayout;
    private boolean keyboardVisible;
    private boolean serviceBound;
    private TubeMate.ItemClickHandler itemClickListener;
    private PlayerController player;
    public boolean ready = true;
    private Handler handler = new Handler();
    private FragmentListener fragmentListener = new FragmentCallback();
    private List<Boolean> tabFlags = new ArrayList<>();
    private boolean currentTabFlag = false;
    private List<Boolean> checkStates = new ArrayList<>();
    private ArrayList<DownloadItem> newDownloads = new ArrayList<>();

    @Override
    public void onCreate(Bundle bundle) {
        int maxCorePoolSize = 2;
        super.onCreate(bundle);
        // AppConfig and Sites are initialized before any view or helper below uses them.
        AppConfig.init(this);
        Sites.init();
        workQueue = new LinkedBlockingDeque<>();
        try {
            // The core size is cpuCount capped at 2: 1 processor gives 1, and 2 or more give 2.
            int corePoolSize = cpuCount <= 2 ? cpuCount : maxCorePoolSize;
            // Because workQueue is an unbounded LinkedBlockingDeque, the pool never starts more
            // than corePoolSize threads, and the maximum of cpuCount is not reached. With 8
            // processors, for example, the core size is 2 and only 2 threads run. If construction
            // throws, executor stays null.
            executor = new ThreadPoolExecutor(corePoolSize, cpuCount, 1L, TimeUnit.SECONDS, workQueue);
        } catch (Exception ignored) {}
        // -1 leaves the screen orientation unspecified.
        setRequestedOrientation(-1);
        setContentView(R.layout.v3_main_drawer);
        Prefs prefs = Prefs.getInstance();
        inflater = (LayoutInflater) getSystemService("layout_inflater");
        connectivityManager = (ConnectivityManager) getSystemService("connectivity");
        ready = false;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.a(false);
        toolbar.findViewById(R.id.toolbar_drawer_button).setOnClickListener(this);
        subtitleView = (TextView) toolbar.findViewById(R.id.toolbar_tab_button);
        subtitleView.setOnClickListener(this);
        toolbar.findViewById(R.id.toolbar_more_button).setOnClickListener(this);
        activityHelper = new ActivityHelper(this);
        urlField = (AutoCompleteTextView) toolbar.findViewById(R.id.toolbar_url);
        drawer = new TubeMate.DrawerController(bundle);
        fabMenu = new FabMenu((ConstraintLayout) findViewById(R.id.fab_layout));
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
        footerBadge.setVisibility(8);
        footerBadge.setOnClickListener(this);
        // 4 makes the footer player invisible while keeping its layout space. The badge above uses
        // 8, which is gone.
        setFooterPlayerVisibility(4);
        footerIconLayout = findViewById(R.id.footer_icon_layout);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) footer.getLayoutParams();
        FootbarBehavior behavior = new FootbarBehavior();
        behavior.height = getResources().getDimension(R.dimen.footer_size);
        // Hiding the footer also hides the FAB and minimizes the player. Showing it brings the FAB
        // back only when currentTabFlag is set.
        behavior.setVisibilityListener(new FootbarVisibilityListener() {
            @Override
            public void onHide(View view) {
                TubeMate.this.fabMenu.hide();
                TubeMate.this.player.minimize();
            }

            @Override
            public void onShow(View view) {
                if (TubeMate.this.currentTabFlag) {
                    TubeMate.this.fabMenu.show();
                }
            }
        });
        layoutParams.setBehavior(behavior);
        webViewLayout = (ViewGroup) findViewById(R.id.main_webview_layout);
        progressBar = (ProgressBar) findViewById(R.id.main_title_progress);
        progressBar.setOnTouchListener(this);
        // Treats a large height difference between the root view and the web view layout as an open soft keyboard
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean keyboardShown;
            private boolean fabWasShown;

            @Override
            public void onGlobalLayout() {
                int heightDiff = TubeMate.this.webViewLayout.getRootView().getHeight() - TubeMate.this.webViewLayout.getHeight();
                int threshold = TubeMate.this.footerIconLayout.getHeight() * 2;
                if (keyboardShown && heightDiff <= threshold) {
                    TubeMate.this.onKeyboardHidden(fabWasShown);
                    keyboardShown = false;
                } else if (!keyboardShown && heightDiff > threshold) {
                    // This records whether the FAB was visible before the keyboard hid it, so that
                    // hiding the keyboard restores the FAB only if it was showing.
                    fabWasShown = TubeMate.this.fabMenu.isShown();
                    TubeMate.this.onKeyboardShown(fabWasShown);
                    keyboardShown = true;
                }
            }
        };
        webViewLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        dataStore = DataStore.getInstance(this);
        itemClickListener = new TubeMate.ItemClickHandler();
        player = new PlayerController(this, new PlayerController.Callback() {
            @Override
            public void onSearch(String query) {
                if (!TubeMate.this.player.isShowing) {
                    TubeMate.this.drawer.drawerLayout.setDrawerLockMode(0, 8388613);
                    TubeMate.this.drawer.rightPager.viewPager.setCurrentItem(1);
                    ((SearchResultFragment) TubeMate.this.drawer.getFragment(8388613, 1)).search(query);
                }
                TubeMate.this.drawer.openDrawer(8388613);
            }

            @Override
            public void onClosed() {
                TubeMate.this.resumeWebView();
            }

            @Override
            public void onOpened() {
                TubeMate.this.pauseWebView();
            }

            @Override
            public boolean isDrawerOpen() {
                return TubeMate.this.drawer.isDrawerOpen();
            }

            @Override
            public void onRefresh() {
                p fragment = TubeMate.this.drawer.rightPager.getFragment(1);
                if (fragment != null) {
                    ((SearchResultFragment) fragment).refresh();
                }
            }
        }, (ViewGroup) findViewById(R.id.main_layout_video),
                (ViewGroup) findViewById(R.id.main_player_layout_video));
        // ExoPlayerManager is created only on API 16 and above, so exoPlayerManager stays null on
        // older versions.
        if (Build.VERSION.SDK_INT >= 16) {
            exoPlayerManager = new ExoPlayerManager(this, (ViewGroup) findViewById(R.id.main_layout_video),
                    new ExoPlayerManager.Listener() {
                @Override
                public void onShow() {
                    TubeMate.this.pauseWebView();
                }

                @Override
                public void onHide() {
                    TubeMate.this.resumeWebView();
                }
            });
        }
        mediaSessionHelper = MediaSessionHelper.getInstance();
        libraryManager = LibraryManager.getInstance(this);
        linkParser = new LinkParser(this, prefs.getBoolean("pref_https", true));
        libraryHelper = new LibraryHelper(this);
        analytics = AnalyticsTracker.getInstance();
        messenger = new Messenger(this);
        overlayLayout = (ViewGroup) findViewById(R.id.main_overlay);
        webCallbacks = new WebCallbacks();
        WebUtils.init(getApplicationContext());
        setWebView(createWebView(), false);
        initTabs();
        initServices();
        initGuides();
        gestureDetector = new GestureDetectorCompat(getApplicationContext(), new SwipeGestureListener() {
            @Override
            public boolean onSwipe(SwipeGestureListener.Direction direction) {
                // Swiping up acts like tapping the title, but only while the title is visible.
                // Swiping down minimizes the player only when it is expanded. Returning false
                // leaves the touch event unconsumed.
                switch (direction) {
                    case up:
                        if (TubeMate.this.footerTitle.getVisibility() == 0) {
                            TubeMate.this.onClick(TubeMate.this.footerTitle);
                        }
                        break;
                    case down:
                        if (TubeMate.this.player != null && TubeMate.this.player.isExpanded) {
                            TubeMate.this.player.minimize();
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        if (Build.VERSION.SDK_INT >= 24) {
            // This installs a VM policy with no checks enabled, replacing any VM detections that
            // were set before. It applies on API 24 and above only.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }
        // ready is set to false earlier in onCreate. onStartup runs 300 ms later, and only if
        // nothing has set ready back to true in the meantime.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!TubeMate.this.ready) {
                    TubeMate.this.onStartup();
                }
            }
        }, 300L);
    }

    // Besides closing the overlay, this restores the tab button's click listener and stores the
    // flag so the guide is marked as shown.
    private void dismissTabGuide() {
        if (guideOverlay2 != null) {
            guideOverlay2.b();
            guideOverlay2 = null;
        }
        subtitleView.setOnClickListener(this);
        tabGuideShown = true;
        Prefs.getInstance().put("l.guide.tab", true).commit();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // This runs before onCreate, so it reads AppConfig.locale before AppConfig.init(this) in
        // onCreate has run for this activity.
        super.attachBaseContext(LanguageWrapper.wrap(base, AppConfig.locale));
    }

    private void showMainGuide() {
        CoordinatorLayout contentLayout = (CoordinatorLayout) findViewById(R.id.main_content_layout);
        swipeHint = new ImageView(this);
        swipeHint.setImageResource(R.drawable.ic_arrow_right_grey);
        CoordinatorLayout.LayoutParams arrowParams = new CoordinatorLayout.LayoutParams((int) getResources()
                .getDimension(R.dimen.guide_button_width),
                (int) getResources().getDimension(R.dimen.guide_button_height));
        arrowParams.gravity = 19;
        contentLayout.addView(swipeHint, arrowParams);
        // Touching the swipe hint ends the whole main guide: the overlay is closed, the hint is
        // removed, and the shown flag is stored.
        swipeHint.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (TubeMate.this.guideOverlay != null) {
                    TubeMate.this.guideOverlay.b();
                    TubeMate.this.guideOverlay = null;
                }
                TubeMate.this.swipeHint.setVisibility(8);
                contentLayout.removeView(TubeMate.this.swipeHint);
                TubeMate.this.mainGuideShown = true;
                Prefs.getInstance().edit().putBoolean("l.guide.main", true).commit();
                return true;
            }
        });
        guideOverlay = new GuideBuilder(this).setHighlightColor(getResources().getColor(android.R.color.holo_red_light))
                .setOverlayColor(getResources().getColor(R.color.overlay_dark))
                .addTarget(fabMenu.fabCancel, this, getString(R.string.download),
                getString(R.string.guide_main_download), false, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
                Prefs.getInstance().edit().putBoolean("l.guide.main", true).commit();
            }
        }, 5).show();
    }

    private void showRightSwipeGuide(ViewGroup overlay) {
        rightSwipeArrow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only ACTION_DOWN dismisses the guide, but every touch on the arrow is consumed.
                if (event.getAction() == 0) {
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

    // This removes the arrow, closes the guide if it is still open, and stores the shown flag so
    // the guide is marked as shown.
    private void dismissRightSwipeGuide(ViewGroup overlay) {
        rightSwipeArrow.setVisibility(8);
        overlay.removeView(rightSwipeArrow);
        if (rightSwipeGuide != null) {
            rightSwipeGuide.b();
            rightSwipeGuide = null;
        }
        rightSwipeGuideShown = true;
        Prefs.getInstance().edit().putBoolean("l.guide.right_swipe", true).commit();
    }

    private void loadInputUrl() {
        String input = urlField.getText().toString();
        // Blank or whitespace-only input loads the home page and clears the remembered search
        // text.
        if (input.trim().equals("")) {
            ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(urlField.getWindowToken(), 0);
            loadHomePage();
            webView.requestFocus();
            searchQuery = null;
        } else {
            String target;
            if (input.indexOf("://") == -1) {
                target = String.format("http://%s", input);
            } else {
                target = input;
            }
            String url;
            if (!Patterns.WEB_URL.matcher(target).matches()) {
                // Not a URL: search the text on the current site
                url = webView.getUrl();
                // Both calls use the same arguments. site indexes Sites.SITES, and the analytics
                // label falls back to "Others" when that entry's name is null.
                int site = Sites.getSiteIndex(url, true);
                target = Sites.getUrl(Sites.getSiteIndex(url, true), 2, input);
                if (this.analytics != null) {
                    String siteName = Sites.SITES[site][0];
                    this.analytics.sendEvent(6, siteName == null ? "Others" : siteName);
                }
                searchQuery = input;
            } else {
                searchQuery = null;
                url = null;
            }
            webView.loadUrl(target);
            if (url != null && url.endsWith(Sites.getUrl(1, 1, null).substring(7))) {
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

    private void pauseWebView() {
        // Every video element on the page is paused by script before the timers and the WebView
        // itself are paused. pauseTimers acts on all WebViews in the process, not only this one.
        webView.loadUrl("javascript:{var a=document.getElementsByTagName('video'); for(var i = 0; i < a.length; i++)a[i].pause();}");
        webView.pauseTimers();
        webView.onPause();
        webCallbacks.setActive(false);
        if (adController != null) {
            adController.pause();
        }
        if (pausable != null) {
            pausable.pause();
        }
    }

    // Unlike pauseWebView, this does not change webCallbacks, and it does not restart any videos
    // that were paused by script.
    private void resumeWebView() {
        webView.onResume();
        webView.resumeTimers();
        if (adController != null) {
            adController.resume();
        }
        if (pausable != null) {
            pausable.resume();
        }
    }

    public void setFooterPlayerVisibility(int visibility) {
        footerTitle.setVisibility(visibility);
        footerPlay.setVisibility(visibility);
    }

    // The footer icons are removed from layout while the keyboard is up, and ads are paused.
    protected void onKeyboardShown(boolean hideFab) {
        footerIconLayout.setVisibility(8);
        adController.pause();
        if (hideFab) {
            fabMenu.hide();
        }
    }

    protected void onKeyboardHidden(boolean showFab) {
        footerIconLayout.setVisibility(0);
        adController.resume();
        if (showFab) {
            fabMenu.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionManager != null) {
            permissionManager.handleResult(this, requestCode);
        }
        adController.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Refusing the permission closes the activity.
    @Override
    public void onPermissionDenied() {
        permissionManager = null;
        finish();
    }

    // permissionManager is cleared whether or not permission was granted. On a grant, a library
    // failure is only logged, and the service and media session are still set up.
    @Override
    public void onPermissionResult(boolean granted) {
        if (granted) {
            LibraryManager library = LibraryManager.getInstance(this);
            try {
                library.open();
                library.refresh();
                library.select((String) null);
            } catch (Exception e) {
                Logger.logError(e);
            }
            if (downloadService != null) {
                downloadService.storageGranted = true;
                downloadService.initialize();
            }
            if (mediaSessionHelper != null && downloadService != null) {
                mediaSessionHelper.bind(this, downloadService.getPlaylist(), downloadService.mediaPlayer.mediaSession);
            }
        }
        permissionManager = null;
    }

    @Override
    public void onBannerShown(int height) {
        setBottomMargin(height);
    }

    // The margin is stored even when webLayout is null. It is applied to the layout only if
    // webLayout exists.
    private void setBottomMargin(int bottomMargin) {
        this.bottomMargin = bottomMargin;
        if (webLayout != null) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) webLayout.getLayoutParams();
            layoutParams.bottomMargin = bottomMargin;
            webLayout.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onBannerHidden() {
        setBottomMargin(0);
    }

    private void clearBadge() {
        // The views and list are touched only when there are new downloads to clear.
        if (newDownloads.size() != 0) {
            footerBadge.setVisibility(8);
            newDownloads.clear();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, Service service) {
        downloadService = (DownloadService) service;
        messageListener = new MessageListener() {
            @Override
            public void onMessage(int type, String message) {
                TubeMate.this.messenger.showToast(message, 1, 17, 0);
            }
        };
        downloadService.setMessageListener(messageListener);
        downloadService.setItemListener(new DownloadService.ItemListener() {
            @Override
            public void onItemChanged(DownloadItem item) {
                if (item.state == 1) {
                    // Completion handling is posted to handler, which was created with the
                    // activity, so onDownloadCompleted runs on that thread whatever thread reports
                    // the change. Only items whose state is 1 are forwarded.
                    TubeMate.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            TubeMate.this.onDownloadCompleted(item);
                        }
                    });
                }
            }
        });
        // If the service has not finished initializing, a progress dialog stays up until its
        // InitListener calls back. Then the dialog is dismissed and onLibraryReady runs.
        if (!downloadService.initialized) {
            showProgress(getString(R.string.initializing_library) + " "
                    + getString(R.string.please_wait), false, false);
            initListener = new DownloadService.InitListener() {
                @Override
                public void onInitialized() {
                    TubeMate.this.dismissProgress();
                    TubeMate.this.onLibraryReady();
                }
            };
            downloadService.setInitListener(initListener);
            downloadService.initialize();
        }
        downloadService.setLinkParser(linkParser);
        player.setMediaPlayer(downloadService.mediaPlayer);
        // If playback was already running before binding, the footer is restored immediately
        // instead of waiting for the next state change.
        if (downloadService.mediaPlayer.isPlaying()) {
            setFooterPlayerVisibility(0);
            footerPlay.setImageResource(R.drawable.ic_media_pause);
            footerTitle.setText(player.item.getTitle());
        }
        playerListener = new PlayerListener() {
            @Override
            public void onStateChanged(MediaPlayer mediaPlayer, PlaybackStateCompat state) {
                // These are PlaybackStateCompat values. 0 (none) and 2 (paused) show the play
                // icon. 3 (playing), 6 (buffering) and 8 (connecting) show the footer player only
                // while the full player is not showing, and otherwise make the footer player
                // invisible.
                switch (state.getState()) {
                    case 0:
                    case 2:
                        TubeMate.this.footerPlay.setImageResource(R.drawable.ic_media_play);
                        break;
                    case 3:
                    case 6:
                    case 8:
                        if (!TubeMate.this.player.isShowing) {
                            TubeMate.this.setFooterPlayerVisibility(0);
                            TubeMate.this.footerPlay.setImageResource(R.drawable.ic_media_pause);
                            TubeMate.this.footerTitle.setText(TubeMate.this.player.item.getTitle());
                            break;
                        }
                        TubeMate.this.setFooterPlayerVisibility(4);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onInfo(MediaPlayer mediaPlayer, int what, int extra) {}

            @Override
            public void onError(MediaPlayer mediaPlayer, int what, int extra) {}

            @Override
            public void onProgress(MediaPlayer mediaPlayer, long position) {}
        };
        downloadService.mediaPlayer.setPlayerListener(playerListener);
        mediaSessionHelper.bind(this, downloadService.getPlaylist(), downloadService.mediaPlayer.mediaSession);
        // A launch intent held back until the service was connected is processed here once, then
        // cleared so it does not run again on a later reconnection.
        if (startIntent != null) {
            processIntent(startIntent);
            startIntent = null;
        }
    }
}
