/*
 * Loads a Torrent for the first DownloadInfo passed to execute, on the AsyncTask background
 * thread. A decoding or I/O error is printed and the task's result is null, so the consumer of
 * that result has to accept null.
 */
package com.torlatra.torrent.prof.ClientService;

import android.os.AsyncTask;

import com.torlatra.bitTorrent.BEncoding.BEncodingException;
import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.Torrent;

import java.io.IOException;

class LoadTorrentTask extends AsyncTask<DownloadInfo, Integer, Torrent> {
    final TorrentService service;

    LoadTorrentTask(TorrentService service) {
        this.service = service;
    }

    @Override
    protected Torrent doInBackground(DownloadInfo... params) {
        try {
            return Torrent.load(params[0], service);
        } catch (BEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
