/*
 * Receives the directory chosen for moving downloads and moves each held item there through the
 * activity's download service. When the choice is app-specific external storage, it first shows a
 * warning that the folder is deleted on uninstall, keyed by "l.nm_ext_warn". FolderConfirmListener
 * performs the move once the warning is confirmed.
 */
package zendenia.tubemate.v4;

import com.valrolin.util.directorychooser.DirectoryChooserFragment;

import zendenia.tubemate.model.DownloadItem;

import java.util.List;

final class FolderChooserCallback implements DirectoryChooserFragment.OnDirectoryChosenListener {
    final TubeMate tubeMate;
    /**
     * Untyped list; each element is cast to DownloadItem when moved.
     */
    final List items;

    FolderChooserCallback(TubeMate tubeMate, List items) {
        this.tubeMate = tubeMate;
        this.items = items;
    }

    final void moveItems(String path) {
        // One exception ends the loop, so the remaining items are not moved and the error is
        // dropped.
        try {
            for (Object o : this.items) {
                this.tubeMate.downloadService.moveDownload((DownloadItem) o, path);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDirectoryChosen(int code, String path, boolean isAPP2SD) {
        if (isAPP2SD) {
            String title = this.tubeMate.getString(R.string.external_storage);
            String message = this.tubeMate.getString(R.string.folder_will_be_deleted_when_uninstalling, this.tubeMate.getString(R.string.app_name));
            // Renders as "[title]\nmessage\n\npath".
            message = String.format("[%s]\n%s\n\n%s", title, message, path);
            this.tubeMate.messenger.newBuilder()
                    .setMessage(message, "l.nm_ext_warn", new FolderConfirmListener(this, path))
                    .setPositiveButton(android.R.string.ok)
                    .setNegativeButton(android.R.string.cancel)
                    .setTitle(R.string.warning_cap)
                    .show();
        } else {
            moveItems(path);
        }
    }

    @Override
    public void onDirectoryChanged(int code, String path, boolean isAPP2SD) {
    }
}
