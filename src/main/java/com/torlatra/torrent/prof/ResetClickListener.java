package com.torlatra.torrent.prof;

import android.content.DialogInterface;

class ResetClickListener implements android.content.DialogInterface.OnClickListener {
    final AddTorrent torrent;

    ResetClickListener(AddTorrent atorrent) {
        torrent = atorrent;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        // Finishes with a false result and does not cancel the dialog first.
        torrent.finishWithResult(false);
    }
}
