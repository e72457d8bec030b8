package com.valrolin.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpDownloaderTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	static final byte[] DATA = new byte[150000];
	static { new Random(7).nextBytes(DATA); }

	ServerSocket server;
	String base;
	final AtomicInteger requests = new AtomicInteger();
	volatile boolean cutFirst, slow, segmentsFail;

	/** Serves DATA at /file, whole or by Range (206); /missing answers 404. One request a connection. */
	@Before public void startServer() throws IOException {
		HttpDownloader.pollInterval = 20;
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		base = "http://127.0.0.1:" + server.getLocalPort();
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					new Thread(() -> serve(s)).start();
				}
			} catch (IOException closed) { }
		});
		accept.setDaemon(true);
		accept.start();
	}

	@After public void stopServer() throws IOException {
		server.close();
		HttpDownloader.pollInterval = 1000;
	}

	void serve(Socket s) {
		try (Socket socket = s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			String path = in.readLine().split(" ")[1], range = null, line;
			while ((line = in.readLine()) != null && !line.isEmpty())
				if (line.toLowerCase().startsWith("range:")) range = line.substring(6).trim();
			int n = requests.incrementAndGet();
			OutputStream out = socket.getOutputStream();
			if (path.equals("/missing") || (segmentsFail && range != null)) {
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
				return;
			}
			int from = 0, to = DATA.length - 1;
			if (range != null) {
				String[] r = range.substring("bytes=".length()).split("-");
				from = Integer.parseInt(r[0]);
				if (r.length > 1) to = Integer.parseInt(r[1]);
			}
			int len = to - from + 1;
			out.write(((range != null ? "HTTP/1.1 206 Partial Content" : "HTTP/1.1 200 OK") + "\r\nContent-Length: " + len
					+ "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
			// the first whole-file answer is cut off half way
			int send = cutFirst && n == 1 ? len / 2 : len;
			for (int off = 0; off < send; off += 4096) {
				out.write(DATA, from + off, Math.min(4096, send - off));
				if (slow) Thread.sleep(20);
			}
			out.flush();
		} catch (Exception stopped) {
			// a client that stopped reading
		}
	}

	static class Listener implements DownloadCallbacks {
		volatile long total = -1, stopAfter = Long.MAX_VALUE;
		volatile boolean completed;
		public void onTotalLength(long totalLength) { total = totalLength; }
		public void onStatus(int status, Bundle extras) { if (status == 4) completed = true; }
		public void onProgress(long downloaded, long[][] ranges) { if (downloaded >= stopAfter) stopAfter = -1; }
		public boolean isActive() { return stopAfter != -1; }
		public int getStopCode() { return 0; }
	}

	/** The part threads of a paused download end on their next read; a resume waits for them. */
	static void awaitPartsStopped() throws InterruptedException {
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
		cutFirst = true;
		File out = tmp.newFile("a.mp4");
		HttpDownloader d = HttpDownloader.createMobileClient();
		Listener l = new Listener();
		d.setListener(l);
		d.downloadResumable(base + "/file", out);
		assertEquals(2, requests.get());
		assertTrue(l.completed);
		assertEquals(DATA.length, l.total);
		assertArrayEquals(DATA, Files.readAllBytes(out.toPath()));
	}

	@Test public void segmentedPartsPausedResumedAndMerged() throws Exception {
		File dir = tmp.newFolder("v");
		ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
		File out = new File(dir, "b.mp4");
		out.createNewFile();
		slow = true;

		// paused part way: no merge, the parts stay
		HttpDownloader d = HttpDownloader.createMobileClient();
		Listener paused = new Listener();
		paused.stopAfter = DATA.length / 3;
		d.setListener(paused);
		d.downloadSegmented(base + "/file", out, 3);
		awaitPartsStopped();
		assertFalse(paused.completed);
		assertTrue(new File(dir, ".temp/b.mp4_2.tmp").exists());
		assertTrue(out.length() < DATA.length);

		// resumed as the service does it, from the main file's length
		d = HttpDownloader.createMobileClient();
		Listener l = new Listener();
		d.setListener(l);
		d.setResumeOffset(out.length());
		d.downloadSegmented(base + "/file", out, 3);
		assertTrue(l.completed);
		assertArrayEquals(DATA, Files.readAllBytes(out.toPath()));
		assertFalse(new File(dir, ".temp/b.mp4_1.tmp").exists());
	}

	@Test public void httpErrorsEndTheDownloadWithTheirStatus() throws Exception {
		HttpDownloader d = HttpDownloader.createMobileClient();
		d.setListener(new Listener());
		try {
			d.downloadResumable(base + "/missing", tmp.newFile("c.mp4"));
			fail();
		} catch (HttpStatusException e) {
			assertEquals(404, e.statusCode);
			assertFalse(e.fromSegment);
		}
		assertEquals(1, requests.get());

		// a part that fails stops the others and is reported as a segment's error
		segmentsFail = true;
		File dir = tmp.newFolder("s");
		d = HttpDownloader.createMobileClient();
		d.setListener(new Listener());
		try {
			d.downloadSegmented(base + "/file", new File(dir, "d.mp4"), 2);
			fail();
		} catch (HttpStatusException e) {
			assertEquals(404, e.statusCode);
			assertTrue(e.fromSegment);
		}
	}
}
