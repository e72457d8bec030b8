/*
 * Reads the page title and an embedded json_video_data object, follows the first source to a
 * master playlist, and fetches each variant playlist listed there. Each variant becomes a
 * StreamFormat whose items are its segment URLs. Relative entries are resolved against the
 * directory of the first source URL. Any exception is logged, stored in e[0] and turned into -1.
 */
package zendenia.tubemate.b.util;

import com.valrolin.download.HttpDownloader;
import com.valrolin.util.Logger;

import zendenia.tubemate.download.DownloadManager;
import zendenia.tubemate.model.StreamFormat;
import zendenia.tubemate.model.VideoInfo;

import java.util.ArrayList;

import org.json.JSONObject;

public class HlsExtractor implements Extractor {

	@Override
	public int extract(int index, VideoInfo video, DownloadManager.DownloadListener listener, Exception[] e) {
		HttpDownloader scraper = HttpDownloader.createMobileClient();
		
		try {
			String sourceUrl = video.getSourceUrl();
			
			String scrapUrl = scraper.getText(sourceUrl);
			listener.onStatus(index, video, 10);
			
			// If the title marker is missing, indexOf gives -1 and p becomes 6, so the title is
			// read from near the start of the page instead of failing.
			int p = scrapUrl.indexOf("title=\"") + "title=\"".length();
			String title = scrapUrl.substring(p);
			title = title.substring(0, title.indexOf("\""));
			video.channel = title;
			
			p = scrapUrl.indexOf("json_video_data");
			String videoInfo = scrapUrl.substring(p);
			// The JSON runs from the first '{' to the first '<' after the marker, so it must not
			// itself contain '<'.
			videoInfo = videoInfo.substring(videoInfo.indexOf('{'), videoInfo.indexOf('<'));
			
			JSONObject objInfo = new JSONObject(videoInfo);
			video.thumbnailUrl = objInfo.getString("preview");
			
			videoInfo = objInfo.getJSONArray("sources").getJSONObject(0).getString("src");
			
			p = videoInfo.lastIndexOf('/') + 1;
			String rootUrl = videoInfo.substring(0, p);
			
			scrapUrl = scraper.getText(videoInfo);
			
			videoInfo = scrapUrl;
			String[] items = videoInfo.split("\n");
			for(int i = 0; i < items.length; i++) {
				if(items[i].startsWith("#")) continue;
				
				videoInfo = (rootUrl + items[i]);
				
				// Height sits between the last '_' and the character before the last '.'
				p = items[i].lastIndexOf("_") + 1;
				int q = items[i].lastIndexOf(".");
				// For an entry like "v_720p.m3u8", p points just after the '_' and q at the '.'.
				// Dropping the character before the '.' leaves 720.
				int h = Integer.parseInt(items[i].substring(p, q - 1));
				
				int itag;
				// Heights of 720 and above, heights above 360, and all lower heights map to three
				// fixed tags.
				if(h >= 720) {
					itag = 50113;
				} else if(h > 360) {
					itag = 50112;
				} else {
					itag = 50116;
				}
				
				StreamFormat sf = new StreamFormat(itag, null, h + "P");
				ArrayList<String> list = new ArrayList<String>();
				
				int bitrate = 0;
				scrapUrl = scraper.getText(videoInfo);
				for(String item : scrapUrl.split("\n")) {
					if(item.startsWith("#")) continue;
					list.add(rootUrl + item);
					// sf.url keeps the first segment URL of this variant.
					if(sf.url == null) {
						sf.url = rootUrl + item;
					}
					// get always fetches sf.url, the first segment, so the sum is its
					// contentLength added once per segment.
					scraper.get(sf.url);
					bitrate += scraper.contentLength;
				}
				sf.bitrate = bitrate;
				
				sf.setItems(list);

				video.putFormat(sf);
				// i also counts the comment lines in items.length, and i stays below items.length,
				// so this value stays below 100.
				listener.onStatus(index, video, 100 * i / items.length);
			}
			
		} catch(Exception ex) {
			Logger.logError(ex);
			e[0] = ex;
			return -1;
		}
		
		return 0;
	}

	@Override
	public void release() {

	}

}
