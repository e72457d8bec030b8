/*
 * Builds an embed URL from video.id, takes the text between "var config = " and "};", and reads
 * the title and MP4 variants from its metadata. A second request fills the thumbnail, falling back
 * to the config's poster_url on any error. The cookies for the embed URL end up in video.author as
 * a cookie header. Progress goes 10, 50, 80 and 100, and any failure sets e[0] and returns -1.
 */
package zendenia.tubemate.b.util;

import android.content.Context;

import com.valrolin.download.HttpDownloader;

import zendenia.tubemate.download.DownloadManager;
import zendenia.tubemate.model.Sites;
import zendenia.tubemate.model.VideoInfo;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailymotionExtractor implements Extractor {

	public static final String[] configStart = {"var config = "};
	public static final String[] configEnd = {"};"};
	public static final String[] posterKeyStart = {"bnail_180_url\":\""};
	public static final String[] posterKeyEnd = {"\""};
	
	/**
	 * Created on the first extract call and reused by later calls on this instance.
	 */
	private HttpDownloader scraper;
	private final Context context;
	
	public DailymotionExtractor(Context context) {
		this.context = context;
	}
	
	@Override
	public int extract(int index, VideoInfo video, DownloadManager.DownloadListener listener, Exception[] e) {
		try {
			listener.onStatus(index, video, 10);
			
			String vid = video.id;
			
			String sourceUrl = "http://www.dailymotion.com/embed/video/<vid>?api=postMessage&html=1&info=0&is_webapp=1&logo=0&origin=http%3A%2F%2Fwww.dailymotion.com"
					.replace("<vid>", vid);
			
			if(scraper == null) scraper = HttpDownloader.createMobileClient();
			
			String[] value = scraper.extractValues(sourceUrl, configStart, configEnd);
			
			listener.onStatus(index, video, 50);
			
			// The end marker "};" is not part of the extracted value, so the closing brace is put
			// back before parsing.
			JSONObject obj = new JSONObject(value[0] + "}");
			obj = obj.getJSONObject("metadata");
			
			video.channel = obj.getString("title");

			JSONObject qualities = obj.getJSONObject("qualities");
			
			JSONArray array;
			Iterator<?> it = qualities.keys();
			while(it.hasNext()) {
				String key = (String)it.next();
				// The auto entry is skipped. Every other key must parse as a height, or the
				// NumberFormatException ends the whole extraction with -1.
				if("auto".equals(key)) continue;
				
				array = qualities.getJSONArray(key);
				
				for(int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					
					if("video/mp4".equals(item.get("type"))) {
						// Quality keys are either "<height>" or "<height>@<fps>"
						int height;
						String fps = null;
						if(!key.contains("@")) {
							height = Integer.parseInt(key); 
						} else {
							String[] sp = key.split("@");
							height = Integer.parseInt(sp[0]);
							fps = sp[1];
						}
						// The tag is 10000 plus the height, and the label adds the fps when
						// present. For example, key "1080@60" gives tag 11080 and label
						// "1080p@60fps".
						video.addFormat(10000 + height, item.getString("url"), ((height + "p") + (fps == null ? "" : ("@" + fps + "fps"))));						
					}
				}
			}
			
			listener.onStatus(index, video, 80);
			
			// Errors here stay local: a failed request or a missing value falls back to poster_url
			// from the metadata.
			try {
				String apiUrl = String.format(Sites.getUrlTemplate(2, 3), vid);
				
				value = scraper.extractValues(apiUrl, posterKeyStart, posterKeyEnd);
				video.thumbnailUrl = value[0].replace("\\/", "/");
			} catch(Exception ex) {
				video.thumbnailUrl = obj.getString("poster_url");
			}
			
			String cookies = HttpDownloader.getCookies(sourceUrl);
			if(cookies != null)	scraper.setCookies(cookies);
			video.author = scraper.getCookieHeader();
			
			listener.onStatus(index, video, 100);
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
