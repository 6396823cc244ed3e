package com.torlatra.torrent.prof;

import android.content.DialogInterface;

class CancelAndFinishListener implements android.content.DialogInterface.OnClickListener {

    final AddTorrent torrent;

    CancelAndFinishListener(AddTorrent atorrent) {
        torrent = atorrent;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        // Any exception from cancel() is swallowed, so finish() always runs.
        try {
            dialoginterface.cancel();
        } catch (Exception _ex) {
        }
        torrent.finish();
    }
}
