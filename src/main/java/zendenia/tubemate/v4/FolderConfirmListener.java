package zendenia.tubemate.v4;

import android.content.DialogInterface;

import zendenia.tubemate.helpers.DialogHelper;

/**
 * Handles the external-storage warning. Any button other than the negative one moves the items
 * through the owning callback, and the don't-show-again flag is not used here.
 */
class FolderConfirmListener extends DialogHelper.CheckBoxDialogListener {
    final FolderChooserCallback owner;
    final String folder;

    FolderConfirmListener(FolderChooserCallback owner, String path) {
        this.owner = owner;
        this.folder = path;
    }

    @Override
    public void onConfirm(int which, boolean dontShowAgain) {
        if (which != DialogInterface.BUTTON_NEGATIVE) {
            this.owner.moveItems(this.folder);
        }
    }
}
