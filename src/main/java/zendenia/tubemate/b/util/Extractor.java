/*
 * Declares the two operations each site extractor implements: extract, which returns a status, and
 * release.
 */
package zendenia.tubemate.b.util;

import zendenia.tubemate.download.DownloadManager;
import zendenia.tubemate.model.VideoInfo;

public interface Extractor {
	int extract(int index, VideoInfo info, DownloadManager.DownloadListener listener, Exception[] e);
	void release();
}
