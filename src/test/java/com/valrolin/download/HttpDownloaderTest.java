/*
 * Robolectric tests of HttpDownloader against a local RangeServer. They check that a cut single
 * connection resumes and that repeated cuts end in a Data Error. They also check that a body
 * without length ends with the stream, that a segmented download pauses, resumes from the main
 * file's length and merges, and that HTTP errors surface as HttpStatusException. Each test gets a
 * new server. The static poll interval is lowered to 20 ms for each test and set back to 1000
 * afterwards, because static fields outlive a test.
 */
package com.valrolin.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.valrolin.download.RangeServer.DATA;

import android.os.Bundle;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpDownloaderTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	RangeServer server;

	@Before public void startServer() throws IOException {
		HttpDownloader.pollInterval = 20;
		server = new RangeServer();
	}

	@After public void stopServer() throws IOException {
		server.close();
		HttpDownloader.pollInterval = 1000;
	}

	static class Listener implements DownloadCallbacks {
		/**
		 * stopAfter starts at Long.MAX_VALUE, so the download never stops by default. Once
		 * progress reaches it, stopAfter becomes -1 and isActive turns false, which is how a test
		 * pauses a download part way.
		 */
		volatile long total = -1, stopAfter = Long.MAX_VALUE;
		volatile boolean completed;
		public void onTotalLength(long totalLength) { total = totalLength; }
		/**
		 * Only status 4 sets completed; the extras are ignored.
		 */
		public void onStatus(int status, Bundle extras) { if (status == 4) completed = true; }
		public void onProgress(long downloaded, long[][] ranges) { if (downloaded >= stopAfter) stopAfter = -1; }
		public boolean isActive() { return stopAfter != -1; }
		public int getStopCode() { return 0; }
	}

	/** The part threads of a paused download end on their next read; a resume waits for them. */
	static void awaitPartsStopped() throws InterruptedException {
		// Polls up to 500 times with 20 ms between tries, about ten seconds, for any thread with a
		// HttpDownloader$DownloadThread frame on its stack; after the limit it returns without
		// failing.
		for (int i = 0; i < 500; i++) {
			boolean running = false;
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
				for (StackTraceElement frame : stack)
					running |= frame.getClassName().endsWith("HttpDownloader$DownloadThread");
			if (!running) return;
			Thread.sleep(20);
		}
	}

	@Test public void resumesOneConnectionAfterACut() throws Exception {
		server.cutFirst = true;
		File out = tmp.newFile("a.mp4");
		HttpDownloader d = HttpDownloader.createMobileClient();
		Listener l = new Listener();
		d.setListener(l);
		d.downloadResumable(server.base + "/file", out);
		// Two requests: the first answer stops at a quarter of the data, and the resumed request
		// supplies the rest, leaving the file equal to DATA byte for byte.
		assertEquals(2, server.requests.get());
		assertTrue(l.completed);
		assertEquals(DATA.length, l.total);
		assertArrayEquals(DATA, Files.readAllBytes(out.toPath()));
	}

	@Test public void aCutOnEveryTryIsADataErrorWithOrWithoutAListener() throws Exception {
		// retryCount is static, so it is lowered only inside this try and set back to 10 in the
		// finally block whatever the loop does.
		HttpDownloader.retryCount = 1;
		try {
			for (boolean withListener : new boolean[] {true, false}) {
				// Each pass gets a new server, so its request counter restarts and cutFirst again
				// applies to that pass's first request.
				server.close();
				server = new RangeServer();
				server.cutFirst = true;
				HttpDownloader d = HttpDownloader.createMobileClient();
				Listener l = new Listener();
				if (withListener) d.setListener(l);
				try {
					d.downloadResumable(server.base + "/file", tmp.newFile());
					fail();
				} catch (Exception e) {
					assertTrue(String.valueOf(e), String.valueOf(e.getMessage()).startsWith("Data Error"));
				}
				assertFalse(l.completed);
			}
		} finally {
			HttpDownloader.retryCount = 10;
		}
	}

	@Test public void aBodyWithoutLengthEndsWithTheStream() throws Exception {
		server.noLength = true;
		File out = tmp.newFile("g.mp4");
		HttpDownloader d = HttpDownloader.createMobileClient();
		Listener l = new Listener();
		d.setListener(l);
		d.downloadResumable(server.base + "/file", out);
		// One request is enough: without Content-Length the body is read until the server closes
		// the connection, and the total reported still equals DATA.length.
		assertEquals(1, server.requests.get());
		assertTrue(l.completed);
		assertEquals(DATA.length, l.total);
		assertArrayEquals(DATA, Files.readAllBytes(out.toPath()));
	}

	@Test public void segmentedPartsPausedResumedAndMerged() throws Exception {
		File dir = tmp.newFolder("v");
		// Registers 100000 total, free and available blocks for the folder, so Robolectric reports
		// that much space for it.
		ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
		File out = new File(dir, "b.mp4");
		out.createNewFile();
		// Slow serving, 20 ms per 4 KB, keeps the parts running long enough for the stop at a
		// third of DATA to land in the middle of the download.
		server.slow = true;

		// paused part way: no merge, the parts stay
		HttpDownloader d = HttpDownloader.createMobileClient();
		Listener paused = new Listener();
		paused.stopAfter = DATA.length / 3;
		d.setListener(paused);
		d.downloadSegmented(server.base + "/file", out, 3);
		awaitPartsStopped();
		assertFalse(paused.completed);
		// Parts sit in a .temp folder beside the output as <name>_<index>.tmp; the second part
		// still being there shows no merge took place.
		assertTrue(new File(dir, ".temp/b.mp4_2.tmp").exists());
		assertTrue(out.length() < DATA.length);

		// resumed as the service does it, from the main file's length
		d = HttpDownloader.createMobileClient();
		Listener l = new Listener();
		d.setListener(l);
		// The offset is the main file's current length, as the service passes it; after the merge
		// the part files are gone.
		d.setResumeOffset(out.length());
		d.downloadSegmented(server.base + "/file", out, 3);
		assertTrue(l.completed);
		assertArrayEquals(DATA, Files.readAllBytes(out.toPath()));
		assertFalse(new File(dir, ".temp/b.mp4_1.tmp").exists());
	}

	@Test public void httpErrorsEndTheDownloadWithTheirStatus() throws Exception {
		HttpDownloader d = HttpDownloader.createMobileClient();
		d.setListener(new Listener());
		try {
			d.downloadResumable(server.base + "/missing", tmp.newFile("c.mp4"));
			fail();
		} catch (HttpStatusException e) {
			assertEquals(404, e.statusCode);
			// A plain download reports its status with fromSegment false; the segmented download
			// below reports true.
			assertFalse(e.fromSegment);
		}
		assertEquals(1, server.requests.get());

		// a part that fails stops the others and is reported as a segment's error
		server.segmentsFail = true;
		File dir = tmp.newFolder("s");
		d = HttpDownloader.createMobileClient();
		d.setListener(new Listener());
		try {
			d.downloadSegmented(server.base + "/file", new File(dir, "d.mp4"), 2);
			fail();
		} catch (HttpStatusException e) {
			assertEquals(404, e.statusCode);
			assertTrue(e.fromSegment);
		}
	}

	@Test public void aFailedPartStopsAPartWaitingToRetry() throws Exception {
		// the first part rides the first answer, cut short, and waits to retry; the second part's request fails
		server.cutFirst = true;
		server.segmentsFail = true;
		HttpDownloader d = HttpDownloader.createMobileClient();
		d.setListener(new Listener());
		try {
			d.downloadSegmented(server.base + "/file", new File(tmp.newFolder("r"), "h.mp4"), 2);
			fail();
		} catch (HttpStatusException e) {
			assertTrue(e.fromSegment);
		}
		awaitPartsStopped();
		// Exactly two requests after all part threads have ended shows that the part waiting to
		// retry gave up instead of sending another request.
		assertEquals(2, server.requests.get());
	}
}
