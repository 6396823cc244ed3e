package com.torlatra.torrent.prof;

import android.content.DialogInterface;

/**
 * Cancelling the dialog by any route closes the whole activity.
 */
class CancelListener implements android.content.DialogInterface.OnCancelListener {
    final AddTorrent torrent;

    CancelListener(AddTorrent atorrent) {
        torrent = atorrent;
    }

    @Override
    public void onCancel(DialogInterface dialoginterface) {
        torrent.closeActivity();
    }
}
