package zendenia.tubemate.v4;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valrolin.ads.AdMediator;
import com.valrolin.ads.AdMediator.MediatorListener;
import com.valrolin.guide.GuideBuilder;
import com.valrolin.download.HttpDownloader;
import com.valrolin.ui.imageloader.ImageLoader;
import com.valrolin.ui.imageloader.ImageRequest;
import com.valrolin.ui.imageloader.ImageSource;
import com.valrolin.ui.imageloader.LoadCallback;
import com.valrolin.ui.imageloader.UrlImageSource;
import com.valrolin.ui.e.NestedScrollWebView;
import com.valrolin.util.FileUtils;
import com.valrolin.util.PrefsHelper;
import com.valrolin.util.edit.UrlEditor.UrlEditListener;

import zendenia.tubemate.AnalyticsTracker.TrackingItem;
import zendenia.tubemate.AppConfig;
import zendenia.tubemate.AppException;
import zendenia.tubemate.download.DownloadManager;
import zendenia.tubemate.download.DownloadManager.DownloadListener2;
import zendenia.tubemate.model.DownloadItem;
import zendenia.tubemate.model.SelectableAdapter;
import zendenia.tubemate.model.Sites;
import zendenia.tubemate.model.StreamFormat;
import zendenia.tubemate.model.VideoInfo;
import zendenia.tubemate.script.ScriptListener;
import zendenia.tubemate.helpers.AutoCompleteTextView;
import zendenia.tubemate.helpers.DialogHelper;
import zendenia.tubemate.helpers.DialogHelper.CheckBoxDialogListener;
import zendenia.tubemate.helpers.PermissionManager.PermissionCallback;
import zendenia.tubemate.v2.list.ResolutionAdapter;
import zendenia.tubemate.v2.fragment.ListenerProvider;
import zendenia.tubemate.v2.download.FormatEntry;
import zendenia.tubemate.v2.player.VideoPlayerController;

import guide.overlay.GuideOverlay;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

