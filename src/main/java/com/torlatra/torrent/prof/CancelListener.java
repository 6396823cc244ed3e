/*
 * Reacts to its dialog being cancelled by closing AddTorrent through closeActivity rather than a
 * plain finish().
 */
package com.torlatra.torrent.prof;

import android.content.DialogInterface;

class CancelListener implements android.content.DialogInterface.OnCancelListener {
    final AddTorrent torrent;

    CancelListener(AddTorrent torrent) {
        this.torrent = torrent;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        torrent.closeActivity();
    }
}
