package com.torlatra.torrent.prof;

import android.content.DialogInterface;

/**
 * Only closes the dialog. The activity keeps running.
 */
class DismissClickListener implements android.content.DialogInterface.OnClickListener {
    final AddTorrent torrent;

    DismissClickListener(AddTorrent atorrent) {
        torrent = atorrent;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        // cancel() also fires any OnCancelListener set on the dialog.
        try {
            dialoginterface.cancel();
        } catch (Exception _ex) {
        }
    }
}
