/*
 * Dialog button handler that only cancels its dialog and leaves the AddTorrent screen as it is.
 */
package com.torlatra.torrent.prof;

import android.content.DialogInterface;

class DismissClickListener implements android.content.DialogInterface.OnClickListener {
    final AddTorrent torrent;

    DismissClickListener(AddTorrent torrent) {
        this.torrent = torrent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A failing cancel() is ignored.
        try {
            dialog.cancel();
        } catch (Exception _ex) {
        }
    }
}
