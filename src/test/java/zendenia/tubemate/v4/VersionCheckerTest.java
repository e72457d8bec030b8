/*
 * Robolectric tests of VersionChecker, built through setup() so its start-up work runs. The first
 * test seeds appDir files, installed packages and the "fakes" pref. It then checks the removal
 * list and the delete intents, and waits for the files to be moved. The second test seeds nothing
 * and expects the activity to close at once.
 */
package zendenia.tubemate.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.ListView;

import com.valrolin.util.PrefsHelper;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import zendenia.tubemate.AppConfig;
import zendenia.tubemate.v2.fragment.HistoryFragmentTest;

/** The old-version check: old .inf/.jpg files are moved, look-alike packages are offered for removal. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckerTest {
	private Application app;

	/**
	 * Resetting before AppConfig.initialize keeps prefs left by an earlier test out of this one.
	 */
	@Before public void setUp() throws Exception {
		HistoryFragmentTest.reset(PrefsHelper.class);
		app = RuntimeEnvironment.getApplication();
		AppConfig.initialize(app);
	}

	// the prefs singleton outlives the test: the next start binds its own
	@After public void dropPrefs() throws Exception {
		HistoryFragmentTest.reset(PrefsHelper.class);
	}

	/**
	 * Registers pkg with the shadow package manager; versionName 2.1 and versionCode 5 appear in
	 * the list as "(2.1.5)".
	 */
	private void install(String pkg) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionName = "2.1";
		pi.versionCode = 5;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		shadowOf(app.getPackageManager()).installPackage(pi);
	}

	@Test public void movesOldFilesAndOffersOldVersionsForRemoval() throws Exception {
		File dir = new File(AppConfig.appDir);
		assertTrue(dir.isDirectory() || dir.mkdirs());
		// Four lines; after the move only the first three remain, under a leading "1" line, and
		// the first line, "Title A", names the moved image.
		Files.write(new File(dir, "a.inf").toPath(), "Title A\nurl\n12\nmore\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "a.jpg").toPath(), new byte[] { 1 });
		// b.jpg has no matching .inf, so it keeps its own name when moved.
		Files.write(new File(dir, "b.jpg").toPath(), new byte[] { 2 });
		install("zendenia.tubemate.home");
		install("com.fake.tube");
		// Of the two names only com.fake.tube is installed, so com.absent.tube never reaches the
		// list.
		PrefsHelper.currentInstance().putString("fakes", "com.fake.tube com.absent.tube").commit();

		VersionChecker v = Robolectric.buildActivity(VersionChecker.class).setup().get();
		ListView list = (ListView) v.findViewById(R.id.setup_wizard_checkold_list);
		// Two rows, in this order: the installed zendenia.tubemate.home and the installed fake.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("zendenia.tubemate.home (2.1.5)", list.getAdapter().getItem(0));
		assertEquals("com.fake.tube (Fake!!)", list.getAdapter().getItem(1));
		// One ACTION_DELETE intent with a package: URI is started for each row.
		v.findViewById(R.id.checkold_uninstall_btn).performClick();
		// the latest start comes first
		Intent del = shadowOf(v).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, del.getAction());
		assertEquals(Uri.parse("package:com.fake.tube"), del.getData());
		assertEquals(Uri.parse("package:zendenia.tubemate.home"), shadowOf(v).getNextStartedActivity().getData());

		File inf = new File(dir, "inf/a.inf");
		File img = new File(AppConfig.imageDir);
		// Polls at most 50 times, 100 ms apart (about 5 s), until b.jpg has left appDir, which is
		// taken as the sign that the move has run.
		for (int i = 0; i < 50 && new File(dir, "b.jpg").exists(); i++) Thread.sleep(100);
		assertEquals("1\nTitle A\nurl\n12\n", new String(Files.readAllBytes(inf.toPath()), StandardCharsets.UTF_8));
		assertFalse(new File(dir, "a.inf").exists());
		assertTrue(new File(img, "Title A.jpg").exists());
		assertTrue(new File(img, "b.jpg").exists());
	}

	/**
	 * With no package installed and no fakes pref set, nothing is listed, so the activity is
	 * already finishing when setup() returns.
	 */
	@Test public void closesWhenNoOldVersionIsInstalled() {
		VersionChecker v = Robolectric.buildActivity(VersionChecker.class).setup().get();
		assertTrue(v.isFinishing());
	}
}
