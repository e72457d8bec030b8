/*
 * Reports app usage through the Analytics base class from one lazily built instance, created by
 * getOrCreate from stored preferences; getInstance returns null until then. A bit mask in
 * trackingFlags, rebuilt by applyTrackingMask, gates the download, stream and player events on bit
 * 8, while the other methods check only AppConfig.playServicesAvailable. Quality codes become
 * short labels through DownloadManager format rows and the postfixNames table.
 */
package zendenia.tubemate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;

import com.valrolin.analytics.Analytics;
import com.valrolin.util.Logger;
import com.valrolin.util.PrefsHelper;

import zendenia.tubemate.download.DownloadManager;
import zendenia.tubemate.model.DownloadItem;
import zendenia.tubemate.model.Sites;
import zendenia.tubemate.model.StreamFormat;
import zendenia.tubemate.model.VideoInfo;
import zendenia.tubemate.v4.R;

import java.net.URL;
import java.util.HashMap;

@SuppressLint("DefaultLocale")
public class AnalyticsTracker extends Analytics {
	private static AnalyticsTracker instance = null;
	private static final String[] eventNames = new String[] {"Download", "Stream", "Play", "Play_List", "Share", "Converter", "Search", "Install", "Clipboard"};
	public final static String[] screenNames = new String[] {"SubPlayer", "Converter", "ConverterOld"};

	/**
	 * The mask preference and the market, language, player and converter values are used only when
	 * the first instance is built. Converter is None when pref_excv2 is off, otherwise Legacy or
	 * New depending on pref_mc_legacy.
	 */
	public static AnalyticsTracker getOrCreate(Context cx) {
		PrefsHelper prefs = PrefsHelper.currentInstance();
		String trackingId = prefs.getString("tracker.mask", "C");
		if (instance == null) {
			HashMap<String, String> customValues = new HashMap<String, String>();
			customValues.put("market", AppConfig.marketName);
			customValues.put("language", AppConfig.locale.getLanguage());
			customValues.put("Player", prefs.getBoolean("pref_player_internal", true) ? "embeded" : "external");
			customValues.put("Converter", prefs.getBoolean("pref_excv2", true) ? (prefs.getBoolean("pref_mc_legacy", false) ? "Legacy" : "New") : "None");
			instance = new AnalyticsTracker(cx, trackingId, customValues);
		}
		return instance;
	}

	public static AnalyticsTracker getInstance() {
		return instance;
	}

	/**
	 * Keyed by the postfix string resource id found in column 2 of a format row; ids not listed
	 * here report as Normal.
	 */
	private final SparseArray<String> postfixNames = new SparseArray<String>();

	public AnalyticsTracker(Context cx, String trackingId, HashMap<String, String> customValues) {
		super(cx, true, -1, trackingId, customValues);
		postfixNames.put(R.string.postfix_4k, "4K");
		postfixNames.put(R.string.postfix_2k, "2K");
		postfixNames.put(R.string.postfix_4k_60fps, "4K60fps");
		postfixNames.put(R.string.postfix_2k_60fps, "2K60fps");
		postfixNames.put(R.string.postfix_full_hd, "1080p");
		postfixNames.put(R.string.postfix_full_hd_60fps, "1080p60fps");
		postfixNames.put(R.string.postfix_hd, "720p");
		postfixNames.put(R.string.postfix_hd_60fps, "720p60fps");
		postfixNames.put(R.string.postfix_high, "High");
		postfixNames.put(R.string.postfix_low, "Low");
		postfixNames.put(R.string.postfix_144, "144p");
		postfixNames.put(R.string.postfix_256k, "Audio_265k");
		postfixNames.put(R.string.postfix_128k, "Audio_128k");
		postfixNames.put(R.string.postfix_48k, "Audio_48k");

	}
	
	/**
	 * Unknown characters are ignored, and an empty mask gives 0, so no gated event is sent. "AE"
	 * gives 8 | 2 = 10. Any 'C' sets all bits, and later characters can only OR more bits in.
	 */
	@Override
	public void applyTrackingMask(String tracking) {
		trackingFlags = 0;
		for (int i = 0; i < tracking.length(); i++) {
			switch (tracking.charAt(i)) {
				case 'A':
					trackingFlags |= 8;
					break;
				case 'C':
					trackingFlags = -1;
					break;
				case 'E':
					trackingFlags |= 2;
					break;
				case 'F':
					trackingFlags |= 1;
					break;
				case 'M':
					trackingFlags |= 0x20;
					break;
				case 'S':
					trackingFlags |= 0x40;
					break;
			}
		}
	}

	/**
	 * Version joins name and code, so name 3.2 with code 750 gives 3.2.750. Nothing is sent
	 * without Play services.
	 */
	public void setUserProperties(Context cx) {
		Bundle params = new Bundle();	
		
		params.putString("Market", AppConfig.marketName);
		params.putString("Country", AppConfig.getCountryCode(cx));
		if (AppConfig.locale != null)
			params.putString("Language", AppConfig.locale.getLanguage());
		params.putString("Version", AppConfig.versionName + "." + AppConfig.versionCode);
		params.putString("SDK", String.valueOf(Build.VERSION.SDK_INT));
		if (AppConfig.playServicesAvailable) super.sendUserProperties(AppConfig.marketName, params);
	}

