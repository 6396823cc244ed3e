/*
 * Dialog button handler. When MainView is running it opens the details screen for the download
 * that matches the torrent's existingUri, then closes AddTorrent; without MainView it only closes
 * AddTorrent.
 */
package com.torlatra.torrent.prof;

import android.content.DialogInterface;
import android.content.Intent;

class OpenMainClickListener implements android.content.DialogInterface.OnClickListener {
    final AddTorrent torrent;

    OpenMainClickListener(AddTorrent torrent) {
        this.torrent = torrent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (MainView.instance != null) {
            if (MainView.instance == null) {
                Intent intent = new Intent(torrent, MainView.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                torrent.startActivity(intent);
            }
            MainView.instance.handlingIntentUri = false;
            // The download is looked up in the shared all-downloads adapter by existingUri.
            MainView.instance.openDetailsActivity(MainView.getAllAdapter().findDownload(torrent.existingUri));
            torrent.closeActivity();
            return;
        } else {
            torrent.closeActivity();
            return;
        }
    }
}
