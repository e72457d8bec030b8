/*
 * Callbacks telling a listener that a WebView page started, updated, or finished, with its URL.
 */
package zendenia.tubemate.download;

import android.webkit.WebView;

public interface WebViewListener {
	public void onPageUpdated(WebView webView, String url);
	public void onPageFinished(WebView webView, String url);
	public void onPageStarted(WebView webView, String url);
	
}
