/*
 * Dialog button handler that cancels its dialog and finishes the AddTorrent activity.
 */
package com.torlatra.torrent.prof;

import android.content.DialogInterface;

class FinishClickListener implements android.content.DialogInterface.OnClickListener {
    final AddTorrent torrent;

    FinishClickListener(AddTorrent torrent) {
        this.torrent = torrent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Errors from cancel() are swallowed so the activity still finishes.
        try {
            dialog.cancel();
        } catch (Exception _ex) {
        }
        torrent.finish();
    }
}
