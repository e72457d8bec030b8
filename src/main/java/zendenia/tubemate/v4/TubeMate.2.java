package zendenia.tubemate.v4;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrolin.ads.AdMediator;
import com.valrolin.ads.AdTracker;
import com.valrolin.io.FileUtil;
import com.valrolin.ui.e.NestedScrollWebView;
import com.valrolin.util.Logger;
import com.valrolin.util.NetworkUtils;
import com.valrolin.util.PackageUtils;
import com.valrolin.util.PrefsHelper;
import com.valrolin.util.service.ServiceBinder;

import zendenia.tubemate.AnalyticsTracker;
import zendenia.tubemate.AppConfig;
import zendenia.tubemate.NativeDownloadTask;
import zendenia.tubemate.download.DownloadManager;
import zendenia.tubemate.model.DownloadItem;
import zendenia.tubemate.model.Sites;
import zendenia.tubemate.model.StreamFormat;
import zendenia.tubemate.model.VideoInfo;
import zendenia.tubemate.script.ScriptListener;
import zendenia.tubemate.helpers.AutoCompleteTextView;
import zendenia.tubemate.helpers.DialogHelper;
import zendenia.tubemate.helpers.PermissionManager;
import zendenia.tubemate.v2.callback.ErrorCallback;
import zendenia.tubemate.v2.download.DownloadRequest;
import zendenia.tubemate.v2.download.MediaLibrary;
import zendenia.tubemate.v2.fragment.ListenerProvider;
import zendenia.tubemate.v2.list.SuggestionAdapter;
import zendenia.tubemate.v2.player.MediaPlayerListener;
import zendenia.tubemate.v2.player.VideoPlayerController;

import f.a.h;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Main screen: a web view with a URL field, an ad bar and the download menu, backed by a bound
 * DownloadService. Most setup runs only while ready is false.
 */
