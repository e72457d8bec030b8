/*
 * Mutable request passed through DownloadController's prompts; they may change formatCode and
 * editMetadata before the callback.
 */
package zendenia.tubemate.v2.download;

import zendenia.tubemate.model.VideoInfo;

import java.util.ArrayList;

public class DownloadRequest {
	public ArrayList<VideoInfo> items;
	public int formatCode;
	public boolean editMetadata = true;

	public DownloadRequest(ArrayList<VideoInfo> items, int formatCode) {
	    super();
	    this.items = items;
	    this.formatCode = formatCode;
    }
	
}
