package com.torlatra.torrent.prof.ClientService;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.LibTorrent;

/**
 * Creates a torrent from the bundle filled by CreateTorrentClient.createTorrent. The keys must
 * match, including the spelling "trakers". Afterwards it sends code 20 to the service itself.
 */
class CreateTorrentRunnable implements Runnable{
    final ServiceMessageHandler handler;
    final Bundle bundle;
    final DownloadInfo info;

    CreateTorrentRunnable(ServiceMessageHandler handler, Bundle bundle, DownloadInfo info) {
        this.handler = handler;
        this.bundle = bundle;
        this.info = info;
    }

    @Override
    public void run() {
        LibTorrent.instance.CreateTorrent(
                bundle.getString("source"),
                bundle.getString("parent"),
                bundle.getString("name"),
                bundle.getStringArray("web_seeds"),
                bundle.getStringArray("trakers"),
                bundle.getString("comment"),
                bundle.getInt("pieces_size"));

        // serviceMessenger wraps this same handler, so the message comes back to it as an add
        // (code 20) of the created file.
        Message msg = handler.obtainMessage(20);
        msg.getData().putInt("created_id", info.getInfoId());
        msg.getData().putString("torrent_file", info.getUri());
        msg.getData().putString("destinationFolder", info.getDestinationFolder());
        msg.getData().putBoolean("is_scaned", true);
        try {
            handler.torrentService.serviceMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
