/*
 * Callback contract between a browser view and its host, covering back and close, navigation, URL
 * handling, dialogs and messages, WebView setup and attachment, and the moment a VideoInfo item is
 * ready.
 */
package zendenia.tubemate;

import android.webkit.WebView;

import zendenia.tubemate.model.VideoInfo;

public interface BrowserCallback {
    void onBack();
    void onClose();
    void onNavigate(String url);
    void handleUrl(WebView webView, String url, boolean forMain);
    void showDialog(String title, String message);
    void showMessage(String message);
    WebView prepareWebView(WebView webView, boolean big);

    void onItemReady(VideoInfo info, boolean opened);
    void attachWebView(WebView wv);
}
