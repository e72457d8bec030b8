/*
 * Shows one HTML ad at a time in a WebView dialog. showAd splits a semicolon-separated descriptor,
 * drops ads the user disabled or whose app is already installed, and for local ads downloads and
 * unzips a package under the storage root before posting showAdDialog to the handler. The dialog
 * reports request, shown and click events through trackAction. A click on an ad that names a
 * package adds a pending-install entry to the "l.ha_check" preference, which checkInstalledAds
 * rescans on resume. pendingShow and loadFailed are shared by the WebView callbacks of the latest
 * dialog, and release() clears the references that later runnables test for null.
 */
package zendenia.tubemate.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import com.valrolin.ads.AdTracker;
import com.valrolin.ads.ui.AdBanner;
import com.valrolin.download.HttpDownloader;
import com.valrolin.ui.e.DialogChromeClient;
import com.valrolin.ui.e.DialogConfig;
import com.valrolin.util.DeviceUtils;
import com.valrolin.util.FileUtils;
import com.valrolin.util.Logger;
import com.valrolin.util.PrefsHelper;

import zendenia.tubemate.AnalyticsTracker;
import zendenia.tubemate.AppConfig;
import zendenia.tubemate.v4.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.StringTokenizer;

public class AdDialogHelper {
    /**
     * Held weakly so the helper does not keep the activity alive; the show runnable and the click
     * handler fetch it again and skip work once it is gone.
     */
    private WeakReference<Activity> activityRef;
    private Context appContext;
    private AdBanner adManager;
    private AnalyticsTracker tracker;
    private Handler handler;
    private AdListener callback;
    /**
     * Set when a dialog starts loading and cleared by the first onPageFinished, so "shown" is
     * tracked at most once per dialog.
     */
    private boolean pendingShow;
    /**
     * Set by onReceivedError; a failed load still reveals the close button but is not counted as
     * shown.
     */
    private boolean loadFailed;

    public void pause() {
        if (adManager != null) {
            adManager.pauseAd();
        }
    }

    public void resume() {
        if (adManager != null) {
            adManager.resumeAd();
        }
        // Resuming also rescans the pending installs recorded by earlier ad clicks.
        checkInstalledAds();
    }

    public interface AdListener {
        void onAdClosed();

        void onOpenUrl(String url);
    }

    public AdDialogHelper(Activity activity, Handler handler, AdListener callback) {
        this.activityRef = new WeakReference<Activity>(activity);
        this.appContext = activity.getApplicationContext();
        this.callback = callback;
        this.tracker = AnalyticsTracker.getInstance();
        this.handler = handler;
    }

    /**
     * After this the posted show runnable returns early because activityRef is null, and the
     * delayed close-button runnable does nothing because appContext is null.
     */
    public void release() {
        activityRef.clear();
        activityRef = null;
        appContext = null;
        callback = null;
        tracker = null;
        handler = null;
    }

