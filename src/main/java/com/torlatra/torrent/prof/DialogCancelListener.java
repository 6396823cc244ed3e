/*
 * Button handler that cancels the dialog it was pressed on and ignores any exception the cancel
 * throws; the owner it stores is not read here.
 */
package com.torlatra.torrent.prof;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener {

    final SelectFolderClickListener owner;

    DialogCancelListener(SelectFolderClickListener onSelectFolder) {
        owner = onSelectFolder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            dialog.cancel();
        }
        catch (Exception ignored) {
        }
    }
}
