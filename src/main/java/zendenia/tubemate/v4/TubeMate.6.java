package zendenia.tubemate.v4;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.p;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.valrolin.ads.MediatorManager;
import com.valrolin.util.PrefsHelper;
import com.valrolin.common.ads.AdLoader;
import com.valrolin.media.FileUtil;
import com.valrolin.media.SongTags;
import com.valrolin.ui.pager.PagerController;
import com.valrolin.ui.e.NestedScrollWebView;
import com.valrolin.util.directorychooser.DirectoryChooserFragment;

import zendenia.tubemate.AnalyticsTracker;
import zendenia.tubemate.AppConfig;
import zendenia.tubemate.NativeDownloadTask;
import zendenia.tubemate.model.DownloadItem;
import zendenia.tubemate.model.Sites;
import zendenia.tubemate.model.VideoInfo;
import zendenia.tubemate.script.ScriptListener;
import zendenia.tubemate.helpers.AdDialogHelper;
import zendenia.tubemate.helpers.AutoCompleteTextView;
import zendenia.tubemate.helpers.DialogHelper;
import zendenia.tubemate.helpers.PermissionManager;
import zendenia.tubemate.v2.list.ToolbarGridAdapter;
import zendenia.tubemate.v2.model.HistoryItem;
import zendenia.tubemate.v2.model.TitledItem;
import zendenia.tubemate.v2.fragment.BookmarkFragment;
import zendenia.tubemate.v2.fragment.FragmentListener;
import zendenia.tubemate.v2.fragment.ListenerProvider;
import zendenia.tubemate.v2.fragment.PlaylistFragment;
import zendenia.tubemate.v2.library.LibraryManager;
import zendenia.tubemate.v2.download.MediaLibrary;
import zendenia.tubemate.v2.player.PlaylistManager;
import zendenia.tubemate.v2.player.VideoPlayerController;
import zendenia.tubemate.download.TubeWebViewClient;
import zendenia.tubemate.b.util.YouTubeExtractor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint({ "SetJavaScriptEnabled", "DefaultLocale" }) 
public class TubeMate extends AppCompatActivity implements
        View.OnClickListener,
        View.OnTouchListener,
        MediatorManager.MediatorListener,
        AdLoader.LoadListener,
        ScriptListener,
        ListenerProvider,
        PermissionManager.PermissionCallback {
    private static int cpuCount = Runtime.getRuntime().availableProcessors();

    // --------------------------------------------------------------------------------------------
    private Handler handler = new Handler();
    private ProgressBar progressBar;
    public NestedScrollWebView webView;
    private AutoCompleteTextView urlInput;
    protected Intent currentIntent;
    public AnalyticsTracker analytics;
    public ConnectivityManager connectivityManager;
    public MediatorManager adController;

    private AdLoader adLoader;
    private LayoutInflater inflater;
    DialogHelper messenger;
    private MediaLibrary downloadManager;
    public DownloadService downloadService;
    private PagerController pager;
    private AdDialogHelper adManager;
    private android.support.v7.app.a_2 actionBar;
    private LibraryManager libraryManager;
    private PageCallbacks pageCallbacks;

    private boolean paused;
    private boolean clearLastUrl;
    public boolean ready = true;
    private DrawerController drawer;
    private PlaylistManager playlistManager;
    private VideoPlayerController player;
    private FragmentListener clickHandler = new ServiceCallbacks();

    // --------------------------------------------------------------------------------------------
    // Every fragment gets this controller instead of a specific listener
    @Override
    public FragmentListener onFragmentReady(p fragment) {
        return clickHandler;
    }

    // Sorts the list shown on the current page of the right drawer
    public void showSortDialog() {
        final String[] sortItems0 = getResources().getStringArray(R.array.menu_sort);
        // On page 1 only the first two sort options are offered; the other pages get the full
        // list.
        final String[] sortItems = drawer.rightPanel.viewPager.getCurrentItem() == 1
                ? Arrays.copyOf(sortItems0, 2) : sortItems0;
        runOnUiThread(new Runnable() {
            public void run() {
                // The dialog opens only while ready is false.
                if (!ready) {
                    new AlertDialog.Builder(TubeMate.this)
                            .setTitle(R.string.playlist)
                            .setItems(sortItems, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            final PrefsHelper prefs = PrefsHelper.currentInstance();
                            // The page is read again at click time, and each page stores its
                            // choice under its own key as a string.
                            switch (drawer.rightPanel.viewPager.getCurrentItem()) {
                                case 0:
                                    downloadService.setSortOrder(which);
                                    prefs.putString("pref_sort", String.valueOf(which)).commit();
                                    break;
                                case 1:
                                    playlistManager.sortPlaylists(TubeMate.this, which);
                                    prefs.putString("pref_sort_p", String.valueOf(which)).commit();
                                    break;
                                case 2:
                                    downloadManager.sortVideos(which);
                                    prefs.putString("pref_sort_v", String.valueOf(which)).commit();
                                    break;
                                case 3:
                                    downloadManager.sortAudios(which);
                                    prefs.putString("pref_sort_a", String.valueOf(which)).commit();
                                    break;
                            }
                            // The preferences are exported and reloaded after every change so that
                            // the new sort order is persisted in the exported file too.
                            prefs.exportAllToJson();
                            AppConfig.loadPrefFile();
                        }
                    }).show();
                }
            }
        });
    }

    // Runs once the remote config check is done
    private void initAfterLoad() {
        AppConfig.checkRemoteConfig(this, new AppConfig.DoneCallback() {
            public void onComplete2() {
                final PrefsHelper prefs = PrefsHelper.currentInstance();
                if (!ready) {
                    Sites.initScripts();
                    if (analytics != null)
                        analytics.setTrackerMask(prefs.getString("tracker.mask", "F"));
                    // Offer an update when a newer version is available
                    if (prefs.getBoolean("update.pop", false)
                            && prefs.getInt("update.vc", 0) > AppConfig.versionCode) {
                        showUpdateDialog();
                    } else if (analytics != null) {
                        analytics.setUserProperties(TubeMate.this);
                    }
                    String n = prefs.getString("l.noti", "x");
                    boolean b;
                    // Only the exact value "x" skips the ad dialog. Any other value is handed to
                    // showAd, and its result decides whether the frequency fallback below still
                    // runs.
                    if (!n.isEmpty() && "x".equals(n)) {
                        b = false;
                    } else {
                        adManager = new AdDialogHelper(TubeMate.this, handler,
                                new AdDialogHelper.AdListener2() {
                            public void onOpenUrl(String url) {
                                webView.loadUrl(url);
                            }
                            public void onAdClosed() {
                                adManager.destroy();
                                adManager = null;
                            }
                        });
                        b = adManager.showAd(n);
                    }
                    if (!b) {
                        int freq = prefs.getInt("ad.pop_freq", 5);
                        // A frequency of zero or less turns the fallback off and also keeps the
                        // modulo below from dividing by zero.
                        if (freq > 0) {
                            int c = prefs.getInt("l.act", 0);
                            // The counter wraps with modulo, so the fallback shows on every
                            // freq-th pass: with freq 5 the stored value runs 1, 2, 3, 4, 0, and
                            // the fifth pass shows it. A stored value left over from a larger freq
                            // is pulled back into range, e.g. 4 with a new freq of 3 gives (4+1)%3
                            // = 2.
                            c = (c + 1) % freq;
                            prefs.putInt("l.act", c).commit();
                            if (c == 0)
                                adController.showFallback();
                        }
                    }
                    // Posted to the handler so that applying the ad config and the audio warning
                    // run on the handler's looper, not on the thread that delivers the config
                    // callback.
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

    public void showConverterDialog(String url) {
        messenger.newBuilder().setMessage(R.string.mp3_video_converter)
                .setMessage(url, null, new DialogHelper.CheckBoxDialogListener() {
                    @Override
                    public void onConfirm(int which, boolean isChecked) {
                        // The store is opened whichever button was confirmed.
                        AppConfig.openStore(TubeMate.this, 1);
                    }
                }).setPositiveButton(R.string.install).show();
    }

    @JavascriptInterface
    public void checkNetwork() {
        // This can be called from page JavaScript. Checks run in order: no usable network, then
        // mobile data while Wi-Fi-only is on; the download is started only when both pass.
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
                // Callers must pass a non-empty list; the first item supplies the dialog header
                // and the download target.
                final DownloadItem item = items.get(0);
                messenger.newBuilder().setHeader(item, DialogHelper.FLAG_FOLDER | DialogHelper.FLAG_URL)
                        .setMetaEditor(item, items.size() == 1, new DialogHelper.ResultListener() {
                            public void onResult(SongTags tags, boolean isGroupAllowed) {
                                for (final DownloadItem entry : items) {
                                    if (entry.metadata == null) {
                                        entry.metadata = FileUtil.readSongTags(TubeMate.this,
                                                entry.getFullPath());
                                    }
                                    // This is still null only when the file has no readable tags.
                                    // In that case the dialog's tags are used as they are, and an
                                    // empty title falls back to the file's base name.
                                    if (entry.metadata == null) {
                                        entry.metadata = tags;
                                        if (tags.title.equals(""))
                                            entry.metadata.title = entry.getBaseName();
                                    } else {
                                        // Existing tags keep their title when the dialog title is
                                        // empty. Artist and album are always overwritten, even
                                        // with empty values.
                                        if (!tags.title.equals(""))
                                            entry.metadata.title = tags.title;
                                        entry.metadata.artist = tags.artist;
                                        entry.metadata.album = tags.album;
                                    }
                                    // Write the tags into files that are already downloaded
                                    if (action == 2002
                                            && (isGroupAllowed || items.size() > 1))
                                        downloadManager.updateMetadata(entry,
                                                new MediaLibrary.ItemCallback() {
                                                    public void onComplete(DownloadItem target, int result) {
                                                        switch (result) {
                                                            case 0:
                                                                // Writing tags changes the file length, so both size
                                                                // fields are re-read from the file before the status
                                                                // listener is cleared. Result codes other than 0 and
                                                                // 1 are ignored.
                                                                target.size = target.fileSize = new File(
                                                                        target.getFullPath()).length();
                                                                downloadService.clearStatusListener(target);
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
                                // Only the first item is downloaded, and only when video info was
                                // supplied.
                                if (action == 1000 && info != null)
                                    downloadService.startDownload(info, item);
                            }
                        }, action)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                webView.onResume();
                            }
                        }).show();
                // The WebView is paused while the dialog is open and resumed by the dismiss
                // listener above.
                webView.onPause();
            }
        });
    }

    private void showUpdateDialog() {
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
                                        // Declining by any button other than positive still
                                        // reports user properties, matching the no-update path in
                                        // initAfterLoad.
                                        public void onConfirm(int which, boolean isChecked) {
                                            if (which == DialogInterface.BUTTON_POSITIVE)
                                                loadStatsPage();
                                            else if (analytics != null)
                                                analytics.setUserProperties(TubeMate.this);
                                        }
                                    })
                            .setPositiveButton(android.R.string.yes);
                    // A forced update offers only the positive button, and the dialog cannot be
                    // cancelled, so the user cannot dismiss it.
                    if (!prefs.getBoolean("update.force", false))
                        builder.setNegativeButton(android.R.string.no);
                    builder.show();
                }
            }
        });
    }

    public void showBookmarkDialog(String title) {
        final String url = webView.getUrl();
        // Nothing happens when the WebView has no URL yet.
        if (url != null) {
            // The bookmark stores the normalized URL, while a missing title falls back to the site
            // name taken from the raw URL.
            final String url2 = normalizeUrl(url);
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
                                    // The bookmark page is index 1 of the start drawer. A missing
                                    // page or a failed cast is silently ignored.
                                    try {
                                        BookmarkFragment bookmarks = (BookmarkFragment)drawer
                                                .getPage(Gravity.START, 1);
                                        if (bookmarks != null)
                                            bookmarks.addBookmark(new HistoryItem(titleField
                                                    .getText().toString(), url2,
                                                    Sites.getSiteIcon(url2)));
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
        handler.postDelayed(new Runnable() {
            public void run() {
                final PrefsHelper prefs = PrefsHelper.currentInstance();
                // Ten seconds after scheduling, a negative stored value under this key restarts
                // the activity. The default of 3 never triggers it.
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
        chooser.show2(this);
    }

    public void refreshLibrary() {
        messenger.showToast(getString(R.string.refreshing_library) + " "
                + getString(R.string.please_wait));
        new Thread() {
            @Override
            public void run() {
                // Without a bound service, nothing is verified or scanned and no completion toast
                // follows the first one. Downloads are verified before the folders are scanned.
                if (downloadService != null) {
                    downloadService.verifyDownloads();
                    downloadService.scanDownloadFolders();
                    messenger.showToast(R.string.completed);
                }
            }
        }.start();
    }

    class ContextMenuGrids implements AdapterView.OnItemClickListener {
        /**
         * The field initializer runs before the constructor body, so this class must be created
         * only after the content view that holds both grids is set.
         */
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

        public void createFragment() {
            mainGrid.setAdapter(null);
            mainGrid.setOnItemClickListener(null);
            drawerGrid.setAdapter(null);
            drawerGrid.setOnItemClickListener(null);
            // After this, mainGrid is null, so the other methods of this class must not be called.
            mainGrid = null;
        }
        
        public void hideMenu() {
            GridView visibleGrid = null;
            // The main grid is checked first; only one grid is hidden per call.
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
            if (drawer.isDrawerOpen(Gravity.END)) {
                // Id 10 means refresh here and clear cache in the other menu; onItemClick checks
                // the drawer again to tell them apart.
                items.add(new TitledItem(TubeMate.this, 10,
                        R.string.refresh, R.drawable.reload));
                // Sorting is hidden on the playlist page while a playlist is open. That page's
                // current fragment is cast to PlaylistFragment.
                if (drawer.rightPanel.viewPager.getCurrentItem() != 1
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
                // The label offers the opposite of the current site: desktop while on
                // m.youtube.com, mobile otherwise.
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
            if (!ready) {
                hideMenu();
                switch ((int)id) {
                    case 1:
                        // Switch between the mobile and desktop site
                        final String url = webView.getUrl();
                        if (url != null) {
                            String targetUrl;
                            // Mobile pages switch to desktop, except home pages, which load the
                            // site template. Any other page is converted to its mobile URL.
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
                    case 6: exitApp(); break;
                    case 7:
                        Intent viewHelp = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://" + AppConfig.host + "/help/"));
                        startActivity(viewHelp);
                        break;
                    case 8: sharePage(); break;
                    case 9: showBookmarkDialog(webView.getTitle()); break;
                    case 10:
                        if (drawer.isDrawerOpen(Gravity.END))
                            refreshLibrary();
                        else
                            showClearCacheDialog();
                        break;
                    case 11: webView.hideAds(); break;
                    case 13:
                        // With no child in the overlay the player goes fullscreen; otherwise the
                        // player is hidden.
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
                        // Opens the right drawer on its last page.
                        drawer.rightPanel.viewPager.setCurrentItem(
                                drawer.rightPanel.pagerAdapter.getCount() - 1);
                        break;
                    case 1012: resumeAll(); break;
                    case 1013: downloadService.collectPausedDownloads(); break;
                }
            }
        }
    } // ContextMenuGrids ends
}