    /**
     * Expects "id;url;type" followed by optional click mark, action, installed package name and
     * frequency, in that order, so a later field can only be given if all before it are. Returns
     * false when a required token is missing, the frequency is not a number, the ad is disabled or
     * its app installed, or a local package cannot be prepared. True only means the dialog was
     * posted; the frequency check may still skip it. Local packages are downloaded on the calling
     * thread.
     */
    public boolean showAd(final String adInfo) {
        try {
            StringTokenizer st = new StringTokenizer(adInfo, ";");
            final String adId = st.nextToken();
            String remoteUrl = st.nextToken();
            String type = st.nextToken();

            String clickMark = st.hasMoreTokens() ? st.nextToken() : null;
            String adAction = st.hasMoreTokens() ? st.nextToken() : null;
            final String installedPkg = st.hasMoreTokens() ? st.nextToken() : null;

            int frequency = st.hasMoreTokens() ? Integer.parseInt(st.nextToken()) : 0;

            PrefsHelper prefs = PrefsHelper.currentInstance();
            if (prefs.getBoolean("l.nm_a" + adId, false)) {
                return false; // 이미 비활성화 된 광고 아이디
            } else if (installedPkg != null && DeviceUtils.isPackageInstalled(appContext, installedPkg)) {
                return false; // 이미 설치된 앱
            }

            // 로컬 광고(L)는 null로 두고 다운로드한 index.html을 보여준다
            String pageUrl = null;

            // Type "L" ads are served from disk; every other type loads the remote URL directly.
            if ("L".equals(type)) {
                // An id whose folder or zip would resolve outside the ad directory is refused
                // before any file is touched.
                if (!isInAdDir(adId)) return false;
                File adFile = new File(String.format("%s/.tubemate/ad/%s.zip", AppConfig.storageRoot, adId));
                File parentDir = adFile.getParentFile();
                // Makes sure the ad directory really is a directory: a plain file with that name
                // is deleted and replaced by one.
                if (parentDir.exists()) {
                    if (!parentDir.isDirectory()) {
                        parentDir.delete();
                        parentDir.mkdir();
                    }
                } else {
                    parentDir.mkdirs();
                }

                HttpDownloader d = HttpDownloader.createMobileClient();
                // An existing zip is reused, so a package is downloaded once per id unless it
                // later fails to unzip.
                if (!adFile.exists() || !adFile.isFile()) {
                    d.downloadResumable(remoteUrl, adFile);
                }

                // If unzipping fails the zip is deleted and fetched again once; a second failure
                // propagates to the outer catch and showAd returns false.
                try {
                    FileUtils.unzip(adFile);
                } catch (Exception e) {
                    adFile.delete();
                    d.downloadResumable(remoteUrl, adFile);
                    FileUtils.unzip(adFile);
                }

                File index = new File(String.format("%s/.tubemate/ad/%s/index.html", AppConfig.storageRoot, adId));
                // The unpacked folder must hold index.html, the page the dialog loads for local
                // ads.
                if (!index.exists()) return false;
            } else {
                pageUrl = AppConfig.expandPlaceholders(appContext, remoteUrl);
            }

            showAdDialog(adId, installedPkg, pageUrl, clickMark, adAction, frequency);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    protected void showAdDialog(final String adId, final String installedPkg, final String pageUrl,
                                final String clickMark, final String adAction, final int frequency) {

        // The runnable creates and shows the dialog, so the handler must run on the UI thread;
        // showAd itself may be called from a background thread.
        this.handler.post(new Runnable() {
            public void run() {
                Activity activity = activityRef != null ? activityRef.get() : null;
                // The activity may have been destroyed or released between posting and running.
                if (activity == null) return;

                try {
                    PrefsHelper prefs = null;

                    if (frequency > 0) {   // 0이면 가끔만 보여주기가 비활성화
                        final String key = "l.ha.f_" + adId;
                        prefs = PrefsHelper.currentInstance();
                        // The counter is advanced before the check, so skipped calls still count.
                        // With frequency 3 the stored value goes 0, 1, 2, 0, and the dialog
                        // appears on the first, fourth, seventh call and so on.
                        int s = prefs.getInt(key, 0);
                        prefs.getEditor().putInt(key, (s + 1) % frequency).commit();
                        if (s % frequency != 0) return;
                    }

                final Dialog dialog = new Dialog(activity);
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // requestWindowFeature must come before setContentView, otherwise the platform
                // throws.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dlg_ad);

                final View close = dialog.findViewById(R.id.dlg_ad_imgbtn);
                final CheckBox neverAgainCheck = (CheckBox) dialog.findViewById(R.id.cb_no_again);

                final WebView webView = (WebView) dialog.findViewById(R.id.dlg_ad_webview);
                WebSettings settings = webView.getSettings();
                // JavaScript is on for the ad page; wide viewport with overview mode scales the
                // page to the dialog's width.
                settings.setJavaScriptEnabled(true);
                settings.setUseWideViewPort(true);
                settings.setLoadWithOverviewMode(true);

                DialogChromeClient chromeClient = new DialogChromeClient(activity);
                chromeClient.setDialogConfig(new DialogConfig() {
                    @Override
                    public boolean isDialogEnabled() {
                        return true;
                    }

                    @Override
                    public String getTitle() {
                        return appContext.getString(R.string.app_name);
                    }
                });


                webView.setWebChromeClient(chromeClient);
                webView.setWebViewClient(new WebViewClient() {
                    // Returning true for every URL stops the WebView from loading it by itself;
                    // only the plain http branch reloads it into the same view.
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        try {
                            // http 링크: 클릭 마크가 포함되면 클릭으로 처리, 아니면 WebView에서 로딩
                            if (url.startsWith("http")) {
                                // After the click is tracked, action "D" hands the URL to the
                                // listener, "I" opens it in an external viewer, and any other
                                // action just closes the dialog.
                                if (clickMark != null && url.contains(clickMark)) {
                                    trackAction(adId, "click");
                                    if ("D".equals(adAction)) {
                                        callback.onOpenUrl(url);
                                    } else if ("I".equals(adAction)) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        Activity activity = activityRef.get();
                                        if (activity != null) activity.startActivity(intent);
                                    }
                                    dialog.dismiss();
                                } else {
                                    view.loadUrl(url);
                                    return true;
                                }
                            } else if (adAction != null && url.contains(adAction)) {
                                dialog.dismiss();
                            } else {
                                // Any other scheme goes to the system; FLAG_ACTIVITY_NEW_TASK is
                                // needed because the application context, not an activity, starts
                                // it.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                appContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                trackAction(adId, "click");
                                dialog.dismiss();
                            }

                            // Entries look like "id:package:deadline", the deadline in minutes
                            // since the epoch and one hour ahead; new entries go in front and an
                            // id already listed is not added again. At minute 28000000, ad 7 with
                            // package p adds "7:p:28000060;" before the old list. Plain http
                            // navigations never reach this because that branch returns early.
                            if (installedPkg != null) {
                                PrefsHelper prefs = PrefsHelper.currentInstance();
                                String ha_ck = prefs.getString("l.ha_check", "");
                                if (!ha_ck.contains(adId + ":")) {
                                    String s = String.format("%s:%s:%d;%s", adId, installedPkg,
                                            60 + System.currentTimeMillis() / 60000, ha_ck);
                                    prefs.putString("l.ha_check", s).commit();
                                }
                            }
                        } catch (Exception e) {
                        }
                        return true;
                    }

                    public void onLoadResource(WebView view, String url) {
                        try {
                            // Any loaded resource whose URL contains the click mark is also
                            // tracked as a click, even without a navigation.
                            if (clickMark != null && url.contains(clickMark)) {
                                trackAction(adId, "click");
                            }
                        } catch (Exception e) {
                        }
                        super.onLoadResource(view, url);
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);
                        loadFailed = true;
                    }

                    // The close button appears as soon as a page finishes, even before the
                    // two-second timer.
                    public void onPageFinished(WebView view, String url) {
                        close.setVisibility(View.VISIBLE);
                        if (pendingShow) {
                            pendingShow = false;
                            if (!loadFailed) trackAction(adId, "shown");
                        }
                        super.onPageFinished(view, url);
                    }
                });

                // Local ads load the unpacked index.html through a file URL under the storage
                // root.
                String url = pageUrl != null
                        ? pageUrl
                        : String.format("file://%s/.tubemate/ad/%s/index.html", AppConfig.storageRoot, adId);

                webView.loadUrl(url);
                trackAction(adId, "request");
                // Reset for every dialog; being fields, they always describe the latest dialog
                // opened by this helper.
                pendingShow = true;
                loadFailed = false;

                close.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Ticking the checkbox before closing disables the ad permanently through
                        // disableAd.
                        if (neverAgainCheck.isChecked()) {
                            disableAd(adId);
                        }
                        dialog.dismiss();
                    }
                });

                // Cancelling, such as with the back key, honours the checkbox the same way as the
                // close button.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (neverAgainCheck.isChecked()) {
                            disableAd(adId);
                        }
                    }
                });

                // Runs on every way the dialog closes: it detaches the clients, destroys the
                // WebView and tells the listener the ad is gone.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialogInterface) {
                        webView.setWebChromeClient(null);
                        webView.setWebViewClient(null);
                        webView.destroy();
                        callback.onAdClosed();
                    }
                });

                // After two seconds the close button is shown, plus the never-again checkbox for
                // ads without a frequency only.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (appContext != null) {
                            if (frequency == 0) {
                                neverAgainCheck.setVisibility(View.VISIBLE);
                            }
                            close.setVisibility(View.VISIBLE);
                        }
                    }
                }, 2000);

                // Both start hidden, so neither can be tapped until the timer fires or the page
                // finishes.
                close.setVisibility(View.INVISIBLE);
                neverAgainCheck.setVisibility(View.INVISIBLE);

                dialog.show();

                // This view event uses the raw id, while trackAction prefixes the id with "HA".
                if (tracker != null) {
                    tracker.logSelectContent(adId, AdTracker.typeName(3), "view");
                }

            } catch (Exception e) {
                // A failure while building the dialog is only logged; no dialog appears and
                // onAdClosed is not called.
                Logger.logMessage(e.toString());
            }
        }
    });
}

