/*
 * Dialog button handler whose onClick is empty, for a button that needs a listener but has no
 * action of its own.
 */
package com.torlatra.torrent.prof;

import android.content.DialogInterface;

class NoOpClickListener implements android.content.DialogInterface.OnClickListener {
    final AddTorrent torrent;

    NoOpClickListener(AddTorrent torrent) {
        this.torrent = torrent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
