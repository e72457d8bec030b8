/*
 * Turns a tap on a download item into an action id sent to a ResultCallback, either at once or
 * through a list dialog. onItemClick reports a play id directly unless the item's rank is 4; in
 * that case show builds a menu from the menuItems rows that fit the item and displays it with a
 * DialogHelper builder. The chosen row's id goes to the listener. The dialog field holds the open
 * menu until it is dismissed, so only one menu shows at a time. release drops the helper and the
 * listener, and the object is not usable after that.
 */
package zendenia.tubemate.helpers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import zendenia.tubemate.download.DownloadManager;
import zendenia.tubemate.model.DownloadItem;
import zendenia.tubemate.v4.R;

import java.util.ArrayList;

public class ActionMenuDialog extends ContextHolder
{
	private DialogHelper dialogs;
	private ResultCallback listener;
	private boolean allowEdit;

	private Dialog dialog;

	public ActionMenuDialog(Context context, ResultCallback listener, boolean allowEdit) {
		super(context);
		dialogs = new DialogHelper(context);
		this.listener = listener;
		this.allowEdit = allowEdit;
	}

	public void release() {
		dialogs.release();
		dialogs = null;
		listener = null;
	}

	public void onItemClick(View v, DownloadItem item) {
		// Any rank other than 4 skips the menu: audio extensions get id 1002 (play as music) and
		// all others get 1001 (play).
		if (item.rank != 4) {
			boolean asMusic = DownloadItem.isAudioExtension(item.getExtension());
			int id = asMusic ? 1002 : 1001;
			listener.onResult(id, item);
		}
		else {
			show(item);
		}
	}

	// id, caption, rank mask, type filter, audio filter, flv filter (the last two columns are not read here)
	public final int[][] menuItems = {
			{ 1011, R.string.pause, 4, 0, 0, 0, 0, 0 },
			{ 1010, R.string.resume, 2, 0, 0, 0, 0, 0 },
			{ 1014, R.string.postprocessing, 8, 0, 0, 0, 0, 0 },
			{ 1001, R.string.play, 7, 0, 0, 0, 0, 1 },
			{ 1002, R.string.play_as_music, 7, 0, -1, -1, 0, 1 },
			{ 1008, R.string.add_to_playlist, 1, 0, 0, 0, 0, 0 },
			{ 1030, R.string.open_website, 15, -1, 0, 0, 0, 1 },
			{ 2001, R.string.extract_audio, 1, 0, 0, 0, 0, 0 },
			{ 2002, R.string.edit, 1, 0, 1, 0, 0, 0 },
			{ 1025, R.string.move, 1, 0, 0, 0, 0, 0 },
			{ 1023, R.string.rename, 1, 0, 0, 0, 0, 0 },
			{ 1020, R.string.remove, 11, 0, 0, 0, 0, 0 },
			{ 1022, R.string.delete_caption, 1, 0, 0, 0, 0, 0 },
	};

	public void show(final DownloadItem item) {
		if (dialog != null) {
			return; // a menu is already showing
		}

		ArrayList<String> v = new ArrayList<>();
		// ids is filled in step with the captions, so the index the user clicks maps back to the
		// row's id.
		final ArrayList<Integer> ids = new ArrayList<>();
		int[] format;

		for (int[] menu : menuItems) {
			// A row applies when its rank mask shares a bit with item.rank; for example rank 2
			// matches resume (2), play (7), open website (15) and remove (11), but not pause (4).
			if ((item.rank & menu[2]) > 0) {
				// A filter value of -1 keeps the row only when the test is false, and any other
				// nonzero value keeps it only when the test is true: open website needs item.type
				// != 0, play as music needs a file that is neither audio nor flv, and edit needs
				// an audio extension.
				if (menu[3] != 0 && !((item.type == 0) ^ (menu[3] == -1)))
					continue;
				if (menu[4] != 0 && !(DownloadItem.isAudioExtension(item.getExtension()) ^ (menu[4] == -1)))
					continue;
				if (menu[5] != 0 && !(item.fileName.endsWith("flv") ^ (menu[5] == -1)))
					continue;
				format = DownloadManager.findFormatRow(item.quality);
				if (menu[0] == 1022 && item.enabled == false) // hidden unless the item is enabled
					continue;
				if (menu[2] == 7 && format != null && format[4] != 0 && item.rank != 1) // entries with rank mask 7 need format[4] == 0 unless rank is 1
					continue;
				if (menu[0] == 2001 && "mp3".equals(item.getExtension())) // hide extract menu if extension is mp3
					continue;

				ids.add(menu[0]);
				String caption = context.getString(menu[1]);
				if (menu[0] == 2001) {
					caption += "(MP3)"; // postfix extension
				}
				v.add(caption);
			}
		}

		String[] items = new String[v.size()];
		v.toArray(items);
		dialog = dialogs.newBuilder()
				.setHeader(item)
				.setItems(items, new android.content.DialogInterface.OnClickListener() {
					public void onClick(android.content.DialogInterface dialog, int which) {
						Integer id = ids.get(which);
						listener.onResult(id, item);
						// The field is dismissed rather than the callback's argument; both refer
						// to the same dialog.
						ActionMenuDialog.this.dialog.dismiss();
					}
				})
				.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
					public void onDismiss(android.content.DialogInterface dialog) {
						// Clearing the field lets show run again, whether the menu closed through
						// a choice or through cancel.
						ActionMenuDialog.this.dialog = null;
					}
				})
				.show();
	}
}
