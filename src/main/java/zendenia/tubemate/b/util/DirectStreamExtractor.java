/*
 * Treats the video id as a ready stream URL and adds it as one normal-quality format, with no
 * network request. It always returns 0.
 */
package zendenia.tubemate.b.util;

import android.content.Context;

import zendenia.tubemate.download.DownloadManager;
import zendenia.tubemate.model.VideoInfo;
import zendenia.tubemate.v4.R;

public class DirectStreamExtractor implements Extractor {

	private final Context context;
	
	public DirectStreamExtractor(Context context) {
		this.context = context;
	}
	
	@Override
	public int extract(int index, VideoInfo video, DownloadManager.DownloadListener listener, Exception[] e) {
		listener.onStatus(index, video, 30);
		// The video id itself is the stream URL
		video.addFormat(90000, video.id, context.getString(R.string.normal_quality));
		listener.onStatus(index, video, 100);
		return 0;
	}

	@Override
	public void release() {

	}

}
