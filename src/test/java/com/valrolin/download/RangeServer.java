/*
 * A small HTTP server for the download tests. A daemon thread accepts connections and gives each
 * one its own thread, which reads one request, counts it and answers with a 404, a 200 with all of
 * DATA, or a 206 with the requested range. The flags are volatile so a test can change them while
 * other threads serve connections.
 */
package com.valrolin.download;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/** Serves DATA on 127.0.0.1 at /file, whole or by Range (206); any other path answers 404. One request a connection. */
public class RangeServer implements AutoCloseable {
	public static final byte[] DATA = new byte[300000];
	static { new Random(7).nextBytes(DATA); }

	public final String base;
	public final AtomicInteger requests = new AtomicInteger();
	/** cutFirst: the first answer is cut off a quarter of the way; slow: each 4 KB waits 20 ms; segmentsFail: Range requests
	 * answer 404; noLength: no Content-Length, the body ends as the connection closes. */
	public volatile boolean cutFirst, slow, segmentsFail, noLength;
	private final ServerSocket server;

	public RangeServer() throws IOException {
		// Port 0 lets the system choose a free port, which is then read back to build base.
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		base = "http://127.0.0.1:" + server.getLocalPort();
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					// close() makes accept throw, and the empty catch then ends this loop and its
					// thread.
					Socket s = server.accept();
					new Thread(() -> serve(s)).start();
				}
			} catch (IOException closed) { }
		});
		accept.setDaemon(true);
		accept.start();
	}

	@Override public void close() throws IOException {
		server.close();
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			// The path is the second word of the request line; only the Range header is kept, and
			// the other headers are read and dropped up to the blank line.
			String path = in.readLine().split(" ")[1], range = null, line;
			while ((line = in.readLine()) != null && !line.isEmpty())
				if (line.toLowerCase().startsWith("range:")) range = line.substring(6).trim();
			int n = requests.incrementAndGet();
			OutputStream out = socket.getOutputStream();
			if (!path.equals("/file") || (segmentsFail && range != null)) {
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
				return;
			}
			int from = 0, to = DATA.length - 1;
			if (range != null) {
				// "bytes=1000-" has no end, so to stays at the last byte; "bytes=1000-1999" gives
				// from 1000, to 1999 and len 1000.
				String[] r = range.substring("bytes=".length()).split("-");
				from = Integer.parseInt(r[0]);
				if (r.length > 1) to = Integer.parseInt(r[1]);
			}
			int len = to - from + 1;
			out.write(((range != null ? "HTTP/1.1 206 Partial Content" : "HTTP/1.1 200 OK") + (noLength ? "" : "\r\nContent-Length: " + len)
					+ "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
			// The cut applies only to the server's first request: for a whole-file answer len is
			// 300000 but only 75000 bytes are sent, while the header still announces 300000.
			int send = cutFirst && n == 1 ? len / 4 : len;
			for (int off = 0; off < send; off += 4096) {
				out.write(DATA, from + off, Math.min(4096, send - off));
				if (slow) Thread.sleep(20);
			}
			out.flush();
		} catch (Exception stopped) {
			// a client that stopped reading
		}
	}
}
