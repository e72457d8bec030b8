package zendenia.tubemate.v2.fragment;

import android.content.Intent;
import android.widget.Toast;

import com.valrolin.util.Logger;
import com.valrolin.util.directorychooser.DirectoryChooserFragment;
import zendenia.tubemate.AppConfig;
import zendenia.tubemate.helpers.DialogHelper;
import zendenia.tubemate.v4.R;
import zendenia.tubemate.v4.TubeMate;

import java.io.File;

/**
 * Takes the chooser result for one preference key. currentFolder is the value in effect when the
 * chooser opened.
 */
class FolderPickListener implements DirectoryChooserFragment.OnDirectoryChosenListener {
	final SettingsFragment fragment;
	final String key, currentFolder;

	FolderPickListener(SettingsFragment fragment, String key, String currentFolder) {
		this.fragment = fragment;
		this.key = key;
		this.currentFolder = currentFolder;
	}

	/**
	 * Saves only if the path is writable now. Success persists it, updates the summary, saves
	 * the settings file, then hands off to TubeMate with an "old => new" message and finishes. Otherwise a
	 * long toast appears and nothing is stored.
	 */
	public void saveFolder(String path) {
		try {
			File folder = new File(path);
			if (folder.canWrite()) {
				fragment.prefs.putString(key, path).commit();
				fragment.findPreference(key).setSummary(path);
				String msg = String.format("%s\n%s\n=>\n%s", fragment.getString(R.string.folder_has_been_changed), currentFolder, path);
				AppConfig.savePrefFile();
				Intent intent = new Intent(fragment.activity, TubeMate.class).setAction("tm.C").putExtra(Intent.EXTRA_UID, 10);
				intent.putExtra("msg", msg);
				fragment.startActivity(intent);
				fragment.activity.finish();
			} else {
				String str = String.format("[%s] %s\n%s", fragment.getString(R.string.error), fragment.getString(R.string.not_writable), path);
				Toast.makeText(fragment.activity, str, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Logger.logError(e);
		}
	}

	@Override
	public void onDirectoryChosen(int mountId, final String newpath, boolean writable) {
		// A null path, or the folder already in use, is ignored.
		if (newpath != null && !newpath.equals(currentFolder)) {
			if (writable) {
				// Warn first; the folder is removed when the app is uninstalled
				String msg = String.format("[%s]\n%s\n\n%s", fragment.getString(R.string.external_storage),
						fragment.getString(R.string.folder_will_be_deleted_when_uninstalling, fragment.getString(R.string.app_name)),
						newpath);
				// The dialog's check box is tied to the key "l.nm_ext_warn".
				new DialogHelper(fragment.activity).newBuilder().setMessage(msg, "l.nm_ext_warn", new FolderWarnListener(this, newpath))
						.setPositiveButton(android.R.string.ok).setNegativeButton(android.R.string.cancel).setTitle(R.string.warning_cap).show();
			} else {
				// Without the writable flag the path is saved at once, with no warning.
				saveFolder(newpath);
			}
		}
	}

	@Override
	public void onDirectoryChanged(int mountId, String newpath, boolean writable) {

	}
}
