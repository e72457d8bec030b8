/*
 * Receives an action id together with the download item it concerns.
 */
package zendenia.tubemate.helpers;

import zendenia.tubemate.model.DownloadItem;

public interface ResultCallback {
    void onResult(int actionId, DownloadItem item);
}