private void disableAd(String adId) {
    // This flag is what showAd checks first, so the id is refused even if its files remain. File
    // removal is skipped for ids outside the ad directory, and its errors are ignored.
    PrefsHelper.currentInstance().putBoolean("l.nm_a" + adId, true).commit();
    try {
        if (!isInAdDir(adId)) return;
        String localUrl = String.format("%s/.tubemate/ad/%s.zip", AppConfig.storageRoot, adId);
        new File(localUrl).delete();
        FileUtils.deleteRecursively(new File(String.format("%s/.tubemate/ad/%s", AppConfig.storageRoot, adId)));
    } catch (Exception e) {
    }
}

/**
 * Resolves both the folder and the zip for the id to canonical paths and requires each to start
 * with the ad directory plus a separator, so an id such as "../x", or one that resolves to the
 * directory itself, yields false.
 */
private static boolean isInAdDir(String adId) throws IOException {
    File base = new File(String.format("%s/.tubemate/ad", AppConfig.storageRoot));
    String basePath = base.getCanonicalPath() + File.separator;
    return new File(base, adId).getCanonicalPath().startsWith(basePath)
            && new File(base, adId + ".zip").getCanonicalPath().startsWith(basePath);
}

// 설치가 확인된 광고 앱을 기록하고, 기한이 지나지 않은 항목만 남긴다
private void checkInstalledAds() {
    // Nothing happens without a tracker or when the stored list is empty.
    if (tracker != null) {
        PrefsHelper prefs = PrefsHelper.currentInstance();
        final String ha_ck = prefs.getString("l.ha_check", "");
        if (!"".equals(ha_ck)) {
            // The package checks run on a new thread, and the list read here is rewritten in full
            // when it finishes.
            new Thread() {
                @Override
                public void run() {
                    // release() may have cleared the context before the thread starts.
                    if (appContext == null) return;
                    StringTokenizer st = new StringTokenizer(ha_ck, ";");
                    String new_ha_ck = "";
                    try {
                        while (st.hasMoreTokens()) {
                            String t = st.nextToken();
                            StringTokenizer fields = new StringTokenizer(t, ":");
                            String adId = fields.nextToken();
                            String pkg = fields.nextToken();
                            // An installed package is reported once and its entry dropped; an
                            // entry still pending is kept only until its deadline, compared in
                            // minutes.
                            if (DeviceUtils.isPackageInstalled(appContext, pkg)) {
                                trackAction(adId, "installed");
                            } else {
                                long deadline = Long.parseLong(fields.nextToken());
                                // Kept entries are appended after a ";", so the new list starts
                                // with one, which StringTokenizer skips. If only ad 7 is kept, the
                                // saved value is ";7:p:28000060".
                                if (deadline > System.currentTimeMillis() / 60000) new_ha_ck = String.format("%s;%s", new_ha_ck, t);
                            }
                        }
                    } catch (Exception e) {
                    }
                    // Saved even when parsing stopped at a malformed entry, so only entries kept
                    // before it survive; an empty result clears the list.
                    PrefsHelper.currentInstance().putString("l.ha_check", new_ha_ck).commit();
                }
            }.start();
        }
    }
}

/**
 * Every ad event uses the same type, AdTracker.typeName(3).
 */
private void trackAction(String adId, String action) {
    trackEvent(adId, AdTracker.typeName(3), action);
}

/**
 * The name is "HA" plus the id, so a click on ad 7 logs "HA7_<type>_click"; the event is also sent
 * to the tracker when one is set.
 */
private void trackEvent(String adId, String type, String action) {
    String name = "HA" + adId;
    Logger.logFormatted("%s_%s_%s", name, type, action);
    if (tracker != null) {
        tracker.logSelectContent(name, type, action);
    }
}
}
