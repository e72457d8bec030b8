/*
 * Static table of supported sites, indexed by site number, with columns for name, home, search,
 * view, thumbnail and title script, plus an icon array of the same length. detectSite maps a url's
 * host to a row, and formatUrl fills a cell's %s template, falling back to row 1 for missing home
 * and search addresses. The script cells of rows 5 and 12 start null until initScripts fills them.
 * httpsEnabled is shared and changes row 1's home and search addresses.
 */
package zendenia.tubemate.model;

import com.valrolin.util.PrefsHelper;

import zendenia.tubemate.script.ScriptBridge;
import zendenia.tubemate.v4.R;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class Sites
{
	// columns: name, home, search, view, thumbnail, title script
	public static final String[][] siteTable = new String[][]
	{
		// 0: default search
		{ null, null, "http://www.google.com/search?q=%s&tbm=vid", "http://i.app.example/api/video.html?v=%s", null, null }, //
		// 1: youtube
		{
		"YouTube", "http%s://m.youtube.com/", "http%s://m.youtube.com/results?q=%s",
		"http://youtu.be/%s", "http://i4.ytimg.com/vi/%s/hqdefault.jpg",
		"javascript:{function tgetT(){var t=document.title; if(t==null) return ''; var i=t.indexOf(' - YouTube'); return (i!=-1)?t.substring(0,i):t;}}" // js_title
		}, //
		// 2: DailyMotion
		{ "DailyMotion", "http://www.dailymotion.com", "http://www.dailymotion.com/relevance/search/%s", "http://www.dailymotion.com/video/%s", null, null }, //
		// 3: YouKu
		{ "YouKu", "http://www.youku.com", "http://www.soku.com/m/y/video?q=%s", "http://v.youku.com/v_show/id_%s.html", null, "javascript:{function tgetT(){return document.title;}}" }, //
		// 4: Vimeo
		{ "Vimeo", "http://vimeo.com", "http://vimeo.com/m/search?q=%s", "http://vimeo.com/%s", null, "javascript:{function tgetT(){return document.title;}}" }, //
		// 5: FaceBook
		{
		"FaceBook", "http://m.facebook.com", "http://www.google.com/search?q=%s%%20site:facebook.com&tbm=vid", "https://m.facebook.com/story.php?story_fbid=%s&id=1", null, null
		}, //
		// 6: MetaCafe
		{
		"MetaCafe", "http://www.metacafe.com", "http://www.metacafe.com/videos_about/%s",
		null,
		null, null
		}, //
		// 7: Google
		{ "Google", "https://www.google.co.kr/webhp?tbm=vid", "http://www.google.com/search?q=%s&tbm=vid", null, null, null }, //
		// 8: Naver
		{ "Naver", "http://m.tvcast.naver.com", "http://m.search.naver.com/search.naver?where=m_video&sm=mtb_jum&query=%s", null, null, null }, //
		{ "Kakao TV", "https://tv.kakao.com", "https://tv.kakao.com/search?q=%s", "https://tv.kakao.com/v/%s", null, null }, //
		{ "LeTV", "http://m.letv.com/", "http://m.letv.com/search?wd=%s", null, null, null }, //
		{ "Vevo", "https://www.vevo.com", "https://www.vevo.com/search?q=%s", null, null, null }, //
		{ "Instagram", "https://www.instagram.com", "https://www.instagram.com/tags/%s", "https://www.instagram.com/p/%s", null, null }, //
	};

	/**
	 * Indexed the same as siteTable; getSiteIcon needs an entry here for every number detectSite
	 * returns.
	 */
	public static final int siteIcons[] = new int[]
	{
	R.drawable.ic_web_dark,
	R.drawable.site_youtube,
	R.drawable.site_dailymotion,
	R.drawable.site_youku,
	R.drawable.site_vimeo,
	R.drawable.site_facebook,
	R.drawable.site_metacafe,
	R.drawable.site_google,
	R.drawable.site_naver,
	R.drawable.site_kakao,
	R.drawable.site_letv,
	R.drawable.site_vevo,
	R.drawable.site_instagram
	};

	public static boolean httpsEnabled;

	public static void initScripts()
	{
		PrefsHelper prefs = PrefsHelper.currentInstance();
		// Empty preference strings count as unset, so the built-in ScriptBridge scripts are used
		// instead.
		String css = prefs.getString("js_css", "");
		if (css.length() == 0) css = ScriptBridge.styleScript;
		String script = prefs.getString("js_facebook", "");
		String instagramScript = prefs.getString("js_instagram", "");
		// Each script is wrapped in 'javascript:{...}' with the style script placed first.
		siteTable[5][5] = "javascript:{" + css + (script.length() == 0 ? ScriptBridge.feedScript : script) + '}';
		siteTable[12][5] = "javascript:{" + css + (instagramScript.length() == 0 ? ScriptBridge.videoScript : instagramScript) + '}';
	}

	public static int getSiteCount()
	{
		return siteTable.length;
	}

	public static int detectSite(String url, boolean search)
	{
		try
		{
			final String host = new URL(url).getHost();
			// Checks run in this order, and the first host substring that matches wins.
			if (host.contains("youtube") || host.contains("youtu.be")) return 1;
			if (host.contains("dailymotion")) return 2;
			if (host.contains("youku") || host.contains("ykimg")) return 3;
			if (host.contains("vimeo")) return 4;
			if (host.contains("facebook") || host.contains("fbcdn")) return 5;
			if (host.contains("kakao")) return 9;
			if (host.contains("letv.com")) return 10;
			if (host.contains("vevo.com")) return 11;
			if (host.contains("metacafe.com")) return 6;
			if (host.contains("instagram.com")) return 12;

			// Search-only hosts map to their rows only when search is true; otherwise they fall
			// through to 0.
			if (search)
			{
				if (host.contains("google")) return 7;
				if (host.contains("naver")) return 8;
			}
		} catch (MalformedURLException e)
		{
			// Strings that fail to parse but start with the vnd.youtube scheme still map to row 1.
			if (url != null && url.startsWith("vnd.youtube")) return 1;
		}

		return 0;
	}

	public static String getUrlTemplate(int site, int kind)
	{
		return formatUrl(site, kind, null);
	}

	public static String formatUrl(int site, int kind, String param)
	{
		String url = siteTable[site][kind];
		// Missing cells for kinds other than home and search give null; for example formatUrl(6,
		// 3, x) returns null.
		if (url == null)
		{
			// only home and search fall back to YouTube
			if (kind != 1 && kind != 2) return null;
			site = 1;
			url = siteTable[site][kind];
		}

		// preserve %s
		if (site == 1 && (kind == 1 || kind == 2)) url = String.format(url, httpsEnabled ? "s" : "", "%s");

		// Row 1's home and search templates carry two %s: the first was filled with 's' or '' just
		// above and the second re-emitted as %s, so with https on, kind 2 and param 'cats' give an
		// https search address ending in q=cats.
		if (url != null)
		{
			// A '%%' in a template becomes '%' here, as in row 5's search address.
			if (param != null) url = String.format(url, param);
		}

		return url;
	}

	public static String buildSearchUrl(String url, int kind, String keyword)
	{
		// The search flag follows kind, so search-only hosts count only when building home or
		// search addresses.
		final int site = detectSite(url, (kind == 1 || kind == 2));
		return formatUrl(site, kind, keyword);
	}

	public static boolean isGenericSite(int site)
	{
		// Row 0 and rows 5 onward count as generic; rows 1 to 4 do not.
		return site == 0 || site > 4;
	}

	public static String getSiteNameFromUrl(String url)
	{
		String name = null;

		// Searching from index 8 skips the scheme's slashes, so p marks the end of the host.
		int p = url.indexOf('/', 8);
		p = url.lastIndexOf('.', p != -1 ? p : url.length() - 1);
		if (p != -1)
		{
			--p;
			int q = url.lastIndexOf('.', p);
			if (q == -1) q = url.lastIndexOf('/', p);
			try
			{
				name = String.format("%c%s", Character.toUpperCase(url.charAt(q + 1)), url.substring(q + 2, p + 1));
			} catch (Exception e)
			{
			}
		}

		return name;
	}

	public static int getSiteIcon(String url)
	{
		return siteIcons[detectSite(url, true)];
	}

}
