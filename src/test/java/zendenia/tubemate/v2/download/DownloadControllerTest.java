/*
 * Checks DownloadController.start against the free space ShadowStatFs reports for the download
 * folder, and against the MP3 warning dialog. The folder comes from the pref_folder (and
 * pref_folder_audio) preferences, which point at a temporary folder. A request that passes is
 * handed to the callback, which collects it in started. A refused one only shows a dialog and
 * never reaches the callback.
 */
package zendenia.tubemate.v2.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import com.valrolin.util.PrefsHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zendenia.tubemate.model.VideoInfo;
import zendenia.tubemate.v4.R;

@RunWith(RobolectricTestRunner.class)
public class DownloadControllerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test public void aRequestGoesOnOnlyWithRoomForIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File dir = tmp.newFolder("Video");
		PrefsHelper.getInstance(app, null).putString("pref_folder", dir.getPath()).commit();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The controller gets the app theme through the wrapper, and its dialogs are built from
		// that context.
		DownloadController controller = new DownloadController(new ContextThemeWrapper(activity, R.style.AppTheme));

		VideoInfo video = new VideoInfo(2, "clip");
		video.channel = "Clip";
		// Format 18 with a bitrate of 1000000 is what the first test's comments size at about 1.5
		// MB for this clip.
		video.addFormatWithBitrate(18, "http://127.0.0.1/v.mp4", "mp4", false, 1000000);
		ArrayList<VideoInfo> items = new ArrayList<>(Collections.singletonList(video));
		List<DownloadRequest> started = new ArrayList<>();

		// 40 KB free for about 1.5 MB: the no-space notice, and the request is dropped
		ShadowStatFs.registerStats(dir, 100, 10, 10);
		// start returns true even when the request is dropped for lack of space, so the empty
		// started list is what shows the drop.
		assertTrue(controller.start(new DownloadRequest(items, 18), started::add));
		shadowOf(Looper.getMainLooper()).idle();
		// Only the start of the message is checked, since the no_space_left text may be followed
		// by more.
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertTrue(message.getText().toString().startsWith(app.getString(R.string.no_space_left)));
		assertTrue(started.isEmpty());

		// with room, the request goes on to the download
		ShadowStatFs.registerStats(dir, 1000, 1000, 1000);
		// A new request object is used so that the equality check below proves this very request
		// was passed on.
		DownloadRequest request = new DownloadRequest(items, 18);
		assertTrue(controller.start(request, started::add));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList(request), started);
	}

	@Test public void everyItemCountsForRoomAndNoToTheMp3WarningDropsTheRequest() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File dir = tmp.newFolder("Video");
		PrefsHelper.getInstance(app, null).putString("pref_folder", dir.getPath()).putString("pref_folder_audio", dir.getPath()).commit();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DownloadController controller = new DownloadController(new ContextThemeWrapper(activity, R.style.AppTheme));
		ArrayList<VideoInfo> items = new ArrayList<>();
		for (String id : new String[] {"a", "b"}) {
			VideoInfo video = new VideoInfo(2, id);
			video.addFormatWithBitrate(18, "http://127.0.0.1/" + id + ".mp4", "mp4", false, 1000000);
			// Each item also offers an mp3 format, 100018 at bitrate 1000, which the last part of
			// the test asks for.
			video.addFormatWithBitrate(100018, "http://127.0.0.1/" + id + ".mp4", "mp3", false, 1000);
			items.add(video);
		}
		List<DownloadRequest> started = new ArrayList<>();

		// 2 MB free for two items of about 1.5 MB each: the no-space notice
		ShadowStatFs.registerStats(dir, 1000, 500, 500);
		// Either item alone would fit in 2 MB; the notice appears only because the sizes of both
		// items are counted together.
		assertTrue(controller.start(new DownloadRequest(items, 18), started::add));
		shadowOf(Looper.getMainLooper()).idle();
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertTrue(message.getText().toString().startsWith(app.getString(R.string.no_space_left)));
		assertTrue(started.isEmpty());

		// No to the MP3 warning ends that request, and the next one is taken
		assertTrue(controller.start(new DownloadRequest(items, 100018), started::add));
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(started.isEmpty());
		// After the declined warning, the controller accepts a new request and start returns true
		// again.
		assertTrue(controller.start(new DownloadRequest(items, 100018), started::add));
	}
}
