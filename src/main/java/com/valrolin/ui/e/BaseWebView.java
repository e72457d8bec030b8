/*
 * Adds to WebView the controls a browser screen needs: leaving full-screen video, moving through
 * history with a result, and hiding frames. The full-screen calls only work once a
 * FullScreenChromeClient has been set through setWebChromeClient.
 */
package com.valrolin.ui.e;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A WebView that keeps its full-screen chrome client, so the custom view it shows can be asked
 * about and closed from the view itself.
 */
public class BaseWebView extends WebView {
    private FullScreenChromeClient fullScreenClient;

    public BaseWebView(Context context) {
        super(context);
    }

    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        // Any other client, or null, clears the stored one, so the custom-view calls then do
        // nothing.
        fullScreenClient = (client instanceof FullScreenChromeClient) ? (FullScreenChromeClient) client : null;
        super.setWebChromeClient(client);
    }

    public boolean isCustomViewShown() {
        return fullScreenClient != null && fullScreenClient.isCustomViewShowing();
    }

    public void hideCustomView() {
        if (fullScreenClient != null) {
            fullScreenClient.onHideCustomView();
        }
    }

    /**
     * Returns false when there is no page to go back to.
     */
    public boolean navigateBack() {
        if (!canGoBack()) {
            return false;
        }
        goBack();
        return true;
    }

    /**
     * Returns false when there is no page ahead, in the same way navigateBack does.
     */
    public boolean navigateForward() {
        if (!canGoForward()) {
            return false;
        }
        goForward();
        return true;
    }

    /**
     * Hides the page's frames, where ads are shown.
     */
    public void hideAds() {
        // The script runs once in the current page, so frames added later stay visible.
        loadUrl("javascript:{var a=document.getElementsByTagName('iframe');for(var i=0;i<a.length;i++)a[i].style.display='none';}");
    }
}
