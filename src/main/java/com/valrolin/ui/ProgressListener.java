/*
 * Callback through which a view reports how far its page has loaded.
 */
package com.valrolin.ui;

import android.view.View;

/**
 * Receives a page's load progress, 0 to 100.
 */
public interface ProgressListener {
    void onProgress(View view, int progress);
}
