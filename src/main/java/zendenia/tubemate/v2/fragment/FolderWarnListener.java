/*
 * Handles the answer to the external-storage warning dialog: any button other than the negative
 * one saves the chosen folder through the FolderPickListener that opened the dialog.
 */
package zendenia.tubemate.v2.fragment;

import android.content.DialogInterface;

import zendenia.tubemate.helpers.DialogHelper;

class FolderWarnListener extends DialogHelper.CheckBoxDialogListener {
	final FolderPickListener parent;
	final String folder;

	FolderWarnListener(FolderPickListener parent, String folder) {
		this.parent = parent;
		this.folder = folder;
	}

	@Override
	public void onConfirm(int whichButton, boolean isChecked) {
		if (whichButton != DialogInterface.BUTTON_NEGATIVE) {
			parent.saveFolder(folder);
		}
	}
}