	/**
	 * value is 1 on success and 0 when a message is passed, and for downloads a message also makes
	 * Error_Rate 1. A site missing from the table falls back to the host of vi.subtitle, or to
	 * Others if that is not a URL.
	 */
	public void logVirtualCurrencySpend(VideoInfo vi, int qualityCode, boolean isDownload, String message, Context cx) {
		if ((trackingFlags & 8) != 0) {
			String site = Sites.siteTable[vi.type][0];
			if (site == null) {
				site = "Others";
				try {
					URL u = new URL(vi.subtitle);
					site = u.getHost();
				} catch (Exception e) {
				}
			}
			int[] fi = DownloadManager.findFormatRow(qualityCode);
			// A quality code with no format row has no extension and no postfix.
			String form = fi != null ? cx.getString(fi[1]) : null;
			boolean audio = fi != null && DownloadItem.isAudioExtension(form);
			String eventName = eventNames[isDownload ? 0 : 1];
			String display = fi != null ? postfixNames.get(fi[2]) : null;
			Bundle params = new Bundle();

			// Type joins event, extension and label with underscores, and the label is Normal when
			// the postfix has none. item_name is site/id cut to 50 characters.
			StringBuffer sb = new StringBuffer(eventName);
			sb.append('_');
			sb.append(form);
			sb.append('_');
			sb.append(display == null ? "Normal" : display);
			params.putString("Type", sb.toString());
			sb.setLength(0);
			sb.append(site);
			sb.append('/');
			sb.append(vi.id);
			params.putString("item_name", sb.length() > 50 ? sb.substring(0, 50) : sb.toString());
			params.putString("virtual_currency_name", eventName);
			params.putLong("value", message == null ? 1 : 0);
			params.putLong("Audio_Rate", audio ? 1 : 0);
			params.putLong("Stream_Rate", isDownload ? 0 : 1);
			boolean encryption = false;
			// Only type 1 reports Encrypt_Rate. When the quality has no format, format 90000 is
			// tried, and a label starting with "* " counts as encrypted. With neither format, the
			// key is left out.
			if (vi.type == 1) {
				StreamFormat sf = vi.getFormat(qualityCode);
				if (sf == null) sf = vi.getFormat(90000);
				if (sf != null) {
					encryption = sf.label != null && sf.label.startsWith("* ");
					params.putLong("Encrypt_Rate", encryption ? 1 : 0);
				}
			}
			params.putString("Sites", site);
			if (isDownload) {
				params.putLong("Error_Rate", message == null ? 0 : 1);
			}
			if (message != null) {
				params.putString("Message", message);
			}
			super.sendEvent("spend_virtual_currency", params);
		}
	}

	/**
	 * content_type becomes z_type_name, so type menu with name share gives z_menu_share.
	 */
	public void logSelectContent(String type, String name, String id) {
		if (AppConfig.playServicesAvailable) {
			Bundle params = new Bundle();
			params.putString("content_type", "z_" + type + "_" + name);
			params.putString("item_id", id);
			super.sendEvent("select_content", params);
		}
	}

	/**
	 * code must be a valid eventNames index. Code 2 with id abc gives item_id Play>abc.
	 * Player_Rate is added only for codes 0 to 2, and is 0 for Download and 1 otherwise.
	 */
	public void logAddToCart(int code, String id) {
		if ((trackingFlags & 8) != 0) {
			Bundle params = new Bundle();
			StringBuffer sb = new StringBuffer(eventNames[code]).append('>').append(id);

			if (code < 3) {
				params.putLong("Player_Rate", code == 0 ? 0 : 1);
			}
			params.putString("item_id", sb.toString());
			params.putString("item_category", eventNames[code]);
			params.putString("currency", "USD");
			params.putLong("quantity", 1);
			params.putLong("value", 1);
			params.putLong("price", 1);
			super.sendEvent("add_to_cart", params);
		}
	}
	
    @Override
    public void trackEvent(String title, String url) {
    	logEvent(title, url, null, false);
    }

	public void logEventSimple(String type, String name, String value) {
		logEvent(type, name, value, false);
	}

	/**
	 * The category is type with an E_ or W_ prefix chosen by warning, for example W_Search.
	 */
	public void logEvent(String type, String name, String value, boolean warning) {
		if (AppConfig.playServicesAvailable) {
			super.trackEvent(String.format("%c_%s", warning ? 'W' : 'E', type), name);
		}
	}

	/**
	 * Code 7 sent as a warning gives W_F007. value must be non-null and is cut to 400 characters.
	 */
	public void logFailure(int code, String value, boolean warning) {
		if (AppConfig.playServicesAvailable) super.trackEvent(String.format("%c_F%03d", warning ? 'W' : 'E', code), value.length() > 400 ? value.substring(0, 400) : value);
	}

	public void logException(int code, Exception e, boolean warning) {
		logFailure(code, Logger.describeThrowable(e), warning);
	}
	
	/**
	 * The head is chosen by the type byte: 64 gives Signature, 32 gives Ad, 1 gives crash, and
	 * anything else gives INFO.
	 */
	public void logTyped(byte t, String message) {
		logMessage(t, t == 64 ? "Signature" : t == 32 ? "Ad" : t == 1 ? "crash" : "INFO", message);
	}

	public void logMessage(byte t, String head, String message) {
		if (AppConfig.playServicesAvailable) trackMessage(t, trackerId, head, message);
	}

    /**
     * Empty override, so the base class behaviour is not run.
     */
    @Override
    public void enableTracker() {}

	/**
	 * Type 1 is the type logTyped labels crash. fake takes the slot where logMessage passes the
	 * tracker id, the tracker id moves to the head slot, and the package name is the message.
	 */
	public void logTestCrash() {
		if (AppConfig.playServicesAvailable) trackMessage((byte) 1, "fake", trackerId, AppConfig.packageName);
	}

	public static class TrackingItem {
		public int code;
		public String label;
		public String value;
		
		public TrackingItem(int code, String name, String value) {
			this.code = code;
			this.label = name;
			this.value = value;
		}
	}
}