@SuppressLint ( { "SetJavaScriptEnabled", "DefaultLocale" } )
public class TubeMate extends AppCompatActivity
    implements OnClickListener, OnTouchListener,
    MediatorListener, UrlEditListener, ScriptListener, ListenerProvider,
    PermissionCallback
{
    /** Number of CPU Cores */
    private static int cpuCount = Runtime.getRuntime().availableProcessors();

    private DownloadController fabMenu;


    /** Dialog helper */
    DialogHelper messenger;

    /** Executor service which uses Thread Pool */
    private ThreadPoolExecutor executor;

    private ProgressDialog progressDialog;

    private ViewGroup overlayContainer;

    /** The WebView */
    public NestedScrollWebView webView;

    /** AutoComplete view */
    private AutoCompleteTextView autoCompleteView;

    /** Handler for posting to the UI thread */
    private Handler handler = new Handler();

    public ConnectivityManager connectivityManager;

    /** While true, parse results are ignored */
    public boolean ready = true;

    protected Intent startIntent;

    /** Set once the user has completed the download guide. */
    private boolean downloadGuideShown;

    /** Download service */
    public DownloadService downloadService;
    private boolean serviceBound;

    public zendenia.tubemate.AnalyticsTracker analytics;

    public AdMediator adController;

    private VideoPlayerController player;

    /** Set while the enqueue-only box is checked. */
    private boolean autoStart;

    /** Controller class for FAB menu */
    public class DownloadController implements DownloadListener2
    {
        public class ItemSelection {
            public ArrayList<FormatEntry> items = new ArrayList<FormatEntry>();

            /** Format codes which are listed in the 'items' */
            public ArrayList<Integer> formatCodes = new ArrayList<Integer>();
        }

        /** Download items that receive the extracted video info */
        private ArrayList<DownloadItem> items = null;

        /** Debug log items */
        private ArrayList<TrackingItem> debugLog = new ArrayList<TrackingItem>();

        /** Currently fetched video info */
        protected VideoInfo adapter = null;

        /** Guide object for resolution select */
        private GuideOverlay guide;

        private ViewGroup container; // Panel holding the resolution list
        private ViewGroup contentView;
        private ViewGroup.LayoutParams contentParams;
        private LinearLayout expandedMenu;
        private ConstraintLayout.LayoutParams menuLayoutParams;
        private ConstraintLayout constraintLayout; // Parent container
        private boolean expanded; // Resolution panel showing flag
        private Animation openAnim, closeAnim, containerEnter, closeListAnim; // Panel animations

        // Child buttons
        private FloatingActionButton downloadFab, fabOptionA, fabOptionB, fabOptionC, fabCancel;

        /**
         * Handles the result of a parse request.
         * @param resultCode Process result code
         */
        @Override
        public void onResult(final int resultCode, final VideoInfo info, int statusCode, Exception t)
        {
            // While ready is true the request counts as cancelled, so late results are dropped
            // here before the progress dialog is touched. The flag is checked again below because
            // it can change before the UI runnable runs.
            if (ready) return;
            dismissProgress();

            // Show error toast
            if (statusCode != 0) {
                // This path returns before the error toast and the debug-log offer. The WebView is
                // resumed by the dialog's confirm handler, on any button.
                if (info.loaded && AppConfig.disableDecrypt) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            confirmCopyrightSearch(info.channel); // Title
                        }
                    });
                    return;
                }
                // An AppException shows only its message, and any other exception shows
                // toString(). With no exception, a generic four-line text is built from string
                // resources.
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
                    // Does nothing unless onMessage has collected at least one entry.
                    emailDebugLog();
                }
                return;
            }

            switch (resultCode) {
                // Everything OK
                case 1:
                case 2:
                    // adapter is assigned only after these checks, so a null or format-less result
                    // leaves the previous video info in place.
                    if (ready || info == null || info.getFormatCount() == 0) break;
                    adapter = info; // Now assign it

                    // While the panel is already open, a new result only replaces adapter; the
                    // list shown is not rebuilt.
                    if (!expanded) {
                        final ItemSelection sel = new ItemSelection();
                        final ResolutionAdapter resolutionAdapter = new ResolutionAdapter(
                                TubeMate.this, R.layout.dlg_resolution_item,
                                R.id.resolution_text, sel.items);

                        // Make predefined download entry list
                        for (int j = 0; j < DownloadManager.itagTable.length; j++) {
                            // Table columns used here: [0] format code looked up in info, [1]
                            // extension string resource, [3] optional extra label resource (0
                            // means none), [5] code checked against formatCodes to skip
                            // duplicates.
                            int extId = DownloadManager.itagTable[j][1];

                            // Disable audio items according to config
                            if (AppConfig.disableAudio) {
                                if (extId == R.string.ext_m4a ||
                                        extId == R.string.ext_ogg ||
                                        extId == R.string.ext_mp3) continue;
                            }

                            // Skip missing formats and duplicates
                            final StreamFormat format = info.getFormat(DownloadManager.itagTable[j][0]);
                            if (format == null || format.codec == null || sel.formatCodes.contains(DownloadManager.itagTable[j][5])) continue;

                            final int[] row = DownloadManager.itagTable[j];
                            // Title example: a label "720p" with extension MP4 and no extra label
                            // gives "720p (MP4)". An m4a row is shown as AAC. The size column
                            // divides by 1024 twice, so 5242880 gives "5.0 MB", and 0 gives an
                            // empty size.
                            final FormatEntry entry = new FormatEntry(String.format("%s (%s%s)",
                                    format.label,
                                    getString( extId == R.string.ext_m4a ? R.string.ext_aac : row[1]).toUpperCase(Locale.ENGLISH),
                                    row[3] != 0 ? String.format(", %s", getString(row[3])) : ""),
                                    format.bitrate != 0 ? String.format("%.1f MB", (float) format.bitrate / 1024 / 1024) : "",
                                    DownloadItem.isAudioExtension(getString(extId)));

                            // Size is unknown: fetch it in the background
                            if (format.bitrate == 0) {
                                // Runs off the UI thread because it opens a connection to
                                // format.codec just to read contentLength. Any failure is
                                // swallowed and the row keeps its blank size.
                                Runnable fetchLength = new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            HttpDownloader downloader = HttpDownloader.createMobileClient();
                                            downloader.connect(format.codec);
                                            FormatEntry entry = new FormatEntry(String.format("%s (%s%s)",
                                                    format.label,
                                                    getString( extId == R.string.ext_m4a ? R.string.ext_aac : row[1]).toUpperCase(Locale.ENGLISH),
                                                    row[3] != 0 ? String.format(", %s", getString(row[3])) : ""),
                                                    String.format("%.1f MB", (float)downloader.contentLength/1024/1024),
                                                    DownloadItem.isAudioExtension(getString(extId)));

                                            // Check list duplication and replace the entry, then notify
                                            for (int jj = 0; jj < sel.items.size(); jj++) {
                                                String title = sel.items.get(jj).title;
                                                // The rebuilt title uses the same parts as the
                                                // original row, so it matches by prefix. Only the
                                                // first match is replaced, and the adapter is
                                                // notified on the UI thread.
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
                                // Without a pool, each unknown size gets its own thread.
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
                                // Resume then pause leaves the WebView paused while the panel is
                                // up. The pair is repeated 2 s later, only if the panel is still
                                // expanded and the WebView exists.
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
                    // With no related list, the info goes to the first item only. Otherwise each
                    // item is matched by a VideoInfo built from its type and url, and unmatched
                    // items are left unchanged.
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

        /**
         * The menu is built on first use. Everything inside the indexOfChild check runs only while
         * contentView is detached, so a call while the panel is shown only updates the visibility
         * of options B and C.
         */
        private void showResolutionPanel(ItemSelection sel, final SelectableAdapter<FormatEntry> listAdapter)
        {
            overlayContainer.setVisibility(View.VISIBLE);
            if (expandedMenu == null) {
                buildMenu();
            }

            // Type 0 offers only the main download and option A.
            if (adapter.type == 0) {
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
                container.startAnimation(containerEnter);
                expanded = true;

                // The main button
                fabCancel.setImageResource(R.drawable.ic_cancel);
                fabCancel.setBackgroundTintList(ColorStateList.valueOf(
                        getResources().getColor(R.color.darkGrey)));

                ((TextView)container.findViewById(R.id.title)).setText(this.adapter.channel);
                ((TextView)container.findViewById(R.id.desc)).setText(DownloadManager.buildDownloadUrl(this.adapter));
                // The listener is set each time the panel opens. Checking the box shows the guide
                // dialog every time and sets autoStart; unchecking clears it.
                CheckBox enqueueCheck = (CheckBox)findViewById(R.id.enqueue_download);
                enqueueCheck.setOnCheckedChangeListener(new OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if (b) {
                            messenger.newBuilder().setTitle(R.string.information)
                                .setMessage(R.string.enqueue_only_guide, "l.nm_enqueue_warn", null)
                                .addButton(android.R.string.ok)
                                .show();
                            autoStart = true;
                        } else {
                            autoStart = false;
                        }
                    }
                });

                // Load the thumbnail, the cached file first
                Bitmap cachedImage = ImageLoader.getInstance().load(new ImageRequest(
                    String.format("%s/%s.jpg", DownloadItem.thumbnailDir, this.adapter.id),
                    new LoadCallback() {
                        // Returning true means the result is always delivered, whatever view is
                        // showing.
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
                                                            }).addSource(new UrlImageSource(adapter.getThumbnailUrl())));

                // A non-null return is shown at once. Otherwise the placeholder icon is set, and
                // onLoaded, when called, replaces it.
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
                        // A row tap advances the guide when one is on screen.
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
                        // If the remembered code is missing, walk down the table. Each time the
                        // current code is found in row i, try row i+1's code. This moves on
                        // through later rows until one is present. If none is present, or the code
                        // is not in column 0, index stays -1 and no row is selected.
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
                    // A single row is always preselected, overriding the remembered choice.
                    listAdapter.selectedPosition = 0;
                }
                final int finalRec = recentResolution;

                final ResolutionClickListener listener = new ResolutionClickListener(listAdapter, sel, finalRec);
                // Until the guide is finished, option buttons A, B and C only complete the guide.
                // The main button is reached through the guide target, which is given
                // completeListener. After completion, all four buttons get the resolution
                // listener.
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
                            // Persisted so the guide is skipped on later panels and runs.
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
                    // Posted, so the guide is built on a later loop turn, after the panel views
                    // above were added.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            guide = new GuideBuilder(TubeMate.this)
                                    .setColor(getResources().getColor(android.R.color.holo_red_light))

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

        /**
         * Writes the collected log to a file on a background thread, replacing any previous file,
         * and clears it. It then asks on the UI thread whether to mail it. An empty log does
         * nothing.
         */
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
                                // Each entry becomes a block headed by the zero-padded code, e.g.
                                // code 7 gives "[STEP:007] label", followed by the value.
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
                                                            // The subject has the form
                                                            // [DEB_PAR/versionName/versionCode/model/a+release/language_country].
                                                            // The model is URL-encoded, so spaces become "+".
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
                                                            // The attachment points at the file written above.
                                                            // Any failure to build or start the intent is
                                                            // swallowed.
                                                            i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + logPath));
                                                            i.putExtra(Intent.EXTRA_SUBJECT, subject);
                                                            startActivity(Intent.createChooser(i, "Send email..."));
                                                        } catch (Exception ignored) { }
                                                    }
                                                }
                                            })
                                        .addButton(R.string.yes).addButton(R.string.no)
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
                            // Only the search button starts the search; cancel just resumes the
                            // WebView.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Search the media
                                String processed = stripBrackets(query);
                                startMediaSearch(processed);
                            }
                            webView.onResume();
                        }
                    })
                .addButton(R.string.search).addCancelButton(android.R.string.cancel)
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
                // Square brackets are removed first, then round ones. "Song [Official] (HD)"
                // becomes "Song  " with the spaces kept. On any exception the input is returned
                // unchanged.
                title = removeEnclosed(removeEnclosed(title, '[', ']'), '(', ')');
            } catch (Exception ignored) {
            }
            return title;
        }

        private String removeEnclosed(String title, char startBracket, char endBracket)
        {
            // Text outside the pairs builds up in backup. orig is the index just past the last
            // closing bracket.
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
                        // With no closing bracket, the text from the opening bracket on is kept,
                        // so "Song [live" is returned unchanged.
                        title = backup + title.substring(ldx);
                        break;
                    }
                    orig++;
                    ldx = title.indexOf(startBracket, orig);
                    // No further opening bracket, so the tail after the last closing bracket is
                    // appended, if there is any.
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
            // The status value goes straight into the dialog's progress, and only while the dialog
            // is showing.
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
            // Dismissing the progress dialog, or never having one, counts as cancellation for the
            // caller.
            return progressDialog == null || !progressDialog.isShowing();
        }

        @Override
        public void onMessage(int code, String s, String s1)
        {
            // Entries build up here until emailDebugLog writes and clears them.
            TrackingItem log = new TrackingItem(code, s, s1);
            debugLog.add(log);
        }

        @Override
        public boolean shouldOverride(final String url)
        {
            // Every URL is taken over and loaded in the same WebView on the UI thread, so true is
            // always returned.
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
    }
}