@SuppressLint({"SetJavaScriptEnabled", "DefaultLocale"})
public class TubeMate extends AppCompatActivity
        implements View.OnClickListener, View.OnTouchListener, AdMediator.MediatorListener, ServiceBinder.ServiceListener, ScriptListener, ListenerProvider, PermissionManager.PermissionCallback {

    private static int cpuCount = Runtime.getRuntime().availableProcessors();

    DialogHelper messenger;
    private Handler handler = new Handler();
    public boolean ready = true;

    private boolean blocked, paused, autoStart, serviceBound, downloadGuideShown, guideFlagA;
    private boolean mainGuideShown, tabGuideShown, rightSwipeGuideShown;
    private String lastSearch;

    private ViewGroup container;
    private ListItemClickListener listItemClickListener;

    private LayoutInflater inflater;
    private ProgressDialog progressDialog;
    private DownloadController fabMenu;
    private DownloadRequest downloadList;
    private ErrorCallback downloadListener;
    private MediaPlayerListener drawerListener;
    private DownloadService.CompletionCallback downloadCallback;

    private DownloadManager httpClient;
    public AdMediator adController;
    public ConnectivityManager connectivityManager;
    public AnalyticsTracker analytics;
    private h guideOverlay2;

    private AutoCompleteTextView urlField;
    private TextView subtitleView;
    private SuggestionAdapter cacheManager2;
    private DownloadItem currentItem;
    private VideoInfo currentInfo;

    private VideoPlayerController player;
    private MediaLibrary downloadManager;
    public DownloadService downloadService;

    private ServiceBinder adLoader;
    public NestedScrollWebView webView;

    private PermissionManager activityHelper;

    // Matches the service's download list against the media library. Runs only when ready is
    // false. Until the library has loaded, it re-posts itself once a second.
    private void purgeInvalidFiles() {
        if(!ready) {
            if(downloadManager.isLoaded()) {
                ArrayList<DownloadItem> downloads = downloadService.getDownloads();
                ArrayList<DownloadItem> itemsToDelete = new ArrayList<>();
                for (DownloadItem item : downloads) {
                    ArrayList<DownloadItem> originals;
                    int index;
                    boolean found = false;
                    // Audio entries take metadata and endTime from the library copy. Video entries
                    // take endTime but push the service's url into the library copy, so the copy
                    // direction differs by type.
                    if(item.audioOnly) {
                        originals = downloadManager.getAudios();
                        index = originals.indexOf(item);
                        if(index >= 0) {
                            DownloadItem original = originals.get(index);
                            item.metadata = original.metadata;
                            item.endTime = original.endTime;
                            found = true;
                        }
                    }
                    else {
                        originals = downloadManager.getVideos();
                        index = originals.indexOf(item);
                        if(index >= 0) {
                            DownloadItem original = originals.get(index);
                            item.endTime = original.endTime;
                            original.url = item.url;
                            found = true;
                        }
                    }

                    // Only rank 1 items that the library doesn't know are probed for a duration.
                    if (item.rank == 1 && !found) {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        boolean failed = false;
                        try {
                            retriever.setDataSource(item.getFullPath());
                            // extractMetadata gives the duration in milliseconds as a string. A
                            // null or non-numeric value makes parseLong throw, which marks the
                            // probe failed.
                            item.endTime = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        } catch (Exception e) {
                            Logger.logError(e);
                            failed = true;
                        } finally {
                            // The retriever is released on both paths before the keep-or-delete
                            // decision.
                            retriever.release();
                            // a file whose duration can't be read is removed
                            if(!failed && item.endTime > 0) {
                                FileUtil.scanFile(this, item.getFullPath());
                            }
                            else {
                                try {
                                    File file = new File(item.getFullPath());
                                    // Only writable files are deleted and dropped from the list.
                                    // An unreadable file that can't be written stays listed.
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
                // Removal happens after the loop because removing from downloads while iterating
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
    public void onServiceUnavailable(ComponentName name) {
        // Losing the service ends the activity.
        serviceBound = false;
        finish();
    }

    private void bindDownloadService() {
        adLoader = new ServiceBinder(this, this);
        adLoader.bind(DownloadService.class);
        // The flag is set as soon as binding is requested, not when the connection arrives.
        serviceBound = true;
    }

    // The flag is cleared first so a second call does nothing. Callbacks are detached before
    // downloadService is nulled.
    void unbindDownloadService() {
        if(serviceBound) {
            serviceBound = false;
            adLoader.unbind();
            downloadService.removeErrorCallback(downloadListener);
            downloadService.player.removeListener(drawerListener);

            downloadService.setErrorCallback(null);
            downloadService.addObserver(null);
            downloadService.setStreamResolver(null);

            if (downloadCallback != null) {
                downloadService.removeCompletionCallback(downloadCallback);
                downloadCallback = null;
            }

            downloadService = null;
        }
    }

    private void initIntegrityCheck() {
        // The runnable shows a non-cancelable dialog. Close opens the host page, then 2 seconds
        // later (2 * 1000 ms) starts the uninstall screen for AppConfig.packageName.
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

        NativeDownloadTask.setListener(new NativeDownloadTask.NativeListener() {
            @Override
            public int onMessage(int id, String message) {
                // Message 5 also logs a test crash. Every message id returns 0.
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
        adController  = new AdMediator(this, (LinearLayout) findViewById(R.id.main_ad_layout2), true);
        adController.setTracker(new AdTracker() {
            @Override
            public void trackEventWithData(AdMediator.AdNetwork network, int type, String action, Object data) {
                if(analytics != null) {
                    // Only Throwable messages and Strings become the label. Any other data is
                    // logged with a null label.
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
        adController.setDisplayCallback(new AdMediator.DisplayCallback() {

            @Override
            public void onAdClicked() {

            }

            // The web view is paused while an ad is shown and resumed when it closes. Both are
            // posted to the handler and happen only while ready is false.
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

    protected void initMainUi() {
        // Returns at once when ready is true, so this setup runs only while ready is false.
        if(ready) {
            return;
        }

        PrefsHelper prefs = PrefsHelper.currentInstance();
        paused = prefs.getBoolean("pref_player_internal", true);

        urlField.setAdapter(cacheManager2);
        urlField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The first touch of the field shows the tab guide until tabGuideShown is set.
                // Later touches restore lastSearch.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    if(!tabGuideShown) {
                        subtitleView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismissTabGuide();
                            }
                        });
                        guideOverlay2 = h.b(TubeMate.this).b(h.b_2.CLICK)
                                .b(new f.a.g().a(getResources().getColor(android.R.color.holo_red_light)).b(getString(R.string.guide_main_tab)).c(Gravity.LEFT | Gravity.BOTTOM))
                                .b(new f.a.c_2().a(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dismissTabGuide();
                                    }
                                }))
                                .a(subtitleView);
                    }
                    else if(lastSearch != null) {
                        urlField.setText(lastSearch);
                    }
                }
                // Returning false lets the field still take focus and place the cursor.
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
                // Enter loads the typed URL and consumes the key. Back resets the field and moves
                // focus to the web view but returns false, so Back still propagates.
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
            prefs.getEditor().putBoolean("l.fld", false).commit();
        }

        initAfterLoad();

        // ready is checked again after initAfterLoad, and the rest runs only if it is still false.
        if(ready) {
            return;
        }

        try {
            // On a version change the new code is stored, the saved last URL is dropped and the
            // cache cleared.
            if (prefs.getInt("l.last_ver_code", 0) != AppConfig.versionCode) {
                prefs.getEditor().putInt("l.last_ver_code", AppConfig.versionCode).remove("l.last_url").commit();
                clearCache();
            }
        }
        catch(Exception e) {
            // If reading the stored version fails, the entry is rewritten and the last URL
            // dropped, but the cache is not cleared.
            prefs.getEditor()
                 .remove("l.last_ver_code")
                 .putInt("l.last_ver_code", AppConfig.versionCode)
                 .remove("l.last_url")
                 .commit();
        }

        // The launch intent is handled before the download service is bound.
        handleIntent(getIntent());

        bindDownloadService();

        // Video uses i == 0 and audio uses i == 1. A saved folder that isAllowedPath rejects is
        // reset to storageRoot plus "/Video" or "/mp3", with a toast naming the new path.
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
        guideFlagA = prefs.getBoolean("l.guide.right", false);
        tabGuideShown  = prefs.getBoolean("l.guide.tab", false);

        // The cancel button is visible only while the main guide has not been shown yet.
        if(mainGuideShown) {
            fabMenu.fabCancel.setVisibility(View.GONE);
        }
        else {
            fabMenu.fabCancel.setVisibility(View.VISIBLE);
            showMainGuide();
        }

        activityHelper = new PermissionManager(this);
        activityHelper.checkPermissions(this);
    }

    private void loadStartPage() {
        String url = null;
        PrefsHelper prefs = PrefsHelper.currentInstance();
        // The offline-home pref, no connection (type -1) or ytDisabled all load indexUrl and skip
        // everything below.
        if(prefs.getBoolean("pref_offline_home", false) || NetworkUtils.getConnectionType(this) == -1 || AppConfig.ytDisabled) {
            webView.loadUrl(AppConfig.indexUrl);
            return;
        }

        try {
            long e_my = prefs.getLong("l.e_my_ts", 0L);
            // While the l.e_my_ts time lies in the future, the desktop page is loaded and a
            // warning with the l.yt_err checkbox is shown.
            if(e_my > System.currentTimeMillis()) {
                url = "http://www.youtube.com/?app=desktop&persist_app=1";
                messenger.newBuilder().title(R.string.warning_cap)
                        .withCheckBox(R.string.youtube_mobile_has_crashed, "l.yt_err", null)
                        .positiveButton(android.R.string.ok)
                        .show();
            }
            else {
                String ids = prefs.getString("x.link", ".");
                // Only an id above the stored l.x.link is loaded, and that id is then stored, so
                // each link opens once. For "3,<url>" with 2 stored, <url> loads and 3 is saved.
                if (!ids.equals(".")) { // x.link holds "<id>,<url>"
                    try {
                        // With no comma, indexOf is -1 and substring throws. The exception is
                        // ignored and url stays null, which falls through to the last URL.
                        int delimiter = ids.indexOf(',');
                        String adType  = ids.substring(0, delimiter);
                        int idx = Integer.parseInt(adType);
                        int old = prefs.getInt("l.x.link", 0);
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
                    url = prefs.getString("l.last_url", (String) null);
                    // A blank, index or empty last URL counts as none. Anything not starting with
                    // "http" is replaced by Sites.formatUrl(1, 1, null).
                    if("about:blank".equals(url) || AppConfig.indexUrl.equals(url) || "".equals(url)) {
                        url = null;
                    }
                    if (url == null || !url.startsWith("http")) {
                        url = Sites.formatUrl(1, 1, null);
                    }

                    // Nothing is reloaded when the web view already shows this URL. The comparison
                    // ignores "/#/" versus "/", so ".../#/watch" matches ".../watch".
                    if (webView.getUrl() != null && webView.getUrl().replace("/#/", "/").equals(url)) {
                        return;
                    }
                }
            }

            webView.loadUrl(url);
        }
        catch(Exception e) {
            // Any failure above falls back to the local index page.
            webView.loadUrl(AppConfig.indexUrl);
        }
    }

    private void queueDownload(VideoInfo videoInfo, int formatId) {
        // The checks run in this order, and each shows a toast and stops: service not ready, no
        // info, no usable format.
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

        // When the requested format is mp3, the requested id is kept even if a fallback format was
        // returned. Otherwise the fallback's own id is used.
        boolean exactFormat = (DownloadManager.findFormatRow(formatId)[1] == R.string.ext_mp3);

        int targetId = exactFormat ? formatId : format.formatId;
        DownloadItem item = downloadService.createDownload(videoInfo, buildSavePath(videoInfo, targetId), targetId);

        if(item.audioOnly) {
            item.metadata = FileUtil.sanitizeFileName(videoInfo.channel);
        }

        // With autoStart the new item is pre-selected before the task starts.
        if(autoStart) {
            item.selected = true;
        }
        AppConfig.downloadTask.startTask(videoInfo, item);
    }

    private void startDownloadItem(DownloadItem item) {
        item.selected = false;
        // A new parse starts only when no progress dialog object exists. Type 3 is used here, as
        // in parseList.
        if(progressDialog == null) {
            fabMenu.addItem(item);
            parseVideoWithType(new VideoInfo(item.type, item.url), 3);
        }
    }

    public void parseList(ArrayList<DownloadItem> downloads) {
        if(progressDialog == null) {
            showProgress(getString(R.string.parsing_video), true, true);
            // Each item is deselected, and its file name is passed in the info's channel field.
            fabMenu.setItems2(downloads);

            VideoInfo list = new VideoInfo();
            list.related = new ArrayList<>();
            for (DownloadItem item : downloads) {
                item.selected = false;
                VideoInfo info = new VideoInfo(item.type, item.url);
                info.channel = item.fileName;
                list.related.add(info);
            }
            httpClient.startAsync(3, list, fabMenu);
        }
    }

    public void parseDownloadedAudio() {
        if(downloadService != null) {
            ArrayList<DownloadItem> items = downloadService.getDownloads();
            ArrayList<DownloadItem> audios = new ArrayList<>();
            for (DownloadItem download : items) {
                // Only rank 2 downloads are collected.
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

    public void parseVideoWithType(VideoInfo videoInfo, int type) {
        // Nothing happens while a progress dialog is showing, the download menu is expanded, or
        // fabMenu is null. Otherwise the web view is paused for the parse.
        if(progressDialog == null || !progressDialog.isShowing()) {
            if(fabMenu != null && !fabMenu.expanded) {
                webView.onPause();
                showProgress(getString(R.string.parsing_video), true, true);
                httpClient.startAsync(type, videoInfo, fabMenu);
            }
        }
    }

    private void openMediaConverter() {
        PrefsHelper prefs = PrefsHelper.currentInstance();
        // The package and activity come from the j and k prefs, with defaults. If that activity is
        // missing, the store is opened with 2.
        String pkg = prefs.getString("j", "com.AndroidA.MediaConverter");
        String act = prefs.getString("k", "com.AndroidA.MediaConverter.MainActivity");

        if(!PackageUtils.isActivityAvailable(this, pkg, act)) {
            AppConfig.openStore(this, 2);
        }
        else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName(pkg, act);
            startActivity(intent);
        }
    }

    protected void convertToMp3(final DownloadItem item) {
        // With useExcv2 the item goes to the download choice with 2001. Otherwise only a warning
        // dialog is shown.
        if(AppConfig.useExcv2) {
            showDownloadChoice(2001, Collections.singletonList(item), null);
        }
        else {
            try {
                // The dialog appears only when the item has a path. Any exception is swallowed.
                if (item.getFullPath() != null) {
                    String message = String.format("[%s]\n%s\n%s", getString(R.string.mp3_video_converter),
                            getString(R.string.device_doesnt_support_it),
                            getString(R.string.you_can_try_other_converter));

                    messenger.newBuilder().title(R.string.warning_cap).withCheckBox(message, "no_again_convert_mp3", new DialogHelper.CheckBoxDialogListener() {
                        @Override
                        public void onConfirm(int which, boolean isItemCheck) {
                            // Every choice except the negative button opens the converter.
                            if (which != DialogInterface.BUTTON_NEGATIVE) {
                                openMediaConverter();
                            }
                        }
                    }).positiveButton(R.string.convert).negativeButton(android.R.string.cancel).show();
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
            // If no external app takes the file, the internal player is used. Type 1 plays only
            // after the video interstitial, and the player is rechecked for null by then.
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

    private void openWithExternalPlayer(String filePath) {
        player.pausePlayback();

        String playerPkg = null;
        // The first installed package in subplayerPackages order is used. If none is installed,
        // the store is opened with 0.
        for (String pkg : AppConfig.subplayerPackages) {
            if (PackageUtils.isPackageInstalled(this, pkg)) {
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

    // Callable from page JavaScript. Both fields are replaced together in one call.
    @JavascriptInterface
    public void setPendingSelection(Object _item, Object _info) {
        currentItem = (DownloadItem)_item;
        currentInfo = (VideoInfo)_info;
    }

}
