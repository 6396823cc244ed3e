/*
 * Dialog button handler that cancels its dialog and ends the add flow with a positive result.
 */
package com.torlatra.torrent.prof;

import android.content.DialogInterface;

class ConfirmClickListener implements android.content.DialogInterface.OnClickListener {
    final AddTorrent torrent;

    ConfirmClickListener(AddTorrent torrent) {
        this.torrent = torrent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            dialog.cancel();
        } catch (Exception _ex) {
        }
        // This goes through the static AddTorrent.instance, so that instance must be set when the
        // button is pressed.
        AddTorrent.instance.finishWithResult(true);
    }
}
