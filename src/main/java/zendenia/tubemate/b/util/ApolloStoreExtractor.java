/*
 * Downloads the page at the video's source URL, cuts out the JSON object that follows the
 * __INITIAL_STORE__ marker, and reads the title, thumbnail and MP4 streams from its apollo.data
 * map. On success it returns 0. Any exception is stored in e[0] and -1 is returned.
 */
package zendenia.tubemate.b.util;

import com.valrolin.download.HttpDownloader;
import com.valrolin.util.Logger;
import com.valrolin.util.WebUtils;

import zendenia.tubemate.download.DownloadManager;
import zendenia.tubemate.model.VideoInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ApolloStoreExtractor implements Extractor {

	@Override
	public int extract(int index, VideoInfo video, DownloadManager.DownloadListener listener, Exception[] e) {
		HttpDownloader scraper = HttpDownloader.createMobileClient();
		
		try {
			String sourceUrl = video.getSourceUrl();
			
			sourceUrl = scraper.getText(sourceUrl);
			
			String jsonData = sourceUrl.substring(sourceUrl.indexOf("__INITIAL_STORE__"));
			// The store JSON is the object that starts at the first '{' after __INITIAL_STORE__.
			jsonData = jsonData.substring(jsonData.indexOf('{'));

			listener.onStatus(index, video, 50);
			
			JSONObject objData = new JSONObject(new JSONTokener(jsonData));
			JSONObject objApollo, objVideo;
			objApollo = objData.getJSONObject("apollo");
			objVideo = objApollo.getJSONObject("data");
			
			// For a playlist URL, the current video.id and the index query parameter name an entry
			// such as "<id>-videos-0-20.items.3". That entry's isrc then replaces video.id for
			// every lookup below.
			if(video.getSourceUrl().contains("playlist")) {
				int idx = Integer.parseInt(WebUtils.getQueryParam(video.getSourceUrl(), "index"));
				String key = video.id + "-videos-0-20.items." + idx;
				video.id = objVideo.getJSONObject(key).getString("isrc");
			}
			
			objData = objVideo.getJSONObject("$" + video.id + ".basicMetaV3");
			video.channel = objData.getString("title");
			video.thumbnailUrl = objData.getString("thumbnailUrl");
			objData = objVideo.getJSONObject(video.id);
			JSONArray array = objData.getJSONArray("streamsV3");
			for(int i = 0; i < array.length(); i++) {
				// Each streamsV3 element holds only an id, and the stream record itself is looked
				// up by that id in the same data map.
				objData = objVideo.getJSONObject(array.getJSONObject(i).getString("id"));

				String url = objData.getString("url");
				Logger.logMessage(url);
				
				if(url.endsWith(".mp4")) {
					String quality = objData.getString("quality");
					// high and medium each get their own tag, and any other quality value falls
					// back to the third tag.
					int itag = quality.equals("high") ? 50113 : 
						quality.equals("medium") ? 50112 : 50116;
					try {
						// The label becomes the fifth '_'-separated token from the end of the URL.
						// With fewer than five tokens the index is negative, the exception is
						// swallowed and the quality word stays.
						String[] urlParams = url.split("_");
						quality = urlParams[urlParams.length - 5];
					} catch(Exception ex2) {
						
					}
					video.addFormat(itag, url, quality);
				}
			}
		} catch(Exception ex) {
			e[0] = ex;
			return -1;
		}
		
		return 0;
	}

	@Override
	public void release() {

	}
}
