/*
 * Runs DownloadService against a local RangeServer and a temporary folder. Each item is queued the
 * way the main activity queues it, then the tests poll until the worker reaches a state. They
 * check the item's rank, the bytes on disk, the stored row and any reported error. The item and
 * error callbacks fill two lists that await's conditions read. setUp turns three prefs off and
 * shortens HttpDownloader.pollInterval. Tests that expect traffic turn "l.bgf" on before queueing,
 * and the last test shows that without it no request reaches the server.
 */
package zendenia.tubemate.v4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.valrolin.download.RangeServer.DATA;

import android.app.Application;
import android.os.Looper;

import com.valrolin.download.HttpDownloader;
import com.valrolin.download.RangeServer;
import com.valrolin.util.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import zendenia.tubemate.AppConfig;
import zendenia.tubemate.model.AppDatabase;
import zendenia.tubemate.model.DownloadItem;
import zendenia.tubemate.model.VideoInfo;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	RangeServer server;
	Application app;
	PrefsHelper prefs;
	DownloadService service;
	/**
	 * Thread-safe lists, since await reads them while the service's callbacks add to them.
	 */
	final List<DownloadItem> changed = new CopyOnWriteArrayList<>();
	final List<String> errors = new CopyOnWriteArrayList<>();

	@Before public void setUp() throws IOException {
		server = new RangeServer();

		app = RuntimeEnvironment.getApplication();
		prefs = PrefsHelper.getInstance(app, null);
		// Committed before the service is created, so it starts with these values.
		prefs.putBoolean("pref_down_fast", false).putBoolean("pref_down_cap", false).putBoolean("l.bgf", false).commit();
		// Shortened here and set back to 1000 in tearDown.
		HttpDownloader.pollInterval = 50;
		AppConfig.locale = Locale.US;
		service = Robolectric.buildService(DownloadService.class).create().get();
		// as the main activity listens
		service.setItemListener(changed::add);
		service.addErrorCallback((code, message) -> errors.add(message));
	}

	@After public void tearDown() throws IOException {
		server.close();
		HttpDownloader.pollInterval = 1000;
	}

	/** Queues an item as the main activity does once the page has shown it. */
	DownloadItem queue(String path) throws IOException {
		VideoInfo info = new VideoInfo(2, "clip");
		info.channel = "Clip";
		info.addFormat(18, server.base + path, "mp4");
		DownloadItem item = service.createDownload(info, tmp.getRoot() + "/Clip.mp4", 18);
		item.setVisible(true);
		service.startDownload(info, item);
		return item;
	}

	/**
	 * Polls at most 1000 times with a 20 ms sleep, about 20 s, idling the main looper each round
	 * and once more at the end. It never fails by itself, so a timeout shows up in the caller's
	 * asserts.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test public void aQueuedItemIsPausedResumedAndStored() throws Exception {
		prefs.putBoolean("l.bgf", true).commit();
		// The slow server keeps the transfer running long enough for the pause to land midway,
		// once more than 50000 bytes are in.
		server.slow = true;
		DownloadItem item = queue("/file");
		await(() -> item.fileSize > 50000);
		service.pauseTask(item);
		// Waiting for the task to leave the service makes the rank and length checks see the
		// settled paused state.
		await(() -> service.getTask(item.id) == null);
		File file = new File(item.getFullPath());
		assertEquals(DownloadService.DownloadTask.TK_INIT, item.rank);
		assertTrue(file.length() < DATA.length);

		server.slow = false;
		// A fresh VideoInfo for the same URL starts the same item again. With the server fast, the
		// file ends byte-equal to DATA.
		service.startDownload(new VideoInfo(2, "clip") {{ channel = "Clip"; addFormat(18, server.base + "/file", "mp4"); }}, item);
		// the finished item is handed to the main activity's listener
		await(() -> changed.contains(item));
		assertEquals(DownloadService.DownloadTask.TK_FINISH, item.rank);
		assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));

		ArrayList<DownloadItem> stored = new ArrayList<>();
		// Reads the rows back from the database to show that the finished size and quality 18 were
		// stored.
		AppDatabase.getInstance(app).loadItems(stored, null);
		DownloadItem row = stored.get(stored.indexOf(item));
		assertEquals(DATA.length, row.size);
		assertEquals(18, row.quality);
	}

	@Test public void aMissingFileIsReportedAndLeftToResume() throws Exception {
		prefs.putBoolean("l.bgf", true).commit();
		// The server has no "/gone", so the reported text must contain the file-not-found string,
		// and the item stays at TK_INIT.
		DownloadItem item = queue("/gone");
		await(() -> !errors.isEmpty());
		assertTrue(errors.get(0), errors.get(0).contains(app.getString(R.string.file_not_found)));
		assertEquals(DownloadService.DownloadTask.TK_INIT, item.rank);
	}

	@Test public void anItemOfUnknownSizeStaysListedAndTheNextIsStillChecked() throws Exception {
		// Both files hold 100 bytes, but only next is given a size to compare with; unknown has
		// none set.
		File part = tmp.newFile("Part.mp4"), whole = tmp.newFile("Whole.mp4");
		Files.write(part.toPath(), new byte[100]);
		Files.write(whole.toPath(), new byte[100]);
		DownloadItem next = new DownloadItem(whole.getPath());
		next.size = 100;
		service.addOrUpdateDownload(next, false);
		DownloadItem unknown = new DownloadItem(part.getPath());
		service.addOrUpdateDownload(unknown, false);

		service.verifyDownloads();
		assertTrue(service.getDownloads().contains(unknown));
		assertEquals(DownloadService.DownloadTask.TK_INIT, unknown.rank);
		assertEquals(DownloadService.DownloadTask.TK_FINISH, next.rank);
	}

	@Test public void nothingIsFetchedWhileTheDownloadGateIsClosed() throws Exception {
		DownloadItem item = queue("/file");
		// Leaves 1.5 s for a fetch that must not come. An await whose condition is already true
		// only idles the main looper once.
		Thread.sleep(1500);
		await(() -> true);
		assertEquals(0, server.requests.get());
		// File.length is 0 both for an empty file and for one never made.
		assertEquals(0, new File(item.getFullPath()).length());
	}
}
