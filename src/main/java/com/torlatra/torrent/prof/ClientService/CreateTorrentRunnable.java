package com.torlatra.torrent.prof.ClientService;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.LibTorrent;

/**
 * Creates a torrent from the bundle filled by CreateTorrentClient.createTorrent. The keys must
 * match, including the spelling "trakers". Afterwards it reports to the client with code 20.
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

        // The message is obtained from handler but sent to clientMessenger, so the client receives
        // it and handler never handles it.
        Message msg = handler.obtainMessage(20);
        msg.getData().putInt("created_id", info.getInfoId());
        msg.getData().putString("torrent_file", info.getUri());
        msg.getData().putString("destinationFolder", info.getDestinationFolder());
        msg.getData().putBoolean("is_scaned", true);
        try {
            handler.torrentService.clientMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
