/*
 * extract fetches a JSONP stream listing, with ccode changed from 0501 to 0502 and a referer built
 * from video.subtitle. It turns each non-trailer stream into a StreamFormat. It returns 0 on
 * success, 1 when the response has no stream array, and -1 with e[0] set on any exception.
 * createItem builds a VideoInfo from a link, choosing a typed item with a preset format when an id
 * can be found in the URL.
 */
package zendenia.tubemate.b.util;

import com.valrolin.download.HttpDownloader;

import zendenia.tubemate.download.DownloadManager;
import zendenia.tubemate.model.StreamFormat;
import zendenia.tubemate.model.VideoInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class YoukuExtractor implements Extractor {
	
	@Override
	public int extract(int index, VideoInfo video, DownloadManager.DownloadListener listener, Exception[] e) {
		int ret = 0;
		
		try {
			listener.onStatus(index, video, 10);
			
			HttpDownloader scraper = HttpDownloader.createMobileClient();
			// video.subtitle must not be null, or the NullPointerException ends the extraction
			// with -1.
			scraper.setHeader("referer", video.subtitle.replace("m.youku", "v.youku").replace("video", "v_show"));
			
			String json = scraper.getText(video.getSourceUrl().replace("ccode=0501", "ccode=0502"));
			json = extractJsonBody(json);
			
			listener.onStatus(index, video, 30);
			
			JSONObject data = new JSONObject(json).getJSONObject("data");
			JSONObject info = null;

			info = data.getJSONObject("video");
			
			// Values from the response only fill a title or thumbnail that is still null.
			if(video.channel == null) video.channel = info.getString("title");
			if(video.thumbnailUrl == null) video.thumbnailUrl = info.getString("logo");

			if(data.has("stream")) {
				JSONArray array = data.getJSONArray("stream");
				for(int i = 0; i < array.length(); i++) {
					info = array.getJSONObject(i);
					
					// Skip trailer streams
					if(info.has("channel_type") && info.getString("channel_type").equals("tail")) continue;
					
					String streamType = info.getString("stream_type");
					// Each known stream type maps to a fixed tag, and any unknown type gets the
					// last one.
					int itag = (streamType.equals("flvhd") ? 3004 : 
								streamType.equals("mp4hd") ? 3003 : 
								streamType.equals("mp4hd2") ? 3001 : 
								streamType.equals("mp4hd3") ? 3002 : 3005);
					String imgSize = (info.getString("width") + "x" + info.getString("height"));
					int bitrate = info.getInt("size");
					
					JSONArray arrSegs = info.getJSONArray("segs");
					StreamFormat sf = new StreamFormat(itag, arrSegs.getJSONObject(0).getString("cdn_url"), imgSize, bitrate);
					// A single-segment stream keeps only its first cdn_url. An item list is set
					// only when there are two or more segments.
					if(arrSegs.length() > 1) {
						ArrayList<String> list = new ArrayList<String>();
						for(int j = 0; j < arrSegs.length(); j++) {
							arrSegs.getJSONObject(j);
							list.add(arrSegs.getJSONObject(j).getString("cdn_url"));
						}
						sf.setItems(list);
					}
					video.putFormat(sf);
				}
			} else {
				ret = 1;
			}
			
			listener.onStatus(index, video, 100);
		} catch(Exception ex) {
			ret = -1;
			e[0] = ex;
		}
		
		return ret;
	}

	private String extractJsonBody(String source) {
		return source.substring(source.indexOf('{'), source.lastIndexOf('}') + 1);
	}
	
	@Override
	public void release() {

	}
	
	/**
	 * vid is either everything after "vid=", or the text after "/id_" up to and including the
	 * first "==" that follows. For example, ".../id_XYZ==.html" gives "XYZ==". With no id, the
	 * item takes 0 as its first argument and url as its last. Otherwise it takes 3, and title is
	 * added as a format URL: FLV when it contains "st/flv", MP4 otherwise.
	 */
	public static VideoInfo createItem(String title, String url) {
		
		String vid = null;
		
		if(url.contains("vid=")) {
			int si = url.indexOf("vid=") + "vid=".length();
			vid = url.substring(si);
		} else {
			String idPrefix = "/id_";
			String idSuffix = "==";
			
			int index = url.indexOf(idPrefix);
			if(index != -1) {
				index += idPrefix.length();
				int end = url.indexOf(idSuffix, index);
				if(end != -1) {
					end += idSuffix.length();
					vid = url.substring(index, end);
				}
			}
		}
		VideoInfo video;
		if(vid == null) {
			video = new VideoInfo(0, title, null, url);
		} else {
			video = new VideoInfo(3, vid, null, null);
			if(title.contains("st/flv")) {
				video.addFormat(34, title, "FLV");
			} else {
				video.addFormat(18, title, "MP4");
			}
		}
		return video;
	}
}
