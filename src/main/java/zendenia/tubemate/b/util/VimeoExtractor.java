/*
 * Finds the player address on the page for video.id, fetches its config JSON, and adds one format
 * per progressive file, tagged 50000 plus its profile. Progress 100 is reported even after an
 * error, in which case e[0] is set and -1 is returned.
 */
package zendenia.tubemate.b.util;

import com.valrolin.download.HttpDownloader;

import zendenia.tubemate.download.DownloadManager;
import zendenia.tubemate.model.VideoInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class VimeoExtractor implements Extractor {

	public static final String[] playerHostPrefix = {"https://player."};
	public static final String[] configPath = {"/config"};
	
	@Override
	public int extract(int index, VideoInfo video, DownloadManager.DownloadListener listener, Exception[] e) {
		int ret = 0;
		try {
			String pageUrl = String.format("https://vimeo.com/%s", video.id);
			
			HttpDownloader scraper = HttpDownloader.createMobileClient();
			String[] values = scraper.extractValues(pageUrl, playerHostPrefix, configPath);
			
			listener.onStatus(index, video, 50);
			 pageUrl = playerHostPrefix[0] + values[0] + configPath[0];
			String json = scraper.getText(pageUrl);
			
			listener.onStatus(index, video, 70);
			
			JSONObject data = new JSONObject(json);
			JSONArray arr;
			arr = data.getJSONObject("request").getJSONObject("files").getJSONArray("progressive");
			
			video.channel = data.getJSONObject("video").getString("title");
			for(int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				video.addFormat(50000 + obj.getInt("profile"), obj.getString("url"), obj.getInt("width") + "x" + obj.getInt("height"));
			}
			
			listener.onStatus(index, video, 90);
			
			// The thumbnail is the base URL with a "_240.jpg" suffix.
			String thumbnail = data.getJSONObject("video").getJSONObject("thumbs").getString("base") + "_240.jpg";
			video.thumbnailUrl = thumbnail;
		} catch(Exception ex) {
			ret = -1;
			e[0] = ex;
		}
		listener.onStatus(index, video, 100);
		return ret; 
	}

	@Override
	public void release() {

	}
}
