/*
 * Handler callback for the outcome of a torrent download. It clears downloadUrl, stores the
 * "error" text, hides the progress bar, then reloads the torrent info.
 */
package com.torlatra.torrent.prof;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class ErrorMessageHandler
    implements Handler.Callback {

    final AddTorrent torrent;

    ErrorMessageHandler(AddTorrent torrent) {
        this.torrent = torrent;
    }

    @Override
    public boolean handleMessage(Message message) {
        torrent.downloadUrl = false;
        torrent.errorMessage = message.getData().getString("error");
        torrent.findViewById(R.id.progressbarLayout).setVisibility(View.GONE);
        torrent.loadTorrentInfo();
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }
}
