/*
 * Settings screen built from an XML preference resource. onCreateView reads current values through
 * PrefsHelper and sets summaries, titles, enabled states, click listeners and fixed intents.
 * Clicks on folder entries open a directory chooser whose FolderPickListener reads this fragment's
 * prefs and activity fields and saves the pick. Other clicks open system app settings, a mail
 * draft, TubeMate, or a WebView dialog. Between onResume and onPause, each preference change
 * rewrites the settings file, except for "l." keys. It then updates summaries, AppConfig globals
 * and downloader limits, or restarts an activity.
 */
package zendenia.tubemate.v2.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valrolin.download.HttpDownloader;
import com.valrolin.util.DeviceUtils;
import com.valrolin.util.Logger;
import com.valrolin.util.PrefsHelper;
import com.valrolin.util.directorychooser.DirectoryChooserFragment;
import zendenia.tubemate.AppConfig;
import zendenia.tubemate.model.Sites;
import zendenia.tubemate.helpers.PermissionManager;
import zendenia.tubemate.v2.download.MediaLibrary;
import zendenia.tubemate.v4.DialogActivity;
import zendenia.tubemate.v4.R;
import zendenia.tubemate.v4.TubeMate;
import zendenia.tubemate.v4.TubeMatePref;

import java.net.URLEncoder;
import java.util.Locale;

public class SettingsFragment extends PreferenceFragment implements OnSharedPreferenceChangeListener, OnPreferenceClickListener {
	/**
	 * activity and prefs are assigned in onCreateView and read by the click and change callbacks
	 * and by FolderPickListener, so they are null before the view is created.
	 */
	AppCompatActivity activity;
	public String folder = "", audioFolder = "";
	/**
	 * Last proxy value applied; a change is only acted on when the new stored value differs from
	 * it.
	 */
	private String proxy;
	PrefsHelper prefs;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		try {
			addPreferencesFromResource(R.xml.pref);
		} catch (Exception e) {
			// Stored values that break inflation are dropped before retrying
			getPreferenceManager().getSharedPreferences().edit()
					.remove("pref_ui_lang")
					.remove("pref_down_cap_l")
					.remove("pref_conn_proxy")
					.commit();
			// If inflation fails again after the keys are removed, the exception is not caught and
			// leaves onCreate.
			addPreferencesFromResource(R.xml.pref);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (AppCompatActivity) getActivity();
		prefs = PrefsHelper.currentInstance();
		try {
			// Connection-count entries are enabled only while fast download is on, and caption
			// entries only while captions are on; both default to on. Exceptions here are
			// swallowed so the rest of setup still runs.
			findPreference("pref_down_conn_wifi").setEnabled(prefs.getBoolean("pref_down_fast", true));
			findPreference("pref_down_conn_mobile").setEnabled(prefs.getBoolean("pref_down_fast", true));
			findPreference("pref_down_cap_l").setEnabled(prefs.getBoolean("pref_down_cap", true));
			findPreference("pref_down_cap_asr").setEnabled(prefs.getBoolean("pref_down_cap", true));
		} catch (Exception e) {
		}
		// These three entries start TubeMate through their own intents and are not routed through
		// onPreferenceClick; cache and temp use the tm.C action with EXTRA_UID codes 4 and 2.
		findPreference("pref_ui_youtube").setIntent(new Intent(activity, TubeMate.class).setAction("tm.S"));
		findPreference("pref_fix_cache").setIntent(new Intent(activity, TubeMate.class).setAction("tm.C").putExtra(Intent.EXTRA_UID, 4));
		findPreference("pref_fix_temp").setIntent(new Intent(activity, TubeMate.class).setAction("tm.C").putExtra(Intent.EXTRA_UID, 2));

		// Folder defaults sit under AppConfig.storageRoot, which is the same rule chooseFolder
		// uses for the chooser's start folder.
		folder = prefs.getString("pref_folder", AppConfig.storageRoot + "/Video");
		audioFolder = prefs.getString("pref_folder_audio", AppConfig.storageRoot + "/mp3");
		proxy = prefs.getString("pref_conn_proxy", "none");

		findPreference("pref_conn_proxy").setSummary(String.format("%s\n%s", getString(R.string.proxy_example_string), proxy));
		findPreference("pref_folder").setSummary(folder);
		findPreference("pref_folder_audio").setSummary(audioFolder);
		findPreference("pref_down_conn_wifi").setSummary(prefs.getString("pref_down_conn_wifi", "4"));
		findPreference("pref_down_conn_mobile").setSummary(prefs.getString("pref_down_conn_mobile", "2"));
		findPreference("pref_down_conn_mobile").setSummary(prefs.getString("pref_down_conn_mobile", "2"));
		findPreference("pref_max_down").setSummary(String.format("%s (%s)", prefs.getString("pref_max_down", "2"), getString(R.string.high_value_can_slow)));
		String s = prefs.getString("pref_speed_limit", "20");
		// A stored "0" is shown as "> 50"; for example, "20" gives "… : 20 Mbps" and "0" gives "…
		// : > 50 Mbps".
		findPreference("pref_speed_limit").setTitle(String.format("%s : %s Mbps", getString(R.string.speed_limit), s.equals("0") ? "> 50" : s));

		Locale l = getResources().getConfiguration().locale;
		// When no caption language is stored, it falls back to the device locale's language, or
		// "en" if there is none. The code is parsed with AppConfig.locale as the second argument
		// and shown by display name.
		String plang = prefs.getString("pref_down_cap_l", l != null && l.getLanguage() != null ? l.getLanguage() : "en");
		String lang = DeviceUtils.parseLocale(plang, AppConfig.locale).getDisplayName();
		findPreference("pref_down_cap_l").setSummary(lang);
		findPreference("pref_ui_lang").setSummary(AppConfig.locale.getDisplayName());

		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			// Summary is versionName and versionCode joined by a dot; for example, "3.1" and 1200
			// give "3.1.1200". If the lookup fails, the summary stays as it is.
			findPreference("pref_info_update").setSummary(String.format("%s.%d", info.versionName, info.versionCode));
		} catch (NameNotFoundException e) {
		}

