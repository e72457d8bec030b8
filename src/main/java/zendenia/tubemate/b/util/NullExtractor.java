/*
 * Does nothing and reports success: extract leaves the VideoInfo untouched and returns 0.
 */
package zendenia.tubemate.b.util;

import zendenia.tubemate.download.DownloadManager;
import zendenia.tubemate.model.VideoInfo;

public class NullExtractor implements Extractor {

	@Override
	public int extract(int index, VideoInfo video, DownloadManager.DownloadListener listener, Exception[] e) {
		return 0;
	}

	@Override
	public void release() {

	}
	
}
