/*
 * Checks that MediaLibrary builds DownloadItems from media store rows, served by a fake content
 * provider registered under the "media" authority. It also checks that updateMetadata writes tags
 * into an MP3 file that FileUtil.readTags reads back. MediaLibrary is a singleton whose first load
 * runs on its own thread, so library() waits on its loaded flag before handing it out.
 */
package zendenia.tubemate.v2.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.valrolin.media.FileUtil;
import com.valrolin.media.SongTags;
import com.valrolin.util.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zendenia.tubemate.AppConfig;
import zendenia.tubemate.model.DownloadItem;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** The media store's rows for videos and audios. */
	public static class FakeMediaStore extends ContentProvider {
		/**
		 * Set by the test before the provider is registered. Every query gets the same cursor
		 * object back, which lets the test check afterwards that the library closed it.
		 */
		public static MatrixCursor videos, audios;

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Any URI whose path contains /video/ gets the video rows; every other URI gets the
			// audio rows.
			return uri.getPath().contains("/video/") ? videos : audios;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private MediaLibrary library() throws Exception {
		PrefsHelper.getInstance(app, null);
		MediaLibrary lib = MediaLibrary.getInstance(app);
		// the first load runs on its own thread
		for (int i = 0; i < 200 && !lib.loaded; i++) Thread.sleep(20);
		// The wait gives up after about 4 s (200 × 20 ms) and returns the library even if loaded
		// is still false.
		return lib;
	}

	@Test
	public void mediaStoreRowsBecomeItems() throws Exception {
		MediaLibrary lib = library();
		FakeMediaStore.videos = new MatrixCursor(new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
				MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATE_ADDED });
		// Values follow the column order above. DATE_ADDED is in seconds, so 1600000000 is checked
		// against 1600000000000 ms, formatted in the app's locale.
		FakeMediaStore.videos.addRow(new Object[] { 11, "/sdcard/Movies/a.mp4", 1000, 5000, 1600000000L });
		FakeMediaStore.videos.addRow(new Object[] { 12, null, 1, 1, 1 });
		FakeMediaStore.videos.addRow(new Object[] { 13, "/sdcard/DCIM/Camera/b.mp4", 1, 1, 1 });
		FakeMediaStore.audios = new MatrixCursor(new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION,
				MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM });
		FakeMediaStore.audios.addRow(new Object[] { 21, "/sdcard/Music/x.mp3", 300, "X", 2000, 1600000000L, "Band", "LP" });
		FakeMediaStore.audios.addRow(new Object[] { 22, "/sdcard/Music/y.mp3", 400, "Y", 3000, 1600000000L, null, null });
		// Registering under the "media" authority routes the library's MediaStore queries to
		// FakeMediaStore.
		Robolectric.setupContentProvider(FakeMediaStore.class, "media");

		lib.loadVideos();
		lib.loadAudios();
		// the store's results are closed once read
		assertTrue(FakeMediaStore.videos.isClosed());
		assertTrue(FakeMediaStore.audios.isClosed());

		// a row without a path and a camera row are left out
		assertEquals(1, lib.getVideos().size());
		DownloadItem v = lib.getVideos().get(0);
		// The row's _ID ends up in startTime and its DURATION in endTime; the path is split into
		// fileName and folder.
		assertEquals(11, v.startTime);
		assertEquals("a.mp4", v.fileName);
		assertEquals("/sdcard/Movies", v.folder);
		assertEquals(1000, v.size);
		assertEquals(5000, v.endTime);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm", app.getResources().getConfiguration().locale)
				.format(new Date(1600000000000L)), v.date);

		assertEquals(2, lib.getAudios().size());
		DownloadItem x = lib.getAudios().get(0), y = lib.getAudios().get(1);
		assertEquals("X", x.metadata.title);
		assertEquals("LP", x.metadata.album);
		assertEquals("Band", x.metadata.artist);
		// With both artist and album, thumbName is artist_album ("Band_LP"). Without them, as for
		// y, it is the file name.
		assertEquals("Band_LP", x.thumbName);
		assertEquals("y.mp3", y.thumbName);
		assertEquals(3000, y.endTime);
	}

	@Test
	public void tagsWrittenToAnAudioFileAreReadBack() throws Exception {
		// a short silent MP3: MPEG-1 layer III frames, 128 kbit/s, 44.1 kHz, 417 bytes each
		File mp3 = new File(app.getFilesDir(), "song.mp3");
		try (FileOutputStream out = new FileOutputStream(mp3)) {
			byte[] frame = new byte[417];
			frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = (byte) 0x44;
			// 40 frames of 417 bytes make a 16680-byte file.
			for (int i = 0; i < 40; i++) out.write(frame);
		}
		AppConfig.mcPackages[AppConfig.mcIndex] = "converter.example";
		DownloadItem item = new DownloadItem(mp3.getPath());
		item.metadata = new SongTags("Morning", "First Album", "The Band");

		// The one-element array lets the callback hand its result out. The latch waits up to 20 s,
		// since the callback may come on another thread.
		final int[] result = { -1 };
		final CountDownLatch done = new CountDownLatch(1);
		library().updateMetadata(item, new MediaLibrary.ItemCallback() {
			@Override public void onResult(DownloadItem it, int r) { result[0] = r; done.countDown(); }
		});
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// A result of 0 is taken as success, and the file itself is then read to confirm the tags.
		assertEquals(0, result[0]);

		SongTags back = FileUtil.readTags(app, mp3.getPath());
		assertEquals("Morning", back.title);
		assertEquals("First Album", back.album);
		assertEquals("The Band", back.artist);
	}
}
