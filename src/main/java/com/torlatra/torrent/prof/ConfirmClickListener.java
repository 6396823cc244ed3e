package com.torlatra.torrent.prof;

import android.content.DialogInterface;

class ConfirmClickListener implements android.content.DialogInterface.OnClickListener {
    final AddTorrent torrent;

    ConfirmClickListener(AddTorrent atorrent) {
        torrent = atorrent;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        // Any exception from cancel() is swallowed, so the activity still finishes.
        try {
            dialoginterface.cancel();
        } catch (Exception _ex) {
        }
        // This goes through the static AddTorrent.instance, not the stored torrent field.
        AddTorrent.instance.finishWithResult(true);
    }
}
