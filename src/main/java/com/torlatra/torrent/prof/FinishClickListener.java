package com.torlatra.torrent.prof;

import android.content.DialogInterface;

/**
 * Closes the dialog, then finishes the activity.
 */
class FinishClickListener implements android.content.DialogInterface.OnClickListener {
    final AddTorrent torrent;

    FinishClickListener(AddTorrent atorrent) {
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
