/*
 * Dialog button handler that ends AddTorrent with finishWithResult(false), without cancelling the
 * dialog itself.
 */
package com.torlatra.torrent.prof;

import android.content.DialogInterface;

class ResetClickListener implements android.content.DialogInterface.OnClickListener {
    final AddTorrent torrent;

    ResetClickListener(AddTorrent torrent) {
        this.torrent = torrent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        torrent.finishWithResult(false);
    }
}
