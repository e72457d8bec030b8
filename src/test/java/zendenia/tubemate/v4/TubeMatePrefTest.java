/*
 * Opens TubeMatePref, which places SettingsFragment in android.R.id.content. It changes prefs
 * through the shared PrefsHelper and checks what each key drives: AppConfig values, summaries, the
 * saved settings file, the HTTP proxy and a language restart. The chooser tests open
 * DirectoryChooserFragment through a folder preference's click listener and drive its buttons and
 * dialogs, idling the main looper between steps. Each test starts and ends with the prefs
 * singleton reset. The proxy is cleared afterwards, so later tests connect directly.
 */
package zendenia.tubemate.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valrolin.download.HttpDownloader;
import com.valrolin.util.JsonFile;
import com.valrolin.util.PrefsHelper;
import com.valrolin.util.directorychooser.DirectoryChooserFragment;
import com.valrolin.util.directorychooser.ResourceIds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import zendenia.tubemate.AppConfig;
import zendenia.tubemate.v2.fragment.SettingsFragment;
import zendenia.tubemate.v2.fragment.HistoryFragmentTest;

/** The settings screen and its folder chooser, as TubeMatePref hosts them. */
@RunWith(RobolectricTestRunner.class)
public class TubeMatePrefTest {
	private PrefsHelper prefs;

	@Before public void setUp() throws Exception {
		HistoryFragmentTest.reset(PrefsHelper.class);
		Application app = RuntimeEnvironment.getApplication();
		AppConfig.initialize(app);
		prefs = PrefsHelper.currentInstance();
	}

	@After public void tearDown() throws Exception {
		HistoryFragmentTest.reset(PrefsHelper.class);
		HttpDownloader.setProxy(null);
	}

	/**
	 * The settings live in the framework fragment manager, while the folder chooser is found in
	 * the support one.
	 */
	private static SettingsFragment settings(TubeMatePref a) {
		return (SettingsFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test public void settingsDriveWhatTheirKeysName() throws Exception {
		final String[] seen = new String[1];
		// Port 0 takes any free port. A request sent through a proxy carries the whole URL, so the
		// handler records an absolute URI.
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", ex -> {
			seen[0] = ex.getRequestURI().toString();
			byte[] b = "proxied".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		proxy.start();
		try {
			TubeMatePref a = Robolectric.buildActivity(TubeMatePref.class).setup().get();
			SettingsFragment s = settings(a);

			// The commit runs the change handling, so AppConfig and the summary are checked
			// straight after it.
			prefs.putString("pref_max_down", "4").commit();
			assertEquals(4, AppConfig.maxDownloads);
			assertTrue(s.findPreference("pref_max_down").getSummary().toString().startsWith("4 ("));
			// a changed setting is saved to the settings file that a reinstall loads again
			assertEquals("4", JsonFile.readJson(AppConfig.getPrefFilePath()).getString("pref_max_down"));
			// a caption language written with '_' is shown as the app's language
			prefs.putString("pref_down_cap_l", "pt_BR").commit();
			assertEquals(AppConfig.locale.getDisplayName(), s.findPreference("pref_down_cap_l").getSummary());

			prefs.putString("pref_conn_proxy", "127.0.0.1:" + proxy.getAddress().getPort()).commit();
			// A .invalid host never resolves, so a "proxied" answer can only come through the
			// local server.
			assertEquals("proxied", HttpDownloader.createMobileClient().getText("http://config.invalid/p").trim());
			assertEquals("http://config.invalid/p", seen[0]);

			// a new language rebuilds the screen in it
			prefs.putString("pref_ui_lang", "ko").commit();
			assertEquals("ko", AppConfig.locale.getLanguage());
			// The language change finishes this screen and starts a new TubeMatePref, which is
			// built to show that its resources are in Korean.
			assertTrue(a.isFinishing());
			Intent next = shadowOf(a).getNextStartedActivity();
			assertEquals(TubeMatePref.class.getName(), next.getComponent().getClassName());
			TubeMatePref b = Robolectric.buildActivity(TubeMatePref.class, next).setup().get();
			assertEquals("ko", b.getResources().getConfiguration().getLocales().get(0).getLanguage());
		} finally {
			proxy.stop(0);
		}
	}

	/**
	 * Depth-first search that returns the first EditText in child order, or null if there is none.
	 */
	private static EditText findEditText(View v) {
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = findEditText(((ViewGroup) v).getChildAt(i));
				if (e != null) return e;
			}
		}
		return null;
	}

