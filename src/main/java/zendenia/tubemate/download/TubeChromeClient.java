/*
 * Turns a page's fullscreen video into a download item: when the custom view yields a video URI,
 * inline playback is stopped, the URL goes to the browser callback with the latest page title and
 * current page URL, and the custom view is hidden; other custom views get the base full-screen
 * behaviour. Popup windows are routed through the callback, which supplies the WebView for the new
 * window or declines it, and closed windows are handed back to it. The title is cached from
 * onReceivedTitle, so a video found before any title arrives is reported with a null title.
 */
package zendenia.tubemate.download;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.valrolin.ui.e.BaseWebView;
import com.valrolin.ui.e.FullScreenChromeClient;
import com.valrolin.util.WebUtils;

import zendenia.tubemate.AppConfig;
import zendenia.tubemate.BrowserCallback;
import zendenia.tubemate.model.VideoInfo;
import zendenia.tubemate.v4.TubeMate;

public class TubeChromeClient extends FullScreenChromeClient {
    private BrowserCallback callback;
    private Handler handler;
    private String pageTitle;

    @Override
    public void clear() {
        // After clear, any callback method that uses callback or handler dereferences null; a
        // startVideo run already queued fails inside its own try and does nothing.
        this.handler = null;
        this.callback = null;
        super.clear();
    }

    public TubeChromeClient(TubeMate activity, BaseWebView webView, BrowserCallback callback) {
        super(activity, webView);
        this.callback = callback;
        this.handler = new Handler();
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback) {
        Uri videoUri = WebUtils.getVideoUri(view);
        if (videoUri != null) {
            startVideo(view, customViewCallback, videoUri.toString());
        } else {
            super.onShowCustomView(view, customViewCallback);
        }
    }

    private void startVideo(final View view, final WebChromeClient.CustomViewCallback viewCallback, final String videoUrl) {
        // Posting defers the work until after onShowCustomView has returned, so the custom view is
        // already attached when its focused child is inspected.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The cast assumes the custom view is a FrameLayout; any other view type
                    // throws, and the catch below drops the whole report.
                    View focusedChild = ((FrameLayout) view).getFocusedChild();
                    if (focusedChild instanceof VideoView) {
                        ((VideoView) focusedChild).stopPlayback();
                    }
                    TubeChromeClient.this.callback.onItemReady(new VideoInfo(0, videoUrl, TubeChromeClient.this.pageTitle, TubeChromeClient.this.webView.getUrl()), true);
                    // The custom view is dismissed 500 ms after the item is reported, and any
                    // exception from that call is swallowed.
                    TubeChromeClient.this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                viewCallback.onCustomViewHidden();
                            } catch (Exception unused) {
                            }
                        }
                    }, 500);
                } catch (Exception unused) {
                }
            }
        });
    }

    @Override
    public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
        // A popup is refused when the opener's current URL contains any of the configured
        // substrings, before the callback is asked for a window.
        for (String blocked : AppConfig.blockedPopups) {
            if (webView.getUrl().contains(blocked)) {
                return false;
            }
        }
        WebView newWebView = this.callback.prepareWebView(webView, isDialog);
        if (newWebView == null) {
            return false;
        }
        ((WebView.WebViewTransport) message.obj).setWebView(newWebView);
        message.sendToTarget();
        return true;
    }

    @Override
    public void onCloseWindow(WebView webView) {
        this.callback.attachWebView(webView);
        super.onCloseWindow(webView);
    }

    @Override
    public void onReceivedTitle(WebView webView, String title) {
        super.onReceivedTitle(webView, title);
        this.pageTitle = title;
    }


}
