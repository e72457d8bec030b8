/*
 * Hands media jobs to an external converter app by explicit intent. convertItem asks
 * getConverterState whether the selected package is installed and new enough. Only in state 1 does
 * it build input, output and metadata strings from the command and item and call launchConverter,
 * which starts the activity and logs rather than throws on failure.
 */
package zendenia.tubemate;

import android.content.Context;
import android.content.Intent;

import com.valrolin.util.DeviceUtils;
import com.valrolin.util.Logger;
import com.valrolin.util.PrefsHelper;

import zendenia.tubemate.model.DownloadItem;
import zendenia.tubemate.v4.R;

import java.io.File;

public class ConverterLauncher {
	
	/**
	 * DEL_INPUT is put only when false. Package index 0 opens .MainActivity and any other index
	 * opens .BaseActivity.
	 */
	public static void launchConverter(Context cx, int id, int cmd, String input, String output, String meta, boolean deleteInput) {
		try {
				Intent i = new Intent("EXTERN_CONVERT");
				i.putExtra("CMD", cmd);
				i.putExtra("ID", id);
				i.putExtra("PKG", AppConfig.packageName);
				i.putExtra("ACTIVITY", "TubeMate");
				i.putExtra("INPUT", input);
				if (output != null) i.putExtra("OUTPUT", output);

				if (meta != null) i.putExtra("META", meta);
				if (deleteInput == false) {
					i.putExtra("DEL_INPUT", deleteInput);
				}
				i.setClassName(AppConfig.mcPackages[AppConfig.mcIndex], AppConfig.mcPackages[AppConfig.mcIndex] + (AppConfig.mcIndex == 0 ? ".MainActivity" : ".BaseActivity"));
				PrefsHelper prefs = PrefsHelper.currentInstance();
				i.putExtra("USE_SHINE", prefs.getBoolean("pref_mc_mp3_shine", true));
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				cx.startActivity(i);
				// While the stored counter is below 1, each launch lowers it by one: 0, then -1,
				// then -2.
				int ffmpf = prefs.getInt("l.ffmpf", 0);
				if (ffmpf < 1) {
					prefs.putInt("l.ffmpf", --ffmpf).commit();
				}
		} catch (Exception e) {
			Logger.logError(e);
		}
	}
	
	/**
	 * Returns the state in every case: -1 missing, 0 outdated, 1 ready. cmd 0 never launches.
	 */
	public static int convertItem(Context cx, int cmd, DownloadItem item) {
		int cs = getConverterState(cx);
		if (cs == 1) {
			String input = null;
			String output = null;
			String meta = null;
			PrefsHelper prefs = PrefsHelper.getDefaultInstance(cx);
			boolean useAlbumArt = prefs.getBoolean("pref_album_art", true);
			
			// Merges base.m4v and base.m4a, joined by a colon, into the item's path, and is sent
			// as command -2.
			if (cmd > 0) {
				input = String.format("%s/%s.%s:%s/%s.%s", item.folder, item.getBaseName(), cx.getString(R.string.ext_m4v), item.folder, item.getBaseName(), cx.getString(R.string.ext_m4a));
				output = item.getFullPath();
				cmd = - 2;
			} else if (cmd == -9) {
				input = item.getFullPath();
				output = item.getFullPath().substring(0, item.getFullPath().lastIndexOf('.')) + ".mp4"; 
			} else if (cmd == -8) {
				int i = 0;
				String files = "";
				String path;
				while (true) {
					path = String.format("%s/%s_%d.%s", item.folder, item.getBaseName(), i++, item.getExtension());
					if (!(new File(path)).exists()) break;
					files += path + ":";
				}
				input = files.substring(0, files.length() - 1);
				output = item.getFullPath();
			} else {
				input = item.getFullPath();
				// Output goes to the audio folder under the base name. -7 is the only command that
				// keeps its input file.
				if (cmd == -7) {
					output = String.format("%s/%s", prefs.getString("pref_folder_audio", AppConfig.storageRoot + "/mp3"), item.getBaseName());
					if (useAlbumArt) {
						meta = String.format("|-metadata|art_uri=%s", item.getThumbnailPath());	
					}
				}
			}
			// When metadata exists it replaces any meta built above, including the thumbnail
			// art_uri set for -7. Art then comes from getThumbnailUrl().
			if (item.metadata != null) {
				meta = (item.metadata.title != null ? String.format("|-metadata|title=%s", item.metadata.title) : "")
						+ (item.metadata.album != null ? String.format("|-metadata|album=%s", item.metadata.album) : "")
						+ (item.metadata.artist != null ? String.format("|-metadata|artist=%s", item.metadata.artist) : "")
						+ (useAlbumArt && item.getThumbnailUrl() != null ? String.format("|-metadata|art_uri=%s", item.getThumbnailUrl()) : "");
			}
			if (cmd != 0) {
				launchConverter(cx, item.id, cmd, input, output, meta, cmd != -7);
			}
		}
		return cs;
	}

	/**
	 * Returns 1 when the installed version reaches minVersions for the selected index.
	 */
	public static int getConverterState(Context cx) {
		int result;
		int pkgVersion = DeviceUtils.getVersionCode(cx, AppConfig.mcPackages[AppConfig.mcIndex]);
		if (pkgVersion == 0) {
			result = -1; // not installed
		} else {
			result = (pkgVersion >= AppConfig.minVersions[AppConfig.mcIndex]) ? 1 : 0;
		}
		return result;
	}

}
