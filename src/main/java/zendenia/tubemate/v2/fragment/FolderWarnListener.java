package zendenia.tubemate.v2.fragment;

import android.content.DialogInterface;

import zendenia.tubemate.helpers.DialogHelper;

class FolderWarnListener extends DialogHelper.CheckBoxDialogListener {
	final FolderPickListener parent;
	final String folder;

	FolderWarnListener(FolderPickListener self, String path) {
		this.parent = self;
		this.folder = path;
	}

	@Override
	public void onConfirm(int whichButton, boolean isChecked) {
		// Any button other than negative, OK included, saves the folder. The check box state is
		// not used here.
		if (whichButton != DialogInterface.BUTTON_NEGATIVE) {
			parent.saveFolder(folder);
		}
	}
}
