/*
 * Calls the impress API for the clip and stops with the server's message when the response has
 * playingInfo. Otherwise it uses the returned tid and uuid to query the raw endpoint once for each
 * output profile. The MAIN response both lists the outputs and holds its own location, so MAIN is
 * not fetched twice. Each output becomes a format tagged 60000 plus its position.
 */
package zendenia.tubemate.b.util;

import com.valrolin.download.HttpDownloader;
import com.valrolin.util.Logger;

import zendenia.tubemate.download.DownloadManager;
import zendenia.tubemate.model.VideoInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class KakaoTvExtractor implements Extractor {

	@Override
	public int extract(int index, VideoInfo video, DownloadManager.DownloadListener listener, Exception[] e) {
		HttpDownloader scraper = HttpDownloader.createMobileClient();
		
		try {
			String urlTemplate = "http://tv.kakao.com/api/v1/ft/cliplinks/%s/impress?player=monet_html5&service=kakao_tv&section=&dteType=ANDROID&fields=clip";
			String apiUrl = String.format(urlTemplate, video.id);
			
			JSONObject obj = new JSONObject(scraper.getText(apiUrl));
			
			// Here a playingInfo object means an error. Its message becomes the exception text,
			// and no formats are added.
			if(obj.has("playingInfo")) {
				String errorMsg = obj.getJSONObject("playingInfo").getString("message");
				e[0] = new RuntimeException(errorMsg);
				return -1;
			}
			
			String tid = obj.getString("tid");
			String uuid = obj.getString("uuid");
			
			JSONObject objClip = obj.getJSONObject("clipLink").getJSONObject("clip");
			video.channel = objClip.getString("title");
			video.thumbnailUrl = objClip.getString("thumbnailUrl");
			
			listener.onStatus(index, video, 20);
			
			// The raw URL is the impress URL plus uuid, tid and an empty profile= parameter. Each
			// later request only appends a profile name.
			String profileUrlTemplate = apiUrl.replace("impress", "raw");
			profileUrlTemplate += "&uuid=" + uuid + "&tid=" + tid + "&profile=";
			
			JSONObject objMain = new JSONObject(scraper.getText(profileUrlTemplate + "MAIN"));
			JSONArray arrOutput = objMain.getJSONArray("outputList");
			
			for(int i = 0; i < arrOutput.length(); i++) {
				JSONObject objOutput = arrOutput.getJSONObject(i);
				int h = objOutput.getInt("height");
				int w = objOutput.getInt("width");
				String profile = objOutput.getString("profile");
				
				JSONObject objLocation;
				if(profile.equals("MAIN")) {
					objLocation = objMain;
				} else {
					objLocation = new JSONObject(scraper.getText(profileUrlTemplate + profile));
				}
				String url = objLocation.getJSONObject("videoLocation").getString("url");
				video.addFormat(60000 + i, url, String.format("%sx%s", w, h));
				
				// Progress starts at 40, rises by 10 per output and has no cap, so eight or more
				// outputs push it past 100.
				listener.onStatus(index, video, 40 + (i * 10));
			}
			
			return 0;			
		} catch(Exception ex) {
			Logger.logError(ex);
			e[0] = ex;
			return -1;
		}
	}

	@Override
	public void release() {
	}

}
