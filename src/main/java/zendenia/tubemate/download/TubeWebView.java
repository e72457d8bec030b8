/*
 * A WebView that keeps its WebViewClient so destroy can release a TubeWebViewClient's references
 * and detach the "tubemate" JavaScript interface, touch listener and download listener before the
 * base teardown.
 */
package zendenia.tubemate.download;

import android.content.Context;
import android.webkit.WebViewClient;

import com.valrolin.ui.e.NestedScrollWebView;

public class TubeWebView extends NestedScrollWebView {
    public WebViewClient webViewClient;

    @Override
    public void setWebViewClient(WebViewClient client) {
        this.webViewClient = client;
        super.setWebViewClient(client);
    }

    @Override
    public void destroy() {
        if (this.webViewClient instanceof TubeWebViewClient) {
            ((TubeWebViewClient) this.webViewClient).release();
        }
        removeJavascriptInterface("tubemate");
        setOnTouchListener(null);
        setDownloadListener(null);
        super.destroy();
    }

    public TubeWebView(Context context) {
        super(context);
    }
}
