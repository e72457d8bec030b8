/*
 * Exposes a to WebView JavaScript through @JavascriptInterface and passes each job number and
 * value array to the listener unchanged.
 */
package zendenia.tubemate.script;

import android.webkit.JavascriptInterface;

public class JsBridge {
    private ScriptListener listener;

    public JsBridge(ScriptListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void a(int job, String[] values) {
        listener.onJavaScript(job, values);
    }
}
