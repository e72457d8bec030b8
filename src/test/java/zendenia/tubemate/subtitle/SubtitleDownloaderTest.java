/*
 * Starts a local HTTP server that imitates a timed-text service and checks that SubtitleDownloader
 * turns its tracks into a SAMI file in a temporary folder. A query containing type=list gets a
 * fixed list of four tracks. Any other query gets two cues whose text is built from its lang and
 * name parameters, plus an empty cue when the name is "gap". Each test gets a fresh server on a
 * free port, and the server is stopped afterwards.
 */
package zendenia.tubemate.subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SubtitleDownloaderTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	HttpServer server;
	String timedText;

	/** A timed-text service: the track list, and each track's cues by lang and name. */
	@Before public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which is read back when timedText is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/timedtext", ex -> {
			String q = ex.getRequestURI().getQuery();
			String body;
			// The list holds plain en and ko tracks, an en track named CC and an en track of kind
			// asr.
			if (q.contains("type=list")) {
				body = "<transcript_list docid=\"1\">"
						+ "<track id=\"0\" name=\"\" lang_code=\"en\" lang_original=\"English\" lang_translated=\"English\"/>"
						+ "<track id=\"1\" name=\"\" lang_code=\"ko\" lang_original=\"Korean\" lang_translated=\"Korean\"/>"
						+ "<track id=\"2\" name=\"CC\" lang_code=\"en\" lang_original=\"English\" lang_translated=\"English\"/>"
						+ "<track id=\"3\" name=\"\" kind=\"asr\" lang_code=\"en\" lang_original=\"English\" lang_translated=\"English\"/>"
						+ "</transcript_list>";
			} else {
				// Both patterns need an "&" before and after the parameter, so a track URL must
				// carry another parameter after lang and name. This is why the second test's track
				// ends with &type=track.
				String lang = q.replaceAll(".*&lang=([a-z]+)&.*", "$1");
				String name = q.replaceAll(".*&name=([^&]*)&.*", "$1");
				// Cue times are in seconds. The first cue, starting at 1.5 and lasting 2.25,
				// becomes SYNC 1500 with a clearing &nbsp; at 3750. The second, starting at 4 and
				// lasting 1, becomes SYNC 4000 and 5000.
				body = "<transcript>" + (name.equals("gap") ? "<text start=\"1\" dur=\"0.5\"/>" : "") + "<text start=\"1.5\" dur=\"2.25\">" + lang + name + " one</text>"
						+ "<text start=\"4\" dur=\"1\">" + lang + name + " two</text></transcript>";
			}
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream out = ex.getResponseBody()) { out.write(b); }
		});
		server.start();
		timedText = "http://127.0.0.1:" + server.getAddress().getPort() + "/timedtext?v=abc";
	}

	@After public void stopServer() {
		server.stop(0);
	}

	@Test public void tracksAreSavedAsSamiWithThePreferredLanguageFirst() throws Exception {
		File smi = new File(tmp.getRoot(), "Clip.smi");
		// "ko_KR" puts the ko track first. The en tracks follow, and the named CC track gets class
		// en1 with the name English(CC). The asr track appears nowhere in the expected file. The
		// title is the file name without .smi.
		assertTrue(new SubtitleDownloader(timedText).downloadSubtitles("ko_KR", smi.getPath(), timedText));
		String expected = "<sami>\n<head>\n<Title>Clip</Title>\n<style type='text/css'><!--\n"
				+ ".ko { Name:Korean; lang:ko; SAMIType:CC; }\n"
				+ ".en { Name:English; lang:en; SAMIType:CC; }\n"
				+ ".en1 { Name:English(CC); lang:en; SAMIType:CC; }\n"
				+ "--></style>\n</head>\n<body>\n"
				+ "<SYNC Start=1500><P class='ko'>ko one\n<SYNC Start=3750><P class='ko'>&nbsp;\n"
				+ "<SYNC Start=4000><P class='ko'>ko two\n<SYNC Start=5000><P class='ko'>&nbsp;\n"
				+ "<SYNC Start=1500><P class='en'>en one\n<SYNC Start=3750><P class='en'>&nbsp;\n"
				+ "<SYNC Start=4000><P class='en'>en two\n<SYNC Start=5000><P class='en'>&nbsp;\n"
				+ "<SYNC Start=1500><P class='en1'>enCC one\n<SYNC Start=3750><P class='en1'>&nbsp;\n"
				+ "<SYNC Start=4000><P class='en1'>enCC two\n<SYNC Start=5000><P class='en1'>&nbsp;\n"
				+ "</body>\n</sami>";
		assertEquals(expected, new String(Files.readAllBytes(smi.toPath()), StandardCharsets.UTF_8));
	}

	@Test public void anEmptyCueIsSkippedAndAFileThatCannotBeOpenedIsAFailure() throws Exception {
		// A single track given as lang|name|url is downloaded directly, without the list request.
		String track = "ja|Japanese|" + timedText + "&lang=ja&name=gap&type=track";
		File smi = new File(tmp.getRoot(), "Gap.smi");
		assertTrue(new SubtitleDownloader(timedText).downloadSubtitles("ja", smi.getPath(), track));
		String written = new String(Files.readAllBytes(smi.toPath()), StandardCharsets.UTF_8);
		// The written text is passed as the failure message, so a mismatch shows the whole file.
		assertTrue(written, written.contains("<SYNC Start=4000><P class='ja'>jagap two\n"));
		// The "none" folder does not exist, so the output file cannot be opened and
		// downloadSubtitles returns false.
		assertFalse(new SubtitleDownloader(timedText).downloadSubtitles("ja", tmp.getRoot() + "/none/Gap.smi", track));
	}
}
