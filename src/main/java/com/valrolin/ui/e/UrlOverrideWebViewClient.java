/*
 * Loads links starting with "http" in this same WebView and drops all others, since returning true
 * always cancels WebView's own load.
 */
package com.valrolin.ui.e;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class UrlOverrideWebViewClient extends WebViewClient {
    public UrlOverrideWebViewClient() {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        if (url != null && url.startsWith("http")) {
            webView.loadUrl(url);
        }
        return true;
    }
}
