/*
 * Reads a JSONP info reply from the source URL, then takes the first domain and the dispatch path
 * for the current video type. It calls that address and reads a second JSONP reply, whose location
 * field becomes the single normal-quality format. The title comes from the playurl object. The
 * thumbnail is optional and read last.
 */
package zendenia.tubemate.b.util;

import android.content.Context;

import com.valrolin.download.HttpDownloader;
import com.valrolin.util.Logger;

import zendenia.tubemate.download.DownloadManager;
import zendenia.tubemate.model.VideoInfo;
import zendenia.tubemate.v4.R;

import org.json.JSONObject;

public class LetvExtractor implements Extractor {

	/**
	 * Fixed query suffix. The video id is appended right after its trailing vid=.
	 */
	private static String queryTemplate = "&format=1&jsonp=vjs_15022071065274&expect=3&p1=0&p2=04&termid=2&ostype=android&hwtype=un&uuid=1207106095261436&vid=";
	
	private Context context;
	
	public LetvExtractor(Context context) {
		this.context = context;
	}
	
	@Override
	public int extract(int index, VideoInfo video, DownloadManager.DownloadListener listener, Exception[] e) {
		String sourceUrl = video.getSourceUrl().replace("tss=ios", "tss=no");
		Logger.logMessage(sourceUrl);
		
		HttpDownloader scraper = HttpDownloader.createMobileClient();
		
		JSONObject obj;
		try {
			String apiInfo = scraper.getText(sourceUrl);
			// Strip the JSONP wrapper
			apiInfo = apiInfo.substring(apiInfo.indexOf('{'), apiInfo.lastIndexOf('}') + 1);
			Logger.logMessage(apiInfo);
			
			obj = new JSONObject(apiInfo);
			JSONObject msgs = obj.getJSONObject("msgs");
			
			listener.onStatus(index, video, 50);
			
			// A missing playurl is reported with the localized refresh string instead of the JSON
			// exception.
			try {
				obj = msgs.getJSONObject("playurl");
			} catch(Exception ex) {
				e[0] = new RuntimeException(context.getString(R.string.refresh));
				return -1;
			}
			
			String location = obj.getJSONArray("domain").getString(0);			
			JSONObject dispatch = obj.getJSONObject("dispatch");
			// curVType names the dispatch array to use, and that array's first entry is the path
			// appended to the domain.
			String dispatchPath = dispatch.getJSONArray(msgs.getString("curVType")).getString(0);
			
			location = location + dispatchPath + queryTemplate + video.id;
			location = scraper.getText(location);
			
			listener.onStatus(index, video, 100);
			
			location = location.substring(location.indexOf('{'), location.lastIndexOf('}') + 1);
			JSONObject objLocation = new JSONObject(location);
			
			String streamUrl = objLocation.getString("location");
			video.addFormat(90000, streamUrl, context.getString(R.string.normal_quality));
			video.channel = obj.getString("title");
			
		} catch(Exception ex) {
			Logger.logError(ex);
			e[0] = ex;
			return -1;
		}
		
		// Runs only after the main try has succeeded, so obj is assigned and still holds playurl.
		// A missing picAll or 400*250 key leaves thumbnailUrl unchanged.
		try {
			String thumbnail = obj.getJSONObject("picAll").getString("400*250");
			video.thumbnailUrl = thumbnail;
		} catch(Exception ex) {
			
		}
		
		return 0;
	}

	@Override
	public void release() {

	}
	
}
