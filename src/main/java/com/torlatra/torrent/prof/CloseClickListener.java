package com.torlatra.torrent.prof;

import android.content.DialogInterface;

/**
 * Only closes the dialog. Any exception from cancel() is ignored.
 */
class CloseClickListener implements android.content.DialogInterface.OnClickListener {
    final AddTorrent torrent;

    CloseClickListener(AddTorrent atorrent) {
        torrent = atorrent;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        try {
            dialoginterface.cancel();
        } catch (Exception _ex) {
        }
    }
}