		// Only these seven keys reach onPreferenceClick.
		findPreference("pref_folder").setOnPreferenceClickListener(this);
		findPreference("pref_folder_audio").setOnPreferenceClickListener(this);
		findPreference("pref_fix_default").setOnPreferenceClickListener(this);
		findPreference("pref_info_t3").setOnPreferenceClickListener(this);
		findPreference("pref_info_contact").setOnPreferenceClickListener(this);
		findPreference("pref_info_update").setOnPreferenceClickListener(this);
		findPreference("pref_info_release").setOnPreferenceClickListener(this);

		try {
			findPreference("pref_excv2").setEnabled(AppConfig.ytFeatureEnabled);
			// The mp3 encoder entry needs the feature flag, the converter and mcIndex 1. The
			// legacy entry needs API 16 or higher, the feature flag and the converter.
			findPreference("pref_mc_mp3_shine").setEnabled(AppConfig.ytFeatureEnabled && AppConfig.useConverter && AppConfig.mcIndex == 1);
			findPreference("pref_mc_legacy").setEnabled(Build.VERSION.SDK_INT >= 16 && AppConfig.ytFeatureEnabled && AppConfig.useConverter);
		} catch (Exception e) {
		}
		// The doze entry is disabled below API 23.
		if (Build.VERSION.SDK_INT < 23) {
			findPreference("pref_fix_ignore_doze").setEnabled(false);
		}
		// All preferences are configured before the superclass builds the list view.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (key.equals("pref_folder") || key.equals("pref_folder_audio")) {
			chooseFolder(key);
		} else if (key.equals("pref_fix_default")) {
			try {
				// API 9 and up use the app-details settings action with a package: URI; older
				// versions target the settings app's details class and pass the package under both
				// extra names.
				if (Build.VERSION.SDK_INT >= 9) {
					Uri packageURI = Uri.parse("package:" + AppConfig.packageName);
					startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", packageURI));
				} else {
					final String appPkgName = "com.android.settings";
					final String appDetailsClass = "com.android.settings.InstalledAppDetails";

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClassName(appPkgName, appDetailsClass);
					intent.putExtra("com.android.settings.ApplicationPkgName", AppConfig.packageName);
					intent.putExtra("pkg", AppConfig.packageName);
					startActivity(intent);
				}
			} catch (Exception e) {
				Logger.logError(e);
			}
		} else if (key.equals("pref_info_t3")) {
			// The URL comes from the stored "tm2.ttp" value or the default, with the UI language
			// appended; for example, "de" gives "…/t3/?l=de".
			showAdDialog(String.format("%s?l=%s", prefs.getString("tm2.ttp", "http://m.vendor.example/t3/"), AppConfig.locale.getLanguage()));
		} else if (key.equals("pref_info_contact")) {
			try {
				PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
				// The mail subject packs version name, version code, the URL-encoded device model,
				// Android release, locale language and country code, giving a subject like
				// "[3.1/1200/Pixel+5/a13/en_US]".
				String uri = String.format("mailto:%s?subject=[%s/%d/%s/a%s/%s_%s]", getString(R.string.email), pi.versionName, pi.versionCode,
						URLEncoder.encode(Build.MODEL), Build.VERSION.RELEASE, getResources().getConfiguration().locale.getLanguage(),
						AppConfig.getCountryCode(activity));
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
			} catch (Exception e) {
				Logger.logError(e);
			}
		} else if (key.equals("pref_info_update")) {
			try {
				// setClass sends the VIEW intent to TubeMate itself with the URL as data, and this
				// screen then finishes.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example"));
				intent.setClass(activity, TubeMate.class);
				startActivity(intent);
				activity.finish();
			} catch (Exception e) {
				Logger.logError(e);
			}
		} else if (key.equals("pref_info_release")) {
			showAdDialog(String.format("http://m.vendor.example/rel_note.jsp?lang=%s&to=%s", AppConfig.locale.getLanguage(), AppConfig.versionCode));
		}
		return false;
	}

	/**
	 * Rescans storage dirs, then opens a chooser based at the stored folder, or at the
	 * storage-root default. The listener gets the key and the old folder so an unchanged pick is
	 * ignored and the saved message can show old and new paths.
	 */
	private void chooseFolder(String key) {
		AppConfig.scanStorageDirs(activity);
		String title, defFolder, oldFolder;
		if (key.equals("pref_folder")) {
			title = findPreference("pref_folder").getTitle().toString();
			defFolder = "/Video";
			oldFolder = prefs.getString("pref_folder", AppConfig.storageRoot + defFolder);
		} else {
			title = findPreference("pref_folder_audio").getTitle().toString();
			defFolder = "/mp3";
			oldFolder = prefs.getString("pref_folder_audio", AppConfig.storageRoot + defFolder);
		}
		DirectoryChooserFragment.Builder builder = new DirectoryChooserFragment.Builder(1).setBaseDir(oldFolder)
				.setTitle(title).setDefaultFolder(defFolder);
		builder.setWritable(Build.VERSION.SDK_INT >= 19);
		builder.setListener(new FolderPickListener(this, key, oldFolder));
		DirectoryChooserFragment dlg = builder.build();
		dlg.showDialog(activity);
	}

	/**
	 * Shows the page in a full-screen, dimmed, title-less dialog; adWebView refers to its WebView
	 * until dismissal so the Back key can walk the page history.
	 */
	private void showAdDialog(String url) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().getAttributes().width = LayoutParams.MATCH_PARENT;
		dialog.getWindow().getAttributes().height = LayoutParams.MATCH_PARENT;
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.dlg_ad);
		// The "don't show again" checkbox of the shared layout is hidden here.
		dialog.findViewById(R.id.cb_no_again).setVisibility(View.GONE);
		dialog.findViewById(R.id.dlg_ad_imgbtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				adWebView = null;
			}
		});
		dialog.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Back steps to the previous page while there is one; otherwise false lets the
				// cancelable dialog close.
				if (keyCode == KeyEvent.KEYCODE_BACK && adWebView != null && adWebView.canGoBack()) {
					adWebView.goBack();
					handled = true;
				}
				return handled;
			}
		});
		adWebView = (WebView) dialog.findViewById(R.id.dlg_ad_webview);
		adWebView.getSettings().setJavaScriptEnabled(true);
		adWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links starting with "http" load in the same WebView and mailto links go to
				// another app; all other links are dropped. Returning true in every case keeps the
				// WebView from handling the link itself.
				if (url.startsWith("http")) {
					view.loadUrl(url);
				} else if (url.startsWith("mailto:")) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} catch (Exception e) {
					}
				}
				return true;
			}
		});
		adWebView.loadUrl(url);
		dialog.show();
	}

	private WebView adWebView;

	@Override
	public void onResume() {
		super.onResume();
		// Changes are observed only while resumed; values changed while paused get none of the
		// handling below.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@SuppressLint("NewApi")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys starting with "l." are not written to the settings file. All others are saved to it
		// before the per-key handling below.
		if (!key.startsWith("l.")) {
			AppConfig.savePrefFile();
		}
		if (key.equals("pref_down_cap")) {
			// Caption sub-options follow the master caption switch, with the same default as in
			// onCreateView.
			boolean enabled = sharedPreferences.getBoolean(key, true);
			findPreference("pref_down_cap_l").setEnabled(enabled);
			findPreference("pref_down_cap_asr").setEnabled(enabled);
		} else if (key.equals("pref_down_cap_l")) {
			Locale l = getResources().getConfiguration().locale;
			String plang = prefs.getString("pref_down_cap_l", l != null && l.getLanguage() != null ? l.getLanguage() : "en");
			String lang = DeviceUtils.parseLocale(plang, AppConfig.locale).getDisplayName();
			findPreference("pref_down_cap_l").setSummary(lang);
		} else if (key.equals("pref_down_fast")) {
			findPreference("pref_down_conn_wifi").setEnabled(prefs.getBoolean("pref_down_fast", true));
			findPreference("pref_down_conn_mobile").setEnabled(prefs.getBoolean("pref_down_fast", true));
		} else if (key.equals("pref_down_conn_wifi")) {
			findPreference(key).setSummary(prefs.getString(key, "4"));
		} else if (key.equals("pref_down_conn_mobile")) {
			findPreference(key).setSummary(prefs.getString(key, "2"));
		} else if (key.equals("pref_conn_proxy")) {
			String newProxy = prefs.getString("pref_conn_proxy", "none");
			// An unchanged value does nothing. If applyProxy throws, the stored proxy is removed,
			// while proxy keeps the new value.
			if (!newProxy.equals(proxy)) {
				findPreference("pref_conn_proxy").setSummary(String.format("%s\n%s", getString(R.string.proxy_example_string), newProxy));
				proxy = newProxy;
				try {
					AppConfig.applyProxy(this.activity, prefs.getString("pref_conn_proxy", null));
				} catch (Exception e) {
					prefs.getEditor().remove("pref_conn_proxy").commit();
				}
			}
		} else if (key.equals("pref_max_down")) {
			findPreference(key).setSummary(String.format("%s (%s)", prefs.getString(key, "2"), getString(R.string.high_value_can_slow)));
			// Summary and AppConfig.maxDownloads come from the same string; for example, "3" gives
			// "3 (…)" and a limit of 3. parseInt throws on a non-numeric value after the summary
			// is already set.
			AppConfig.maxDownloads = Integer.parseInt(prefs.getString(key, "2"));
		} else if (key.equals("pref_speed_limit")) {
			String s = prefs.getString("pref_speed_limit", "20");
			findPreference(key).setTitle(String.format("%s : %s Mbps", getString(R.string.speed_limit), s.equals("0") ? "> 50" : s));
			// "0" is passed to the downloader unchanged, while the title shows it as "> 50".
			HttpDownloader.setSpeedLimit(Integer.parseInt(s));
		} else if (key.equals("pref_player_internal")) {
			// Toggling the internal player or play-on-page restarts through TubeMate with action
			// tm.C and EXTRA_UID 6 or 7, and closes this screen.
			startActivity(new Intent(this.activity, TubeMate.class).setAction("tm.C").putExtra(Intent.EXTRA_UID, 6));
			this.activity.finish();
		} else if (key.equals("pref_ui_lang")) {
			String newLang = prefs.getString("pref_ui_lang", null);
			// Language and theme changes both set localeChanged and restart the settings screen by
			// starting TubeMatePref and finishing the current activity.
			AppConfig.setUiLocale(this.activity, newLang);
			AppConfig.localeChanged = true;
			startActivity(new Intent(this.activity, TubeMatePref.class));
			activity.finish();
		} else if (key.equals("pref_excv2")) {
			boolean useConverter = prefs.getBoolean(key, true);
			AppConfig.useConverter = useConverter;
			findPreference("pref_mc_legacy").setEnabled(useConverter);
			findPreference("pref_mc_mp3_shine").setEnabled(AppConfig.mcIndex == 1 && AppConfig.useConverter);
		} else if (key.equals("pref_mc_legacy")) {
			boolean legacy = prefs.getBoolean(key, false);
			// Legacy on sets mcIndex 0 and off sets 1. "pref_mc_mp3_shine" is enabled only with
			// useConverter on and legacy off.
			AppConfig.mcIndex = legacy ? 0 : 1;
			findPreference("pref_mc_mp3_shine").setEnabled(!AppConfig.useConverter || legacy ? false : true);
		} else if (key.equals("pref_https")) {
			// Only the global flag is updated; no restart or summary change follows.
			Sites.httpsEnabled = prefs.getBoolean(key, false);
		} else if (key.equals("pref_play_on_page")) {
			AppConfig.playOnPage = prefs.getBoolean("pref_play_on_page", true);
			startActivity(new Intent(this.activity, TubeMate.class).setAction("tm.C").putExtra(Intent.EXTRA_UID, 7));
			this.activity.finish();
		} else if (key.equals("pref_include_dcim")) {
			// A failed reload is only logged; listeners are notified either way, so they see
			// whatever the library now holds.
			MediaLibrary library = MediaLibrary.getInstance(getActivity());
			try {
				library.loadVideos();

			} catch (Exception e) {
				Logger.logError(e);
			}
			library.notifyListeners(null);
		} else if (key.equals("pref_dark_theme")) {
			boolean darkTheme = sharedPreferences.getBoolean(key, false);
			if (darkTheme) {
				// The night mode is chosen from the switch, defaulting to off.
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
			} else {
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
			}
			AppConfig.localeChanged = true;
			startActivity(new Intent(this.activity, TubeMatePref.class));
			activity.finish();

		} else if (key.equals("l.clipboard")) {
			// This key starts with "l.", so it is not written to the settings file. When it is
			// enabled and overlays are not allowed, DialogActivity shows the clipboard-shortcut
			// message.
			boolean enabled = sharedPreferences.getBoolean("l.clipboard", true);
			AppConfig.setClipboardEnabled(activity, enabled);
			if (enabled) {
				if (!PermissionManager.canDrawOverlays(activity)) {
					startActivity(new Intent(activity, DialogActivity.class).putExtra("m", getString(R.string.for_clipboard_shortcut)));
				}
			}
		}
	}

}
