/*
 * Downloads over HTTP and HTTPS, either as text, as one resumable stream, or as several byte
 * ranges fetched in parallel and joined into one file. Apart from the ranged requests of segment
 * threads, every request goes through connect. It applies the stored headers and cookies, follows
 * up to five redirects and records the status, content length and total length on the instance.
 * openReader, downloadResumable and downloadSegmented then read from the connection it left open,
 * so a request must come first. downloadSegmented splits the total into rows of [start, next write
 * position, inclusive end], runs one DownloadThread per row, polls their counters and appends the
 * temporary segment files to the output file. Proxy, speed limit, retry and timing settings are
 * static and shared by all instances and segment threads, while cookies, headers, resume offset
 * and connection belong to one instance.
 */
package com.valrolin.download;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.valrolin.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpDownloader {
	/**
	 * Bounds the attempts of the downloadResumable loop and, separately, of each DownloadThread; a
	 * segment sets its loop counter to this value to end its retries early.
	 */
	public static int retryCount = 10;                  // max. retry count
	/**
	 * Sleep between polls of the segment counters in downloadSegmented, and the shortest gap
	 * between onProgress calls in downloadResumable.
	 */
	public static int pollInterval = 1000;              // progress refresh intervals in millisec
	public static int bufferSize = 8 * 1024;            // buffer size for each read
	/**
	 * Byte budget per throttling window of about 500 ms, where 0 means no limit; downloadSegmented
	 * divides it evenly among its segment threads.
	 */
	private static int speedLimit = 1310720;

	/**
	 * Multiplies the stride between segment starts in prepareSegments; with the value 1, each
	 * segment starts segmentSize bytes after the one before it.
	 */
	public int segmentCount = 1;
	public int responseCode;
	/**
	 * Set by connect from the response; -1 when the length is missing or zero.
	 */
	public long contentLength;

	public static int throttleMillis = 1000;
	public static int retryDelayMillis = 200;

	/**
	 * Receives status codes: 1 before the first request, 2 once transfer starts, 10 with a "prg"
	 * percentage while segments are merged, 1000 with a segment's attempt number after a failure,
	 * and 4 at the end.
	 */
	private DownloadCallbacks listener;

	/**
	 * Filled by initUserAgent and used by createMobileClient in place of its built-in agent
	 * string.
	 */
	public static String userAgent = null;
	/**
	 * Read by connect and by every DownloadThread, so a change applies to all later connections of
	 * all instances.
	 */
	private static Proxy proxy = null;
	private static String defaultReferer = null;
	private static String defaultOrigin = null;

	/**
	 * The URL of the latest connect hop; receiveCookies builds the cookie domain from it.
	 */
	private URL url;
	/**
	 * totalLength is resumeOffset plus the reported content length; resumeOffset is set through
	 * setResumeOffset.
	 */
	private long totalLength, resumeOffset;
	/**
	 * One row per segment: [first byte, next byte to write, last byte inclusive]; segment threads
	 * update column 1 in place.
	 */
	private long[][] segmentRanges;
	/**
	 * Current open connection, replaced by each connect and cleared by disconnect; openReader and
	 * the first segment thread read from it.
	 */
	private HttpURLConnection connection;
	private Properties requestHeaders;
	private String contentEncoding;

	/**
	 * Takes "host:port"; null or empty clears the proxy. A string without a colon or with a
	 * non-numeric port throws from the split index or from parseInt.
	 */
	public static void setProxy(String s) {
		if (s == null || s.length() == 0) proxy = null;
		else {
			String[] ss = s.split(":");
			setProxyAddress(ss[0], Integer.parseInt(ss[1]));
		}
	}

	public static void setProxyAddress(String host, int port) {
		proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
	}

	/**
	 * setSpeedLimit(20) gives 1024*20/8 = 2560, times 1024 = 2621440, halved to 1310720 bytes per
	 * 500 ms window, which is the default value.
	 */
	public static void setSpeedLimit(int kilobits) {
		speedLimit = 1024 * kilobits / 8 * 1024 / 2;
	}

	public void setListener(DownloadCallbacks listener) {
		this.listener = listener;
	}

	public HttpDownloader() { }

	public HttpDownloader(Properties headers) {
		this.requestHeaders = headers;
	}


	/**
	 * Resumes from files already on disk. Example: totalLength 1000, three files of lengths 0, 100
	 * and 0 give segmentSize 333 and rows [0,0,332], [333,433,665], [666,666,999]. The last
	 * segment absorbs the remainder, here one extra byte. Requires totalLength from a prior
	 * connect.
	 */
	private void prepareSegments(File[] outFiles) {
		int segNo = outFiles.length;

		segmentRanges = new long[segNo][];
		for (int i = 0; i < segNo; i++) {
			segmentRanges[i] = new long[3];
		}

		long segmentSize = totalLength / segNo;
		long fileSize, startByte = 0;
		int lastSegment = segNo - 1;

		for (int idx = 0; idx < segNo; idx++) {
			fileSize = outFiles[idx].length();

			if (idx == lastSegment) {
				// A file longer than its segment cannot be a valid partial download, so it is
				// emptied and that segment restarts from its first byte.
				if (fileSize > totalLength - startByte) {
					outFiles[idx].delete();
					FileUtils.createFile(outFiles[idx].getPath());
					fileSize = 0;
				}
				segmentRanges[idx][2] = totalLength - 1;
			}
			else {
				if (fileSize > segmentSize) {
					outFiles[idx].delete();
					try { outFiles[idx].createNewFile(); } catch (IOException e) { throw sneakyThrow(e); }
					fileSize = 0;
				}
				segmentRanges[idx][2] = startByte + segmentSize - 1;
			}

			segmentRanges[idx][0] = startByte;
			// The file's present length counts as bytes done, so its segment resumes right after
			// them.
			segmentRanges[idx][1] = startByte + fileSize;
			startByte = startByte + segmentCount * segmentSize;
		}
	}

	// Installs a TLS socket factory using the platform's default certificate checks for all HTTPS connections
	public static void installDefaultSocketFactory() {
	    try {
	        SSLContext sc = SSLContext.getInstance("TLS");
	        // With null key and trust managers, init falls back to the platform's default
	        // managers.
	        sc.init(null, null, new SecureRandom());
		    // Applies to every HttpsURLConnection opened afterwards in the process; if any step
		    // throws, the exception is ignored and the previous factory stays.
		    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	    } catch (Exception e) {

	    }
	}

	static final HostnameVerifier defaultHostnameVerifier = new HostnameVerifier()
  {
      public boolean verify(String hostname, SSLSession session)
      {
          // Looks up the default verifier on each call, so a later change of the default is
          // honoured.
          return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
      }
  };

 	private void sendRequest(String urlstr, String postData) {
		connect(urlstr, postData, 0);
	}

	/**
	 * count is the number of manual redirect hops taken so far. Every Throwable, checked or not,
	 * leaves through sneakyThrow unchanged.
	 */
	private void connect(final String urlstr, String postData, int count) {
		try {
			// This static setting affects all HttpURLConnections in the process. HttpURLConnection
			// does not follow redirects that switch between http and https, so those 3xx responses
			// reach the manual branch below.
			HttpURLConnection.setFollowRedirects(true);
			url = new URL(urlstr);

			if (urlstr.startsWith("https")) {
				HttpsURLConnection httpsConnection;
				if (proxy != null) httpsConnection = (HttpsURLConnection)url.openConnection(proxy);
				else httpsConnection = (HttpsURLConnection)url.openConnection();
				connection = httpsConnection;
			}
			else {
				if (proxy != null) connection = (HttpURLConnection)url.openConnection(proxy);
				else connection = (HttpURLConnection)url.openConnection();
			}

			if (connection == null) throw new ConnectException(urlstr);

			connection.setUseCaches(false);
			connection.setConnectTimeout(10000);
	        connection.setInstanceFollowRedirects(true);
			// Passing -1 keeps any Range header stored in requestHeaders, which is how
			// setResumeOffset's range reaches the server.
			applyDefaultHeaders(connection);

			// The body has to be written before getResponseCode, which sends the request. Since
			// postData is passed along, the same body is posted again on each redirect hop.
			if (postData != null) {
				connection.setDoInput(true);
	            // Set after the default headers, so it replaces any Content-Type taken from
	            // requestHeaders.
	            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(postData.getBytes("UTF-8"));
				out.flush();
				out.close();
			}

			// Only returns early or waits; it does not itself fail on a missing code.
			waitForConnection(connection);

			responseCode = connection.getResponseCode();

			if (responseCode >= 200 && responseCode < 300) {
				// Cookies are stored before the body is read, so later requests of this instance
				// send them.
				receiveCookies();
				contentEncoding = connection.getHeaderField("Content-Encoding");
				contentLength = connection.getContentLength();

				// getContentLength gives -1 when the header is missing or exceeds the int range;
				// parsing the header as a long still yields sizes over 2 GB.
				if (contentLength == -1) {
			        String value = connection.getHeaderField("Content-Length");
			        if (value != null) contentLength = Long.parseLong(value);
				}

				if (contentLength == 0) contentLength = -1;

				// With a Range request the server sends only the rest, e.g. resumeOffset 4000 plus
				// contentLength 6000 gives 10000.
				totalLength = resumeOffset + contentLength;

				if (listener != null) listener.onTotalLength(totalLength);
			}
			else if ((responseCode == HttpURLConnection.HTTP_MOVED_PERM || 
					  responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
					  responseCode == HttpURLConnection.HTTP_SEE_OTHER) && count < 5) { 
			    String newUrl = connection.getHeaderField("Location");  
			    if (newUrl != null) {
			    	receiveCookies();
			    	connection.disconnect();
			    	// The recursive call replaces connection, url and the response fields, so
			    	// after it returns they describe the last hop; at count 5 a further redirect
			    	// throws.
			    	connect(newUrl, postData, count + 1);
			    }
			    else throw new HttpStatusException(responseCode);
	    	}
			else throw new HttpStatusException(responseCode);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	private void waitForConnection(HttpURLConnection conn) {
		try {
			// getResponseCode blocks until the response arrives and returns -1 when no status code
			// can be read from it. That case is polled four more times 2.5 s apart, then the
			// method returns whatever happened.
			if (conn.getResponseCode() != -1) return;
			for (int i = 0; i < 4; i++) {
				try { Thread.sleep(2500); } catch (InterruptedException e) { }
				if (conn.getResponseCode() != -1) return;
			}
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	// not cached
	public void get(String urlstr) {
		// Sends a GET with no body.
		sendRequest(urlstr, null);
	}

	/*************************************************************************/
	/*** HTTP Cookie Handling                                              ***/
	/*************************************************************************/

	HashMap<String, String> cookies = new HashMap<String, String>();

	/**
	 * Replaces the whole cookie map. Semicolons and spaces both delimit tokens, so "a=1; b=2"
	 * yields "a=1" and "b=2", and a value containing a space is split into two entries.
	 */
	public final void setCookies(String cookieStr) {
		cookies.clear();
		StringTokenizer st = new StringTokenizer(cookieStr, "; ");
		while (st.hasMoreTokens()) {
			addCookie(st.nextToken());
		}
	}

	private void addCookie(String cookieStr) {
		// Splits at the first '=': "k=v=w" stores key "k" with value "v=w", a token without '='
		// stores an empty value, and a repeated key overwrites the earlier one.
		int endIdx = cookieStr.indexOf('=');
		if (endIdx == -1) cookies.put(cookieStr, ""); 
		else {
    		String key = cookieStr.substring(0, endIdx);
    		String val = cookieStr.substring(endIdx + 1, cookieStr.length());
    		cookies.put(key, val);
    	}
	}

	/**
	 * Joins the map as "k1=v1; k2=v2" in HashMap iteration order; an empty map gives "".
	 */
	public String getCookieHeader() {
		StringBuffer sb = new StringBuffer();
		String key;
		int cookieCount = cookies.size();
		int lastloop = cookieCount - 1;
		String[] sKeys = new String[cookieCount];
		cookies.keySet().toArray(sKeys);

		for (int i = 0; i < cookieCount; i++) {
			key = sKeys[i];
			sb.append(key).append('=').append(cookies.get(key));
			if (i != lastloop) sb.append("; ");
        }

		return sb.toString();
	}

	@SuppressWarnings("deprecation")
	private void receiveCookies() {
		// Looks up the lowercase "set-cookie" key of the response header map; with no such entry
		// nothing is stored.
		List<String> header = connection.getHeaderFields().get("set-cookie");
		if (header != null) {
			String cookieStr;
			int endIdx;
			for (int i = 0; i < header.size(); i++) {
				cookieStr = header.get(i);

				StringBuilder sb = new StringBuilder(url.getProtocol()).append("://").append(url.getHost());
				String domain = sb.toString();
				CookieManager.getInstance().setCookie(domain, cookieStr);

				endIdx = cookieStr.indexOf(';');
				// Only the name=value part before the first ';' is kept in the local map for the
				// Cookie request header.
				if (endIdx != -1) cookieStr = cookieStr.substring(0, endIdx);
				addCookie(cookieStr);
			}
		}
	}

	private void applyDefaultHeaders(HttpURLConnection conn) {
		applyRequestHeaders(conn, -1, -1);
	}

	/*************************************************************************/
	/*** Request and response handling methods                             ***/
	/*************************************************************************/

	private void applyRequestHeaders(HttpURLConnection conn, long fromByteIndex, long toByteIndex) {
        String key, val;
        if (requestHeaders != null) {
        	for (Enumeration<?> e = requestHeaders.propertyNames(); e.hasMoreElements();) {
        		key = (String)e.nextElement();
        		val = requestHeaders.getProperty(key);
                if (key != null && key.length() != 0 && val != null && val.length() != 0) {
            		if ("Range".equals(key) && fromByteIndex != -1) continue;
            		conn.setRequestProperty(key, val);
                }
            }
        	if (fromByteIndex != -1) conn.setRequestProperty("Range", "bytes=" + fromByteIndex + "-" + toByteIndex);
            // Added last, so the Cookie header reflects cookies received up to this moment and
            // replaces any stored Cookie header.
            if (cookies.size() != 0) conn.setRequestProperty("Cookie", getCookieHeader());
        }	
	}

	/**
	 * Can be called repeatedly; clearing the field makes later calls do nothing.
	 */
	public final void disconnect() {
		if (connection != null) {
			try { connection.disconnect(); } catch (Exception e) { }
			connection = null;
		}
	}

	/**
	 * For each index i, searches lines for startKeys[i] and cuts the text after it at endKeys[i]
	 * on the same line; endKeys must be at least as long as startKeys. A key never found leaves
	 * null. If the start key is found but the end key is not on that line, the rest of the line is
	 * kept and later lines may overwrite it.
	 */
	public String[] extractValues(String urlStr, String[] startKeys, String[] endKeys) {
		try {
	    	BufferedReader in = null;
	        String line = null;
	        String[] result = new String[startKeys.length];
	        int[] keepGoing = new int[startKeys.length];
	        for (int i = 0; i < keepGoing.length; i++) keepGoing[i] = 1;
	        int startIndex;
	        int checkloop;
	        int segmentLength = 0;

	        try {
	    		get(urlStr);
	          	in = openReader();
	            while ((line = in.readLine()) != null) {
	                segmentLength += line.length();
	                for (int i = 0; i < startKeys.length; i++) {
	                	if (keepGoing[i] == 0) continue;
	                	startIndex = line.indexOf(startKeys[i]);
	                	if (startIndex == -1) continue;
	                	result[i] = line.substring(startIndex + startKeys[i].length());
	                	result[i] = result[i].replace("\\u0026", "&").replace("\\\"", "'");
	                	int endIndex = result[i].indexOf(endKeys[i]);
	                	if (endIndex == -1) continue;
	                	result[i] = result[i].substring(0, endIndex);
	                	keepGoing[i] = 0;
	                }

	                checkloop = 0;
	                for (int i = 0; i < keepGoing.length; i++) checkloop += keepGoing[i];
	                // Once every key is found, the rest of the body is read and dropped before the
	                // stream is closed.
	                if (checkloop == 0) {
	                	char[] eat = new char[bufferSize];
	                	while (in.read(eat) != -1) { }
	                	break;
	                }
	                // segmentLength counts characters read since the last collection request,
	                // which is made about every 40000 characters.
	                if (segmentLength > 40000) { System.gc(); segmentLength = 0; }
	            }
	            
	    	} finally {
				if (in != null) try { in.close(); } catch (Exception e) { }
				disconnect();
	    	}
	        return result;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
    }

	public String getText(String straightUrl) {
		return fetchText(straightUrl, null);
	}

	/**
	 * Reads the connection of the last request as UTF-8, inflating it when Content-Encoding is
	 * exactly "gzip"; a prior request is required.
	 */
	public BufferedReader openReader() {
		try {
	        if (contentEncoding != null && contentEncoding.equals("gzip"))
	        	return new BufferedReader(new InputStreamReader(new GZIPInputStream(connection.getInputStream()), "UTF8"));
	        else return new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF8"));
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	public String fetchText(String urlStr, String postData) {
		try {
	        BufferedReader reader = null;
	        StringBuilder sb = new StringBuilder();
	        try {
	        	sendRequest(urlStr, postData);
	        	reader = openReader();
	        	String line;
	            while ((line = reader.readLine()) != null) sb = sb.append(line).append('\n');
	            // Reported once, after the whole body, with its character count and no ranges.
	            if (listener != null) listener.onProgress(sb.length(), null);
	        } finally {
	            if (reader != null) try { reader.close(); } catch (Exception e) { }
	            disconnect();
	        }
	        return sb.toString();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
    }

	/* 
	 * Downloads the file in parallel segments and appends the segment files to the output file.
	 * Checks free disk space at the beginning of every segment merge.
	 */
	public void downloadSegmented(String fileUrl, File outputFile, int segmentNo) {
		try {
			// The first plain GET supplies totalLength, and its open stream may feed segment 0. On
			// an HttpStatusException the connection is closed before rethrowing.
			try { if (listener != null) listener.onStatus(1, null); get(fileUrl); }
			catch (Exception e) { if (e instanceof HttpStatusException) disconnect(); throw e; }

			// Segment files live in a ".temp" folder beside the output, named name_1.tmp,
			// name_2.tmp and so on, while segment 0 writes into the output file itself.
			String base = outputFile.getParent() + "/.temp";
			String tempPrefix = base + "/" + outputFile.getName() + "_";
			int tempCount = 1;
			// Counts consecutive existing temp files: if _1 and _2 exist, tempCount is 3 and
			// segmentNo becomes 3, so a resumed download keeps its earlier split whatever the
			// caller asks; with none, the requested number is used.
			for ( ; tempCount < 100; tempCount++) if (!(new File(tempPrefix + tempCount + ".tmp").exists())) break;

			segmentNo = tempCount != 1 ? tempCount : segmentNo;

			File[] outFiles = new File[segmentNo];
			outFiles[0] = outputFile;
			for (int i = 1; i < segmentNo; i++) outFiles[i] = FileUtils.createFile(tempPrefix + i + ".tmp");

			prepareSegments(outFiles);

			int checkloop = 0;
			DownloadThread[] threads = new DownloadThread[segmentNo];
			long downloadedSize = 0;

			// make sure if any segments are completed already
			for (int i = 0; i < segmentNo; i++) downloadedSize += segmentRanges[i][1] - segmentRanges[i][0];

			if (downloadedSize != totalLength) { // downloaded parts not found or incomplete  
				// main segment for capturing data from the requested connection
				if (resumeOffset != segmentRanges[0][1]) { // resume offset does not match the first segment, reconnect with its range
					if (connection != null) connection.disconnect();
					// Each thread gets an equal share of the budget, e.g. 1310720 / 4 = 327680
					// bytes per window; a limit of 0 stays 0, meaning unlimited.
					threads[0] = new DownloadThread(0, segmentRanges[0], fileUrl, outFiles[0], true, listener, speedLimit / segmentNo);
				}
				else threads[0] = new DownloadThread(0, segmentRanges[0], connection, outputFile, outputFile.length() != 0, listener, speedLimit / segmentNo);
				new Thread(threads[0]).start();

				// download rest of the data in segments using range
				for (int i = 1; i < segmentNo; i++) {
					threads[i] = new DownloadThread(i, segmentRanges[i], fileUrl, outFiles[i], true, listener, speedLimit / segmentNo);
					new Thread(threads[i]).start();
				}

				if (listener != null) listener.onStatus(2, null);

				// Each poll re-sums the live counters. A thread in state -1 makes all others stop
				// with -2 and its error is rethrown; a stop from the listener leaves the sum
				// short, so the method returns without merging.
				while (downloadedSize < totalLength) {
					Thread.sleep(pollInterval);

					downloadedSize = 0;

					for (int i = 0; i < segmentNo; i++) {
						if (threads[i].state == -1) {
							// in case not all threads stopped
							for (int j = 0; j < segmentNo; j++) if (j != i) threads[j].state = -2;
							if (threads[i].error != null) throw threads[i].error;
						}
						downloadedSize += threads[i].downloadedBytes;
					}

					if (listener != null) {
						listener.onProgress(downloadedSize, segmentRanges);
						if (!listener.isActive() || listener.getStopCode() != 0) break;
					}
				}
			}

			// Waits at most ten one-second rounds for every started thread to reach state 4, then
			// merges whatever the outcome.
			if (downloadedSize == totalLength) {
				checkloop = 0;

				while (checkloop < 10) {
					// wait until all segment threads report success
					boolean segmentsFinished = true;
					for (int i = 0; i < segmentNo; i++) {
						if (threads[i] != null && !(threads[i].state == 4)) {
							segmentsFinished = false;
							break;
						}
					}
					if (segmentsFinished) break;
					checkloop++;
					try { Thread.sleep(1000); } catch (Exception e) { }
				}
			}
			else return;


			checkloop = 0;

			int bytesPerRead = -1;
			byte[] buffer = null;
			BufferedInputStream in = null;
			BufferedOutputStream out = null;
			long writtenBytes = outFiles[0].length();
			long mainMsgId = 10;
			long time;

			Bundle bn = new Bundle();
			// Reports 0 percent before the merge begins.
			if (listener != null) { bn.putInt("prg", checkloop); listener.onStatus((int)mainMsgId, bn); }

			try {
				// Opened in append mode, and segments are appended in index order, so file order
				// matches byte order.
				out = new BufferedOutputStream(new FileOutputStream(outFiles[0], true));

				for (int segmentIdx = 1, allSegments = outFiles.length; segmentIdx < allSegments; segmentIdx++) {
					// Check free disk space before appending each segment
					StatFs stats = new StatFs(outputFile.getParent());

					@SuppressWarnings("deprecation")
					long bytesAvailable = (Build.VERSION.SDK_INT >= 18 ? stats.getAvailableBytes() : (long)stats.getAvailableBlocks() * (long)stats.getBlockSize());
					// Each segment needs free space at least twice its size, e.g. a 50 MB segment
					// needs 100 MB free; below API 18 the space is computed from block count and
					// block size.
					if (bytesAvailable < outFiles[segmentIdx].length() * 2) throw new IOException("No space left on device");

					if (listener != null)
					{ bn.putInt("prg", (int)(writtenBytes * 100 / totalLength)); listener.onStatus((int)mainMsgId, bn); }

					try {
						in = new BufferedInputStream(new FileInputStream(outFiles[segmentIdx]));
						buffer = new byte[bufferSize];
						time = System.currentTimeMillis() + throttleMillis;
						while ((bytesPerRead = in.read(buffer)) != -1) {
						    out.write(buffer, 0, bytesPerRead);
						    writtenBytes += bytesPerRead;
						    // At most every throttleMillis the merge reports progress and pauses
						    // retryDelayMillis.
						    if (time < System.currentTimeMillis()) {
								bn.putInt("prg", (int)(writtenBytes * 100 / totalLength));
								if (listener != null) listener.onStatus((int)mainMsgId, bn);

								try { Thread.sleep(retryDelayMillis); } catch (Exception e) { }

								time = System.currentTimeMillis() + throttleMillis;
						    }
						}
						out.flush();
					} finally {
						if (in != null) try { in.close(); } catch (Exception e) { }
						in = null;
					}

                	// A temp file is removed only after its bytes were appended and flushed.
                	try { outFiles[segmentIdx].delete(); } catch (Exception e3) { }
				}
			} finally {
				if (out != null) try { out.close(); } catch (Exception e) { }
			}

			// Final progress reports the merged file's length.
			if (listener != null) listener.onProgress(outFiles[0].length(), segmentRanges);

			if (listener != null) listener.onStatus(4, null);  // download completed
			return;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/* 
	 * Multiple trials of connection with slowly increment of interval
	 */
	public void downloadResumable(String fileUrl, File outputFile) {
		try {
			// Counts attempts, and on exceptions drives the back-off of (sleepFactor % 4 + 1) * 5
			// s, i.e. 5, 10, 15, 20, then 5 s again.
			int sleepFactor = 0;
			boolean downloadCompleted = false;

			int addToSpeedLimit = 0;
	        Exception lastError = null;
	        InputStream in = null;
	        OutputStream out = null;
	        // Starts at resumeOffset, so bytes of an earlier partial file count toward the total.
	        long downloadedBytes = resumeOffset, startTime = 0, time = 0;
			// A single row in the segment layout for the listener, but here column 2 holds the
			// total byte count, not the last byte index.
			long[][] segmentRanges = new long[1][3];
			segmentRanges[0][0] = 0;

	        while (sleepFactor < retryCount && !downloadCompleted) {
	            try {
	            	if (listener != null) listener.onStatus(1, null);

	            	get(fileUrl);
	            	// Expected total is what this response will send plus what is already held,
	            	// e.g. 6000 + 4000 = 10000.
	            	segmentRanges[0][2] = contentLength + downloadedBytes;
	    			if (listener != null) listener.onTotalLength(segmentRanges[0][2]);

	    			startTime = System.currentTimeMillis();
	    			in = new BufferedInputStream(connection.getInputStream());
	             	// Appends when the file already holds data, matching the Range that
	             	// setResumeOffset sends.
	             	out = new BufferedOutputStream(new FileOutputStream(outputFile, outputFile.length() != 0));
	                byte[] buffer = new byte[bufferSize];
	                int byteCount;
					if (listener != null) listener.onStatus(2, null);

	 				// With a limit the throttling window starts now; without one the first yield
	 				// comes after throttleMillis.
	 				time = speedLimit != 0 ? System.currentTimeMillis() : System.currentTimeMillis() + throttleMillis;
	                while ((byteCount = in.read(buffer)) != -1) {
	                    out.write(buffer, 0, byteCount);
	                    downloadedBytes += byteCount;
	                    segmentRanges[0][1] = downloadedBytes;

	                    if (listener != null) {
	            			long now = System.currentTimeMillis();
	                    	if (now > startTime + pollInterval) {
	                    		listener.onProgress(downloadedBytes, segmentRanges);
	                    		startTime = now;
	                    	}
							// A stop from the listener ends the read with byteCount not -1, which
							// the length check below depends on.
							if (!listener.isActive() || listener.getStopCode() != 0) break;
	                    }

						addToSpeedLimit += byteCount;
						if (speedLimit == 0) { // unlimited speed
							if (time < System.currentTimeMillis()) {
                				Thread.yield();
 								time = System.currentTimeMillis() + throttleMillis;
							}
						}
						else {
							// When a window's bytes exceed the budget, the thread sleeps for the
							// rest of 500 ms since the window began, e.g. limit reached after 200
							// ms gives a 300 ms sleep; under 50 ms left only yields.
							if (addToSpeedLimit > speedLimit) {
								long wait = 500 - (System.currentTimeMillis() - time);
								if (wait < 50) Thread.yield();
								else { try { Thread.sleep(wait); } catch (Exception e) { } }
								time = System.currentTimeMillis();
								addToSpeedLimit = 0;
							}
						}
	                }

					// With no length given (-1), the end of the stream is the end of the file, so what
					// was received is the total.
					if (contentLength == -1 && byteCount == -1) {
						segmentRanges[0][2] = downloadedBytes;
						if (listener != null) listener.onTotalLength(downloadedBytes);
					}

					// verify download is completed
					if (listener != null) listener.onProgress(downloadedBytes, segmentRanges);
	                // The retry loop ends either when the expected total is reached or when the
	                // listener stopped the transfer. A short end that runs out of retries is
	                // reported as an error.
	                if (segmentRanges[0][2] != downloadedBytes && (listener == null || listener.isActive() && listener.getStopCode() == 0)) {
	                	// The next get then sends "bytes=N-", so the following attempt fetches and
	                	// appends only the missing part without a back-off sleep.
	                	setResumeOffset(downloadedBytes);
	                	lastError = dataError(segmentRanges[0][2], downloadedBytes);
	                }
	                else {
	                	downloadCompleted = true;
	                	lastError = null;
	                }
	            } catch (Exception e) {
	            	lastError = e;
	            	// I/O and HTTP status errors end the retries at once; other exceptions store
	            	// the offset and back off before the next attempt.
	            	if (lastError instanceof IOException || lastError instanceof HttpStatusException) throw lastError;
	            	setResumeOffset(downloadedBytes);
	            	Thread.sleep((sleepFactor % 4 + 1) * 5000L);
	            }
	            finally {
					if (out != null) try { out.close(); } catch (Exception e) { }
					if (in != null) try { in.close(); } catch (Exception e) { }
					// Every attempt ends with a closed connection, so each retry makes a new
					// request.
					disconnect();  
	            }
	            if (downloadCompleted) break;
	            sleepFactor++;
	       }

	       // Throws the data error or exception left by the last attempt when retries ran out.
	       if (lastError != null) throw lastError;
	       if (listener != null) listener.onStatus(4, null);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Requires requestHeaders, which only the Properties constructor sets, e.g. through
	 * createClient.
	 */
	public void setHeader(String key, String value) {
		requestHeaders.setProperty(key, value);
	}

	public void removeHeader(String key) {
		requestHeaders.remove(key);
	}

	/*************************************************************************/
	/*** Client constructors and properties                                ***/
	/*************************************************************************/
	
	public static HttpDownloader createMobileClient() {
		// Uses client type 2 with the WebView agent from initUserAgent, or the built-in agent when
		// that is null.
		return createClient(2, userAgent);
	}

	/**
	 * Types 1 and 2 fill a header set, and a null agent selects the built-in string. Any other
	 * type gives an empty Properties, so only Range and Cookie can be added later.
	 */
	public static HttpDownloader createClient(int clientType, String agent) {
		Properties headers = new Properties();
		switch (clientType) {
			case 1: // chrome
				headers.setProperty("User-Agent", agent == null ? "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US) AppleWebKit/534.10 (KHTML, like Gecko) Chrome/8.0.552.224 Safari/534.10" : agent);
		        headers.setProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");	
		        headers.setProperty("Accept-Encoding", "gzip,deflate");
				headers.setProperty("Accept-Language", "ko-kr,ko;q=0.8,en-us;q=0.5,en;q=0.3");
				headers.setProperty("Connection", "close");
				break;
			case 2: // android smartphone
				headers.setProperty("User-Agent", agent == null ? "Mozilla/5.0 (Linux; U; Android 2.2; en-us; Droid Build/FRG22D) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0" : agent);
		        headers.setProperty("Accept", "application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
		        headers.setProperty("Accept-Charset", "utf-8, iso-8859-1, utf-16, *;q=0.7");
		        headers.setProperty("Accept-Encoding", "gzip");
		        headers.setProperty("Accept-Language", "en-US");
		        headers.setProperty("Cache-Control", "no-cache");
				headers.setProperty("Connection", "close");
				break;
		}
		return new HttpDownloader(headers);
	}

	/** The error of a download that ended short of its expected size. */
	static Exception dataError(long expectedSize, long downloadedBytes) {
		// Numbers are grouped by the default locale, e.g. 1234567 prints as "1,234,567" in English
		// locales.
		return new Exception(String.format("Data Error: Please delete the video and try again.\nExpected size=%,d, downloaded size=%,d", expectedSize, downloadedBytes));
	}

	/**
	 * Example: 4000 stores "Range: bytes=4000-" for the next request; 0 removes the header.
	 * connect also adds this offset to the total length.
	 */
	public void setResumeOffset(long bytesAt) {
        resumeOffset = bytesAt;
        if (resumeOffset != 0) setHeader("Range", "bytes=" + resumeOffset + "-"); 
        else removeHeader("Range");
	}

	public static void initUserAgent(Context context) {
		WebView webview = new WebView(context);
		// Reads the default user agent string of a newly created WebView.
		userAgent = webview.getSettings().getUserAgentString();
	}

	/**
	 * Returns "" instead of null, also when the cookie store throws.
	 */
	public static String getCookies(String url) {
		String cookies = null;
		CookieManager mgr = CookieManager.getInstance();
		try {
			cookies = mgr.getCookie(url);
		} catch (Exception e) {
		}
		if (cookies == null) cookies = "";
		return cookies;
	}

	public static String getFileName(String tempurl, String contentDisposition) {
		String filename = null;

		if (contentDisposition != null) {
			String s = "filename=\"";
			int i = contentDisposition.indexOf(s);
			if (i != -1) {
				int start = i + s.length();
				int end = contentDisposition.indexOf("\"", start);
				if (end != -1) filename = contentDisposition.substring(start, end);
			}
		}

		if (filename == null) {
			int endi = tempurl.indexOf('?');  
			if (endi != -1) tempurl = tempurl.substring(0, endi);
			filename = tempurl.substring(tempurl.lastIndexOf('/') + 1);
			endi = filename.indexOf(';');
			if (endi != -1) filename = filename.substring(0, endi);
		}

		return filename;
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as an unchecked type at each call, so checked exceptions pass undeclared.
		// The return type lets callers write throw sneakyThrow(e), though nothing is ever
		// returned.
		throw (T) thrown;
	}

    // helper class which downloads parts of the file 
	// Each segments runs DownloadThread to request the given range 
	public class DownloadThread implements Runnable { 
		/**
		 * The last failure of this segment; the coordinator rethrows it when state is -1.
		 */
		public Exception error;
		/**
		 * Bytes of this segment on disk, including those present before the thread started;
		 * volatile because the coordinator sums it from another thread.
		 */
		public volatile long downloadedBytes;
		/**
		 * Written by this thread and by downloadSegmented, which sets -2, so it is volatile.
		 */
		public volatile int state; // waiting = 0, running = 2, error = -1, stopped = -2, success = 4

		DownloadCallbacks listener;

		int segmentIndex;
		/**
		 * The row of segmentRanges itself, so updates to range[1] are seen by the listener and by
		 * the next attempt's Range header.
		 */
		long range[];
		/**
		 * Turns true after an incomplete attempt so later attempts extend the file rather than
		 * overwrite it.
		 */
		boolean appendMode;
		private File file;
		private FilterInputStream input;
		private BufferedOutputStream output;
		private HttpURLConnection connection;
		private String url;
		private int speedLimit;

		/**
		 * The first attempt opens its own ranged connection from url.
		 */
		public DownloadThread(int segmentIndex, long range[], String url, File file, boolean append, DownloadCallbacks listener, int speedLimit) {
			this.state = 0;
			this.configure(segmentIndex, range, file, append, listener, speedLimit);
			this.connection = null;
			this.url = url;
		}

		/**
		 * The first attempt reads the given connection; its URL is kept for the ranged retries.
		 */
		public DownloadThread(int segmentIndex, long range[], HttpURLConnection connection, File file, boolean append, DownloadCallbacks listener, int speedLimit) {
			this.state = 0;
			this.configure(segmentIndex, range, file, append, listener, speedLimit);
			this.connection = connection;
			this.url = this.connection.getURL().toString();
		}

		public void configure (int segmentIndex, long range[], File file, boolean append, DownloadCallbacks listener, int speedLimit){
			this.listener = listener;
			this.segmentIndex = segmentIndex;
			this.appendMode = append;
			this.speedLimit = speedLimit;
			this.range = range;
			this.file = file;
		}

		/**
		 * Requests from range[1] to range[2], e.g. row [333,433,665] sends "bytes=433-665", so a
		 * resumed segment fetches only the missing bytes. No POST body or manual redirect handling
		 * applies.
		 */
		HttpURLConnection openConnection() {
			try {
				HttpURLConnection.setFollowRedirects(true);
				HttpURLConnection conn;
				if (proxy != null) conn = (HttpURLConnection)new URL(url).openConnection(proxy);
				else conn = (HttpURLConnection)new URL(url).openConnection();
				if (conn == null) throw new ConnectException(url);
				conn.setUseCaches(false);
				conn.setConnectTimeout(10000);
				applyRequestHeaders(conn, range[1], range[2]);
				return conn;
			} catch (Throwable t) {
				throw sneakyThrow(t);
			}
		}

		// Download file using given range
		@Override
		public void run() {
			byte[] buffer = new byte[bufferSize];
			int byteCount;
			long currentPosition, expectedSize;
			long time;

			currentPosition = range[0];
			// Inclusive range length: 665 - 333 + 1 = 333; downloadedBytes starts at 433 - 333 =
			// 100.
			expectedSize = (range[2] - range[0]) + 1;
			downloadedBytes = range[1] - currentPosition;  // size already downloaded

			// A stop (-2) set while the thread sleeps between attempts ends the retries.
			for (int i = 0; i < retryCount && state != -2; i++) { 
				// A segment already complete on disk finishes without a request.
				if (downloadedBytes == expectedSize) { state = 4; break; }

				state = 2; // running
				error = null; // fresh to carry next runtime error  
				try {
					// The connection is cleared after each attempt, so only the first can reuse
					// the constructor's connection.
					if (connection == null) connection = openConnection();

					waitForConnection(connection);
					// An error status ends the segment without retries, marked as coming from a
					// segment.
					if (connection.getResponseCode() >= 300) {
						error = new HttpStatusException(connection.getResponseCode());
						((HttpStatusException)error).fromSegment = true;
						state = -1;
						connection.disconnect();
						break;
					}
	
					input = new BufferedInputStream(connection.getInputStream());
					output = new BufferedOutputStream(new FileOutputStream(file, appendMode));
					time = speedLimit != 0 ? System.currentTimeMillis() : System.currentTimeMillis() + throttleMillis;
					int addToSpeedLimit = 0;

					while ((byteCount = input.read(buffer)) != -1) {
						// Trims a read that passes the segment end, e.g. 330 done, 333 expected
						// and 8192 read gives overhead 8189, so 3 bytes are written; the reused
						// unranged stream needs this.
						if ((expectedSize != -1) && (downloadedBytes + byteCount > expectedSize)) {
							int overhead = (int)(downloadedBytes + byteCount - expectedSize);
							output.write(buffer, 0, byteCount - overhead);
							downloadedBytes += (byteCount - overhead);
							range[1] = currentPosition + downloadedBytes;
							break;
						}
						else {
							output.write(buffer, 0, byteCount);
							downloadedBytes += byteCount;
							addToSpeedLimit += byteCount;
							range[1] = currentPosition + downloadedBytes;
						}

						if (listener != null) {
							// A stop from the listener sets -2, which ends this read and all
							// further attempts.
							if (!listener.isActive() || listener.getStopCode() != 0) {
								state = -2;
							}
						}
	
						// Setting i to retryCount also skips the sleep in finally.
						if (state == -2) { i = retryCount; break; }  // force code -2 (cancelled by user)

						if (speedLimit == 0) {
							if (time < System.currentTimeMillis()) {
								Thread.yield();
	
								time = System.currentTimeMillis() + throttleMillis;
							}
						}
						else {
							if (addToSpeedLimit > speedLimit) {
								long wait = 500 - (System.currentTimeMillis() - time);
								if (wait < 50) Thread.yield();
								else { try { Thread.sleep(wait); } catch (Exception e) { } }
								time = System.currentTimeMillis();
								addToSpeedLimit = 0;
							}
						}
					}
				}
				catch (Exception e) {
					// Keeps the row on the last written byte so a retry resumes there, and reports
					// status 1000 with the 1-based attempt number.
					range[1] = currentPosition + downloadedBytes;
					error = e;
					if (listener != null) {
						Bundle bn = new Bundle();
						int prg = i + 1;
						bn.putInt("prg", prg);
						listener.onStatus(1000, bn);
					}
					if (e instanceof IOException) {
						String m = e.getMessage();
						// An IOException whose message starts with "No space" ends the retries.
						if (m != null && m.startsWith("No space")) i = retryCount;  // abort if disk full
					}
				}
				finally {
					// Each close is wrapped, so a stream still null after an early failure is
					// passed over.
					try { input.close(); } catch (Exception e) { }
					try { output.flush(); output.close(); } catch (Exception e) { }
					try { connection.disconnect(); } catch (Exception e) { }
					connection = null;
					input = null;
					output = null;
					// Reaching the expected size marks success and ends the loop even after an
					// exception; otherwise later attempts append.
					if (downloadedBytes == expectedSize) { state = 4; i = retryCount; error = null; }
					else appendMode = true;
					System.gc();

					if (i != retryCount) {
						// Waits 5, 10, 15 or 20 s, cycling with the attempt index, before
						// retrying.
						try { Thread.sleep((i % 4 + 1) * 5000); } catch (InterruptedException e) { }
					}
				}
			}

			// Still running after the loop means retries ran out short of the expected size; the
			// last exception is kept, else a data error is made.
			if (state == 2) {
				state = -1; // download incomplete
				if (error == null) error =
					dataError(expectedSize, downloadedBytes);
			}

			return; // run
		}
	}
}
