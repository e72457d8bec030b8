/*
 * Holds the app-wide settings as static fields and fills them from the package info, the shared
 * preferences and a remote configuration. initialize is meant to run first: it reads version and
 * market data, wipes a fresh default preference store, sets the locale and theme, and registers a
 * receiver that re-reads the locale. startBackgroundLoad then scans storage dirs and applies the
 * stored config on a worker thread, once per process. checkRemoteConfig migrates old preference
 * files and pulls new values from Firebase Remote Config or a config URL into the preferences,
 * then calls applyRemoteConfig to copy them into the static fields, which other code reads
 * directly.
 */
package zendenia.tubemate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v7.app.AppCompatDelegate;
import android.util.DisplayMetrics;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigFetchThrottledException;
import com.valrolin.download.HttpDownloader;
import com.valrolin.net.ProxyManager;
import com.valrolin.util.CountryDetector;
import com.valrolin.util.DeviceUtils;
import com.valrolin.util.JsonFile;
import com.valrolin.util.Logger;
import com.valrolin.util.PrefsHelper;
import com.valrolin.util.Reflect;

import zendenia.tubemate.v4.ClipboardService;
import zendenia.tubemate.v4.WakeReceiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class AppConfig {
	public static String versionName;
	public static int versionCode;
	public static String packageName;
	public static String marketName;
	
	/**
	 * Read by NativeDownloadTask.startWhenOnline to reach the running task; stays null until
	 * another class assigns it.
	 */
	public static NativeDownloadTask downloadTask = null;
	
	/**
	 * applyRemoteConfig appends "?xyt" to this when the yt.disable preference is true.
	 */
	public static String indexUrl = "file:///android_asset/tubemate/index.html";
	/**
	 * Default host, replaced by the "host" preference in applyRemoteConfig; fetchConfig prefixes
	 * config URLs that do not start with "http" with it.
	 */
	public static String host = "m.app.example";
	
	/**
	 * Resolved once when the class loads; isAllowedPath accepts every path under it, and
	 * scanStorageDirs puts it at index 0 of externalDirs.
	 */
	public static final String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String appDir = storageRoot + "/.tubemate";
	public static final String imageDir = storageRoot + "/img";
	
	/**
	 * Entry 0 is the store target for app index 0 in getStoreUrl; applyRemoteConfig replaces the
	 * whole array with the comma list in ext.subplayers unless that value is "x".
	 */
	public static String[] subplayerPackages = {
		"com.soludens.movieview",
		"com.bolero.soulmoviepro",
		"com.mxtech.videoplayer.ad",
		"com.mxtech.videoplayer.pro"
	};
	
	//CAUTION. these arrays are indexed by mcIndex
	public static final String[] mcPackages = new String[2];
	/**
	 * Like mcPackages, filled by applyRemoteConfig only when ytFeatureEnabled is true.
	 */
	public static final String[] onestoreIds = new String[2];
	/**
	 * Defaults written by applyRemoteConfig are 27 for index 0 and 70 for index 1.
	 */
	public static final int[] minVersions = new int[2];
	public static final int[] magicBytes = new int[] { 0x2f, 0x66 };
	public static String charset = "UTF-8";
	
	public static int maxDownloads = 2;
	public static boolean sendErrors = false;
	public static boolean ytDisabled = false;
	public static boolean disableDecrypt = false;
	public static boolean playServicesAvailable = true;
	public static boolean disableAudio = false;
	public static int[] playerOrder = new int[] { 1, 2, 3, 4, 5, 6 };
	public static String userAgent = null;
	public static boolean useConverter;
	
	/**
	 * Cleared by startBackgroundLoad so that its worker thread is started at most once per
	 * process.
	 */
	public static boolean needsInit = true;
	public static int counter = 0;
	
	public static Locale locale;
	/**
	 * Snapshot of the system locale taken before any UI language override replaces locale.
	 */
	public static Locale initialLocale;
	
	public static boolean localeChanged = false;
	private static BroadcastReceiver localeReceiver;
	
	/**
	 * Cached for the life of the process by getCountryCode; while it is null, applyRemoteConfig
	 * leaves disableDecrypt and disableAudio unchanged.
	 */
	private static String countryCode = null;
	
	public static boolean started;
	public static WakeReceiver wakeReceiver = null;
	public static ClipboardService clipboardService;
	public static boolean clipboardEnabled;
	
	public static String[] blockedPopups;
	
	public static boolean playOnPage = true;
	/**
	 * Set only by scanStorageDirs after a test file could be created at the root of the secondary
	 * volume; it decides which branch isAllowedPath takes.
	 */
	public static boolean extraDirWritable;
	public static String[] externalDirs;
	public static boolean hasExtraMediaDirs;
	public static boolean ytFeatureEnabled;
	/**
	 * 0 selects the legacy slot and 1 the current slot of mcPackages, onestoreIds and minVersions.
	 */
	public static int mcIndex;
	
	/**
	 * Must run before the other methods: it creates the default PrefsHelper instance that
	 * updateLocale and the rest reach through currentInstance. If any package lookup throws, for
	 * example when the manifest has no meta-data and metaData is null, the names fall back to
	 * fixed defaults and versionCode keeps whatever value it already had.
	 */
	@SuppressLint("NewApi")
	public static void initialize(Context ctx) {
		try {
			PackageManager pm = ctx.getPackageManager();
			versionName = pm.getPackageInfo(ctx.getPackageName(), 0).versionName;
			versionCode = pm.getPackageInfo(ctx.getPackageName(), 0).versionCode;
			packageName = ctx.getPackageName();
			marketName = (String)pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData.get("market"); 
		} 
		catch (Exception e) {
			versionName = "3.0.0";
			packageName = "zendenia.tubemate.home";
			marketName = "default";
		}
		
		// Gates the converter and the mc settings in applyRemoteConfig.
		ytFeatureEnabled = DeviceUtils.supportsAbi((byte) 3);
		
		PrefsHelper prefs = PrefsHelper.getDefaultInstance(ctx);
		// A default store with no "version" entry is cleared, so checkRemoteConfig later sees
		// version 0 and runs its migration from an empty state.
		if (PrefsHelper.isDefaultPrefs() && prefs.getInt("version", 0) == 0) {
			prefs.getEditor().clear().commit();
		}
		
		//initialize locale
		updateLocale(ctx);
		
		playServicesAvailable = (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS); 
		if (prefs.getBoolean("tracker.enabled", true) && playServicesAvailable) {
			AnalyticsTracker.getOrCreate(ctx);
		}
		
		if (prefs.getBoolean("pref_dark_theme", false)) {
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
		}
		
		clipboardEnabled = prefs.getBoolean("l.clipboard", true);
		// After re-reading the locale, the flag is raised only when no UI language override
		// replaced locale, because updateLocale always sets initialLocale to the same object
		// first.
		localeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateLocale(context);
				if (initialLocale == locale) {
					localeChanged = true;
				}
			}
		};
		// Registered on the context passed in; unregisterReceivers must be given that same context
		// to remove it.
		ctx.registerReceiver(localeReceiver , new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

		// Comma-separated list; with no stored value the array holds the single default entry.
		blockedPopups = prefs.getString("w.pup_blocked", "openload.co").split(",");
	}
	
	/**
	 * Synchronized so that two callers cannot both see needsInit as true. The work runs on a new
	 * thread that callers do not wait for, so externalDirs and the remote fields may still hold
	 * their defaults when this returns.
	 */
	public static synchronized void startBackgroundLoad(final Context ctx) {
		started = true;
		
		//do the initialization at first time
		if (needsInit) {
			needsInit = false;
			
			Thread t = new Thread() {
				public void run() {
					scanStorageDirs(ctx);
					applyRemoteConfig();
				}
			};
			t.start();
		}
	}
	
	/**
	 * The system locale is taken first, then either the pref_ui_lang override or a fixed mapping
	 * of some codes. For example, with no override and a system language of "he", manual becomes
	 * "iw", which differs from "he", so setUiLocale replaces locale. Any exception is swallowed,
	 * leaving locale as far as it got.
	 */
	private static void updateLocale(Context ctx) {
		try {
			Configuration conf = ctx.getResources().getConfiguration();
			if (Build.VERSION.SDK_INT >= 24) {
				locale = conf.getLocales().get(0);
			}
			else {
				locale = conf.locale;
			}
			initialLocale = locale;
			
			//UI language chosen in the settings, if any
			String manual = PrefsHelper.currentInstance().getString("pref_ui_lang", "");
			
			String current = locale.getLanguage();
			if (manual.length() == 0) {
				//map a few language codes to the ones the app uses
				if (current.equals("nb") || current.equals("nn")) {
					manual = "no";
				}
				else if (current.equals("he")) {
					manual = "iw";
				}
				else if (current.equals("id")) {
					manual = "in";
				} 
				else if (current.equals("tl")) {
					manual = "fil";
				}
			}
			
			if (manual.length() != 0 && !current.equals(manual)) {
				setUiLocale(ctx, manual);
			}
		}
		catch (Exception e) {
		}
	}
	
	@SuppressLint("NewApi")
	public static void scanStorageDirs(Context ctx) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return;
		}
		File[] dirs;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			dirs = ctx.getExternalMediaDirs();
		}
		else {
			//KitKat fallback
			dirs = Reflect.getExternalFilesDirs(ctx, null);
		}
		
		if (dirs == null) {
			return;
		}
		
		hasExtraMediaDirs = (dirs.length > 1);
		
		ArrayList<String> list = new ArrayList<String>();
		list.add(storageRoot);
		
		for (int i=1; i<dirs.length; i++) {
			if (dirs[i] != null) {
				list.add(dirs[i].getAbsolutePath());
			}
		}
		
		externalDirs = new String[list.size()];
		list.toArray(externalDirs);
		
		try {
			//check whether a file can be created three levels above the secondary media dir
			if (externalDirs.length > 1) {
				// Three parents up from a media dir such as /storage/X/Android/media/<pkg> is the
				// volume root /storage/X; the file name carries the current time in seconds and is
				// deleted once created.
				String testDirPath = dirs[1].getParentFile().getParentFile().getParentFile().getAbsolutePath() + "/t_" + System.currentTimeMillis() / 1000;
				File f = new File(testDirPath);
				if (f.createNewFile()) {
					extraDirWritable = true;
					f.delete();
				}
			}
		}
		catch (Exception ignored) {
		}
	}
	
	/**
	 * A null path is refused and anything under storageRoot is accepted. Other paths need more
	 * than one known dir: without root write access on the secondary volume, only paths under one
	 * of the secondary dirs pass; with it, the path passes only if a test file can be created and
	 * deleted inside it. With no secondary dirs, every such path is refused.
	 */
	public static boolean isAllowedPath(String path) {
		boolean allow = true;
		if (path == null) {
			allow = false;
		} 
		else if (path.startsWith(storageRoot)) {
			//primary storage is always allowed
		}
		else if (externalDirs != null && externalDirs.length > 1) {
			if (!extraDirWritable) {
				allow = false;
				for (int i=1; i<externalDirs.length; i++) {
					if (path.startsWith(externalDirs[i])) {
						allow = true;
						break;
					}
				}
			}
			else {
				try {
					File test = new File(path + "/t_" + System.currentTimeMillis() / 1000);
					if (test.createNewFile()) {
						test.delete();
					}
					else {
						allow = false;
					}
				}
				catch (Exception e) {
					allow = false;
				}
			} 
		}
		else {
			allow = false;
		}
		return allow;
	}
	
	/**
	 * Works only while the static cache is null, so it does its lookup once per process. A stored
	 * "l.cc" value wins; otherwise CountryDetector answers and the result is stored with an expiry
	 * 24 hours (86400000 ms) ahead. An expired entry is refreshed on a background thread that
	 * writes only to the preferences, so this call still returns the older cached value.
	 */
	public static String getCountryCode(final Context ctx) {
		if (countryCode == null) {
			PrefsHelper prefs = PrefsHelper.currentInstance();
			
			try {
				countryCode = prefs.getString("l.cc", null);
			}
			catch (Exception e) {
			}
			
			if (countryCode == null) {
				countryCode = CountryDetector.getCountryCode(ctx);
				
				try {
					prefs.putString("l.cc", countryCode).putLong("l.ccx", System.currentTimeMillis() + 86400000).commit();
				}
				catch (Exception e) {
				}
			}
			
			long countryExpiry = prefs.getLong("l.ccx", 0);
			if (countryExpiry < System.currentTimeMillis()) {
				Thread t = new Thread() { public void run() {
					PrefsHelper.currentInstance().putString("l.cc", CountryDetector.getCountryCode(ctx)).putLong("l.ccx", System.currentTimeMillis() + 86400000).commit();
				}};
				t.start();
			}
		}
		
		return countryCode;
	}
	
	public static String getStoreUrl(Context ctx, int appIndex) {
		String u = null;
		
		if (appIndex == 0) {
			if ("sk".equals(marketName) && PrefsHelper.currentInstance().getBoolean("tm.soulsk", true)) {
				u = String.format("onestore://common/product/%s", "0000304279");
			}
			else {
				u = String.format("market://details?id=%s", subplayerPackages[0]);
			}
		} 
		else if (appIndex == 1) {
			if ("sk".equals(marketName)) {
				u = String.format("onestore://common/product/%s", onestoreIds[mcIndex]);
			}
			else if (Build.BRAND != null && "amazon".equals(Build.BRAND.toLowerCase())) {
				u = "http://m.app.example/down2.jsp?src=mp3conv";
			}
			else {
				u = String.format("market://details?id=%s", mcPackages[mcIndex]);
			}
		}
		else if (appIndex == 2) {
			if ("sk".equals(marketName)) {
				u = String.format("onestore://common/product/%s", "0000164495");
			}
			else if (Build.BRAND != null && "amazon".equals(Build.BRAND.toLowerCase())) {
				u = "http://m.app.example/down2.jsp?src=mp3conv";
			}
			else {
				u = String.format("market://details?id=%s", "com.AndroidA.MediaConverter");
			}
		}
		
		return u;
	}
	
	/**
	 * checkSelfPermission is invoked reflectively. Any exception is logged and the result is true,
	 * and an empty array also yields true.
	 */
	public static boolean hasPermissions(Activity activity, String[] permissions) {
		try {
			for (int i=0; i<permissions.length; ++i) {
				int result = (Integer)Reflect.invokeMethodWithArg(activity, "checkSelfPermission", permissions[i]);
				if (result != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		catch (Exception e) {
			Logger.logError(e);
		}
		
		return true;
	}
	
	/**
	 * When no activity can open the store URL, the matching web page is tried and any failure
	 * there is ignored. The analytics event is logged even when getStoreUrl returned null.
	 */
	public static void openStore(Context ctx, int appIndex) {
		String storeUrl = getStoreUrl(ctx, appIndex);
		
		if (storeUrl != null) {
			try {
				ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
			}
			catch (Exception e) {
				String webUrl;
				if (appIndex == 0) {
					webUrl = "http://m.app.example/down2.jsp?src=subplayer";
				}
				else {
					webUrl = "http://m.app.example/down2.jsp?src=mp3conv";
				}
				
				try {
					ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
				} 
				catch (Exception e2) {
				}
			}
		}
		
		AnalyticsTracker at = AnalyticsTracker.getInstance();
		if (at != null) {
			at.logAddToCart(7, AnalyticsTracker.screenNames[appIndex]);
		}
	}
	
	public static String getPrefFilePath() {
		return storageRoot + "/.tubemate/pref.json";
	}
	
	/**
	 * A speed limit that does not parse as an integer is removed, so the next call falls back to
	 * the default of 50. A proxy that throws while being applied is also removed.
	 */
	public static void applySettings(Context ctx) {
		PrefsHelper prefs = PrefsHelper.currentInstance();
		
		HttpDownloader.initUserAgent(ctx);
		
		try {
			HttpDownloader.setSpeedLimit(Integer.parseInt(prefs.getString("pref_speed_limit", "50")));
		}
		catch (Exception e) {
			prefs.remove("pref_speed_limit").commit();
		}
		
		try {
			String s = prefs.getString("pref_conn_proxy", null);
			if (s != null) {
				applyProxy(ctx, s);
			}
		}
		catch (Exception e) {
			prefs.remove("pref_conn_proxy").commit();
		}
	}
	
	/**
	 * When ProxyManager rejects the value, the stored proxy is overwritten with null so
	 * applySettings does not apply it again.
	 */
	public static void applyProxy(Context ctx, String u) {
		PrefsHelper prefs = PrefsHelper.currentInstance();
		if (!ProxyManager.setProxy(ctx.getApplicationContext(), u)) {
			prefs.putString("pref_conn_proxy", null).commit();
		}
	}
	
	/**
	 * Reads key=value lines from pref.ini under the app dir. A line without '=' gives an index of
	 * -1, makes substring throw, and is skipped by the inner catch. The commit at the end runs
	 * even when the file cannot be opened.
	 */
	public static void importIniFile() {
		Logger.logCaller();
		PrefsHelper prefs = PrefsHelper.currentInstance();
		
		try {
			String line;
			BufferedReader br = new BufferedReader(new FileReader(storageRoot + "/.tubemate/pref.ini"));
			while ((line = br.readLine()) != null) {
				try {
					int t = line.indexOf('=');
					String key = line.substring(0, t);
					String value = line.substring(t+1);
					
					if (key.startsWith("pref_")) {
						// Keys with these suffixes are stored under the current key names; the
						// https and scrollbutton keys are dropped.
						if (key.endsWith("folder_fixed")) {
							key = "pref_folder";
						}
						else if (key.endsWith("storage_mp3__fixed")) {
							key = "pref_folder_audio";
						}
						else if (key.endsWith("https") || key.endsWith("scrollbutton")) {
							continue;
						}
						
						// This tests whether value is a substring of "truefalse", so "true",
						// "false" and also "" or "rue" become booleans; for example "pref_x=" is
						// stored as false.
						if ("truefalse".contains(value)) {
							prefs.putBoolean(key, Boolean.parseBoolean(value));
						}
						else {
							prefs.putString(key, value);
						}
					}
				}
				catch (Exception e) {
				}
			}
			br.close();
		} catch (Exception e) {
			Logger.logError(e);
		}
		
		prefs.commit();
	}
	
	/**
	 * Writes the keys from getPrefKeys to the same file path that loadPrefFile and
	 * checkRemoteConfig read.
	 */
	public static void savePrefFile() {
		PrefsHelper prefs = PrefsHelper.currentInstance();
		prefs.saveToFile(getPrefFilePath(), getPrefKeys());
	}
	
	public static void loadPrefFile() {
		PrefsHelper prefs = PrefsHelper.currentInstance();
		prefs.loadFromFile(getPrefFilePath(), getPrefKeys());
	}
	
	private static ArrayList<String> getPrefKeys() {
		ArrayList<String> keys = new ArrayList<String>();
		keys.add("l");
		keys.add("ad_inmobi");
		keys.add("ad_mobfox");
		keys.add("ad_mm");
		keys.add("ad_smaato");
		keys.add("ad_tapit");
		keys.add("ad_admob");
		keys.add("ad_adlib");
		keys.add("ad_lsm");
		return keys;
	}
	
	/**
	 * Copies preference values into the static fields; it runs on the background thread of
	 * startBackgroundLoad, in the fetchConfig worker and in the Firebase completion listener.
	 */
	public static void applyRemoteConfig() {
		PrefsHelper prefs = PrefsHelper.currentInstance();
		
		host = prefs.getString("host", host);
		
		String maxdi = prefs.getString("pref_max_down", null);
		if (maxdi != null) {
			maxDownloads = Integer.parseInt(maxdi);
		}
		
		playOnPage = prefs.getBoolean("pref_play_on_page", playOnPage);
		
		if (countryCode != null) {
			// This is a substring test on the list; for example "GB" in "US,GB" makes both flags
			// default to true unless their own preferences are set.
			boolean countryListed = prefs.getString("yt.xdcc", "US,GB").contains(countryCode);
			disableDecrypt = prefs.getBoolean("yt.disable_dec", countryListed);
			disableAudio = prefs.getBoolean("yt.diable_aud", countryListed);
		}
		
		ytDisabled = prefs.getBoolean("yt.disable", false);
		if (ytDisabled) {
			indexUrl = indexUrl + "?xyt";
		}
		
		sendErrors = prefs.getBoolean("yt.senderr", false);
		
		try {
			// With no stored order, split on null throws, so the catch restores the default order
			// and removes the key. A stored "3,1,2" gives {3, 1, 2}.
			String orderStr = prefs.getString("yt_p.order", null);
			String[] parts = orderStr.split(",");
			playerOrder = new int[parts.length];
			for (int i=0; i<parts.length; i++) {
				playerOrder[i] = Integer.parseInt(parts[i]);
			}
		}
		catch (Exception ignored) {
			playerOrder = new int[] { 1, 2, 3, 4, 5, 6 };
			prefs.remove("yt_p.order").commit();
		}
		
		userAgent = prefs.getString("yt_p.ua", null);
		
		useConverter = ytFeatureEnabled && prefs.getBoolean("pref_excv2", true);
		// A stored l.ffmpf below -5 switches the converter off for good by writing pref_excv2 as
		// false.
		if (useConverter && prefs.getInt("l.ffmpf", 0) < -5) {
			prefs.putBoolean("pref_excv2", false).commit();
			useConverter = false;
		}
		
		if (ytFeatureEnabled) {
			mcIndex = prefs.getBoolean("pref_mc_legacy", false) ? 0 : 1;
			// Before Jelly Bean the current slot is not used: legacy is forced and saved so later
			// runs pick it directly.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && mcIndex == 1) {
				prefs.putBoolean("pref_mc_legacy", true).commit();
				mcIndex = 0;
			}
			
			mcPackages[0]   = prefs.getString("mc.pkg_legacy", null);
	        mcPackages[1]   = prefs.getString("mc.pkg", null);
	        onestoreIds[0]  = prefs.getString("mc.onestore_id_legacy", null);
	        onestoreIds[1]  = prefs.getString("mc.onestore_id", null);
	        minVersions[0]  = prefs.getInt("mc.min_ver_legacy", 27);
	        minVersions[1]  = prefs.getInt("mc.min_ver", 70);
		}
        
		try {
			// "x" marks an unset value and keeps the current array.
			String s = prefs.getString("ext.subplayers", "x");
			if (!"x".equals(s)) {
				subplayerPackages = s.split(",");
			}
		}
		catch (Exception e) {
			prefs.getEditor().remove("ext.subplayers").commit();
		}
	}
	
	/**
	 * Needs locale to be set, which initialize does. The ad size follows densityDpi: 480 gives
	 * "320x50", 640 gives "468x60" and 800 gives "728x90".
	 */
	public static String expandPlaceholders(Context ctx, String u) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		return u.replace("<UUID>", DeviceUtils.getDeviceUuid(ctx))
			.replace("<L>", locale.getLanguage())
			.replace("<C>", CountryDetector.getCountryCode(ctx))
			.replace("<M>", Build.MODEL)
			.replace("<S>", String.valueOf(Build.VERSION.SDK_INT))
			.replace("<P>", packageName)
			.replace("<VC>", String.valueOf(versionCode))
			.replace("<ASB>", (dm.densityDpi > 720) ? "728x90" : (dm.densityDpi > 600) ? "468x60" : "320x50");
	}

	/**
	 * When the stored version is 0, an old pref.json on external storage is loaded if present,
	 * otherwise pref.ini is imported; then for versions below 1 the bundled asset pref.json is
	 * merged in. The "from" preference picks the source: "firebase" uses Remote Config, and any
	 * other value is passed to fetchConfig as its URL.
	 */
	public static void checkRemoteConfig(final Context ctx, final DoneCallback doneCallback) {
		
		PrefsHelper prefs = PrefsHelper.currentInstance();
		
		try {
			int installedVersion = prefs.getInt("version", 0);
			if (installedVersion == 0) {
				File f = new File(getPrefFilePath());
				if (f.exists()) {
					AppConfig.loadPrefFile();
				}
				else {
					AppConfig.importIniFile();
				}
			}
			
			if (installedVersion < 1) {
				prefs.importJson(JsonFile.loadAssetJson(ctx, "pref.json"), null).commit();
			}
		}
		catch (Exception e) {
			Logger.logError(e);
		}
		
		String mode = prefs.getString("from", "");
		if ("firebase".equals(mode)) {
			final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
			
			//fetch with zero cache expiration
			remoteConfig.fetch(0L).addOnCompleteListener(new OnCompleteListener<Void>() {
				@Override
				public void onComplete(Task<Void> task) {
					// Fills the country cache before applyRemoteConfig reads it to set the
					// per-country flags.
					AppConfig.getCountryCode(ctx);
					
					if (task.isSuccessful()) {
						remoteConfig.activateFetched();
						JSONObject obj = new JSONObject();
						
						for (String key : remoteConfig.getKeysByPrefix(null)) {
							try {
								String s = remoteConfig.getString(key);
								Object v = s;
								// Values that look like a JSON object, starting with '{' and
								// ending with '}', are stored as nested objects; a value that
								// fails to parse is skipped.
								if (s.matches("^\\{.*\\}$")) {
									v = new JSONObject(remoteConfig.getString(key));
								}
								obj.put(key, v); 
							}
							catch (Exception e) {
							}
						}
						
						PrefsHelper prefs = PrefsHelper.currentInstance();
						prefs.importJson(obj, null).commit();
						
						applyRemoteConfig();
						doneCallback.onComplete();
					}
					else if (task.getException() instanceof FirebaseRemoteConfigFetchThrottledException) {
						applyRemoteConfig();
						doneCallback.onComplete();
					}
					else {
						//fall back to the alternative config source
						String fallbackUrl = PrefsHelper.currentInstance().getString("from2", "");
						fetchConfig(ctx, fallbackUrl, doneCallback);
					}
				}
			});
		}
		else {
			fetchConfig(ctx, mode, doneCallback);
		}
	}

	/**
	 * Fetches at most once per 30 minutes, tracked by l.cfx (1800000 ms). Inside that window the
	 * callback runs at once on the caller's thread and applyRemoteConfig is not called. Otherwise
	 * a worker thread builds the request, merges the JSON reply into the preferences, then applies
	 * it and calls back on that thread even if the fetch failed. Only a successful fetch moves the
	 * expiry, so a failed one is retried next time.
	 */
	public static void fetchConfig(final Context ctx, final String url, final DoneCallback callback) {
		final PrefsHelper prefs = PrefsHelper.currentInstance();
		
		final long now = System.currentTimeMillis();
		long expiry = prefs.getLong("l.cfx", 0);
		if (expiry < now) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Locale loc = ctx.getResources().getConfiguration().locale;
						String countryCode = AppConfig.getCountryCode(ctx);
						
						//strip off the part after _
						String ver = versionName.contains("_") ? versionName.substring(0, versionName.indexOf('_')) : versionName;
						
						// A URL that does not start with "http" becomes a path on host; a
						// versionName of "3.1.2_x" is sent as ver=3.1.2, and a missing language
						// falls back to "en".
						String apiUrl = String.format(
								"%s%s?t=json&ver=%s&pkg=%s&m=%s"
								+ "&vc=%d&sdk=%s&l=%s&c=%s&km=%s&dv=%s",
								(url.startsWith("http") ? "" : String.format("http://%s/", host)),
								url, ver, packageName, URLEncoder.encode(Build.MODEL),
								versionCode, Build.VERSION.SDK_INT,
								(loc != null && loc.getLanguage() != null) ? loc.getLanguage() : "en",
								countryCode, marketName, prefs.getInt("yt_dec.s_ver", 0));
						
						HttpDownloader dd = HttpDownloader.createMobileClient();
						
						String s = dd.getText(apiUrl);
						JSONObject obj = new JSONObject(s);
						
						prefs.importJson(obj, null);
						prefs.putLong("l.cfx", System.currentTimeMillis() + 1800000).commit();
					}
					catch (Exception e) {
						Logger.logError(e);
					}
					
					applyRemoteConfig();
					callback.onComplete();
				}
			});
			t.start();
		}
		else {
			callback.onComplete();
		}
	}

	public static void setUiLocale(Context ctx, String lang) {
		locale = DeviceUtils.parseLocale(lang, initialLocale);
	}

	/**
	 * Each receiver field is nulled after removal, so a second call does nothing.
	 */
	public static void unregisterReceivers(Context ctx) {
		if (wakeReceiver != null) {
			ctx.unregisterReceiver(wakeReceiver);
			wakeReceiver = null;
		}
		
		if (localeReceiver != null) {
			ctx.unregisterReceiver(localeReceiver);
			localeReceiver = null;
		}
	}
	
	/**
	 * Enabling registers wakeReceiver for time ticks on the application context and starts
	 * ClipboardService. Disabling removes the receiver, and it stops the service only when
	 * clipboardService is non-null.
	 */
	public static void setClipboardEnabled(Context ctx, boolean v) {
		clipboardEnabled = v;
		if (v) {
			if (wakeReceiver == null) {
				wakeReceiver = new WakeReceiver();
			}
			ctx.getApplicationContext().registerReceiver(wakeReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
			ctx.getApplicationContext().startService(new Intent(ctx, ClipboardService.class));
		}
		else {
			if (wakeReceiver != null) {
				ctx.getApplicationContext().unregisterReceiver(wakeReceiver);
				wakeReceiver = null;
			}
			if (clipboardService != null) {
				ctx.getApplicationContext().stopService(new Intent(ctx, ClipboardService.class));
			}
		}
	}
	
	/**
	 * Completion signal from checkRemoteConfig and fetchConfig; it may arrive on a worker thread
	 * or in the completion listener of the fetch task.
	 */
	public interface DoneCallback {
		public void onComplete();
	}
}