	@Test public void chooserMakesAFolderAndSetsIt() throws Exception {
		// The chooser's private static storage root is read by reflection, so the test folders sit
		// where the chooser looks.
		Field rootField = DirectoryChooserFragment.class.getDeclaredField("externalStoragePath");
		rootField.setAccessible(true);
		File base = new File((String) rootField.get(null), "Video");
		assertTrue(base.isDirectory() || base.mkdirs());
		prefs.putString("pref_folder", base.getAbsolutePath()).commit();

		TubeMatePref a = Robolectric.buildActivity(TubeMatePref.class).setup().get();
		SettingsFragment s = settings(a);
		// The click listener is called directly instead of clicking the preference row.
		s.findPreference("pref_folder").getOnPreferenceClickListener().onPreferenceClick(s.findPreference("pref_folder"));
		shadowOf(Looper.getMainLooper()).idle();
		DirectoryChooserFragment chooser = (DirectoryChooserFragment) a.getSupportFragmentManager().findFragmentByTag("DirectoryChooserFragment");
		View v = chooser.getView();
		TextView current = (TextView) v.findViewById(ResourceIds.ViewIds.folderchooser_current_folder);
		assertEquals(base.getAbsolutePath(), current.getText().toString());

		v.findViewById(ResourceIds.ViewIds.folderchooser_fab).performClick();
		// The new-folder dialog is only shown after a delay, hence the 300 ms idle before it is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		findEditText(ask.getWindow().getDecorView()).setText("Clips");
		// Confirming "Clips" creates base/Clips and moves the chooser into it.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		File made = new File(base, "Clips");
		assertTrue(made.isDirectory());
		assertEquals(made.getAbsolutePath(), current.getText().toString());

		v.findViewById(ResourceIds.ViewIds.folderchooser_submit).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// Submitting saves the folder and starts an activity with action "tm.C", EXTRA_UID 10 and
		// a "msg" ending in the path.
		assertEquals(made.getAbsolutePath(), prefs.getString("pref_folder", null));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals("tm.C", next.getAction());
		assertEquals(10, next.getIntExtra(Intent.EXTRA_UID, 0));
		assertTrue(next.getStringExtra("msg").endsWith(made.getAbsolutePath()));
	}

	@Test public void chooserKeepsAFileWhereTheStorageFolderWouldGo() throws Exception {
		Field rootField = DirectoryChooserFragment.class.getDeclaredField("externalStoragePath");
		rootField.setAccessible(true);
		// A plain file named "mp3" is put at the storage root.
		File root = new File((String) rootField.get(null)), file = new File(root, "mp3");
		assertTrue(root.isDirectory() || root.mkdirs());
		Files.write(file.toPath(), "tune".getBytes(StandardCharsets.UTF_8));
		prefs.putString("pref_folder_audio", root.getAbsolutePath()).commit();

		TubeMatePref a = Robolectric.buildActivity(TubeMatePref.class).setup().get();
		SettingsFragment s = settings(a);
		s.findPreference("pref_folder_audio").getOnPreferenceClickListener().onPreferenceClick(s.findPreference("pref_folder_audio"));
		shadowOf(Looper.getMainLooper()).idle();
		View v = a.getSupportFragmentManager().findFragmentByTag("DirectoryChooserFragment").getView();
		v.findViewById(ResourceIds.ViewIds.directorychooser_storage).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// Picks the first entry of the storage dialog. Afterwards the file must still be a file,
		// and the chooser must stay at the root.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(file.isFile());
		assertEquals(root.getAbsolutePath(), ((TextView) v.findViewById(ResourceIds.ViewIds.folderchooser_current_folder)).getText().toString());
	}

	/** The https option switched off can be switched on again the next time the settings open. */
	@Test public void httpsOptionSwitchedOffStaysSwitchable() {
		// Saved as off before the screen opens.
		prefs.putBoolean("pref_https", false).commit();
		TubeMatePref a = Robolectric.buildActivity(TubeMatePref.class).setup().get();
		assertTrue(settings(a).findPreference("pref_https").isEnabled());
	}
}
