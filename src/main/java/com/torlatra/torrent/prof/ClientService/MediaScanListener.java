/*
 * Adds a download's selected files to the Android media store. The caller sets pendingCount to the
 * number of selected files, stores a new connection in scanner and connects. Once connected, each
 * selected file is queued for scanning, and each completion lowers the count until zero
 * disconnects.
 */
package com.torlatra.torrent.prof.ClientService;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.torlatra.bitTorrent.DownloadManager;

class MediaScanListener implements MediaScannerConnection.MediaScannerConnectionClient {
        final TorrentSessionManager manager;
        final DownloadManager download;
        public MediaScannerConnection scanner;
        /**
         * Must equal the number of scanFile calls made in onMediaScannerConnected, or the
         * connection is released early or never.
         */
        public int pendingCount;
        MediaScanListener(TorrentSessionManager manager_, DownloadManager download) {
                manager = manager_;
                this.download = download;
                scanner = null;
        }
        @Override
        public void onMediaScannerConnected() {
              for(int i = 0; i< download.getTorrent().getInfo().getFileCount(); i++)
              {
                      if(download.getTorrent().getInfo().getFile(i).getSelected() ) {
                              Log.i("media_scan", "started for: " + download.getFilePath(i));
                              scanner.scanFile(download.getFilePath(i), null);
                      }
              }
        }
        @Override
        public void onScanCompleted(String path, Uri uri) {
              pendingCount--;
              // uri is null when the file could not be scanned
              Log.i("media_scan", "scan complete; path: " + path + "; uri: " + uri + "; left: " + pendingCount);
              if(pendingCount == 0)
                      scanner.disconnect();
        }
}
