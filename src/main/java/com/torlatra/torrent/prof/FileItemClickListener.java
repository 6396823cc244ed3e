/*
 * Handles a tap on a file dialog row. The parent entry and directories navigate the dialog and
 * clear any multi-select choices. A plain file either opens AddTorrent for it or returns its path
 * as the dialog's result, depending on which mode is set.
 */
package com.torlatra.torrent.prof;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;

class FileItemClickListener implements AdapterView.OnItemClickListener {
    final FileDialog dialog;

    FileItemClickListener(FileDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos,
                            long id) {
        // The tapped row's check is flipped only when the list reports checked positions.
        if (dialog.fileList.getCheckedItemPositions() != null) {
            dialog.fileList.setItemChecked(pos,
                    dialog.fileList.getCheckedItemPositions().get(pos) ? false : true);
        }

        File file = (File) dialog.fileAdapter.getItem(pos);
        // Set before any branching, so even a directory or the parent entry becomes selectedFile.
        dialog.selectedFile = file;
        // The parent entry is matched by name and resolves to the parent of currentPath, not of
        // the listed file.
        if (file.getName().equals(FileDialog.parentDirName)) {
            dialog.navigateTo(new File(dialog.currentPath).getParentFile()
                    .getPath());

            if (dialog.multiSelect) {
                dialog.fileList.clearChoices();
                dialog.updateSelection(-1, false);
            }
        } else if (file.isDirectory()) {
            dialog.navigateTo(file.getPath());

            if (dialog.multiSelect) {
                dialog.fileList.clearChoices();
                dialog.updateSelection(-1, false);
            }
        } else if (dialog.addTorrentMode) {
            Intent intent = new Intent(dialog, AddTorrent.class);
            intent.setData(Uri.parse(file.getPath()));
            intent.putExtra("from_main", true);
            // AddTorrent is started for a result under MainView.REQUEST_ADD_TORRENT, and the
            // dialog stays open.
            dialog.startActivityForResult(intent, MainView.REQUEST_ADD_TORRENT);
            ((aTorrent) dialog.getApplication())
                    .getTracker()
                    .a(new com.google.android.gms.analytics.g()
                            .a("AddTorrent")
                            .b("OpenAddTorrentActivity")
                            .c("torrentfile: " + file.getPath()).a());
        } else if (dialog.selectSourceMode) {
            Intent intent = new Intent();
            intent.putExtra("path", file.getPath());
            // The request constant is passed as the result code, and the chosen path goes back
            // under the "path" extra before the dialog closes.
            dialog.setResult(CreateTorrentActivity.selectSourceRequest, intent);
            dialog.finish();
        }
    }
}
