/*
 * Dialog button handler that only cancels its dialog and leaves the AddTorrent screen open.
 */
package com.torlatra.torrent.prof;

import android.content.DialogInterface;

class CloseClickListener implements android.content.DialogInterface.OnClickListener {
    final AddTorrent torrent;

    CloseClickListener(AddTorrent torrent) {
        this.torrent = torrent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any exception from cancel() is ignored.
        try {
            dialog.cancel();
        } catch (Exception _ex) {
        }
    }
}
