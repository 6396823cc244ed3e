package com.torlatra.torrent.prof;

import com.torlatra.bitTorrent.DownloadInfo;

/**
 * The add-torrent screen as TorrentServiceClient talks to it.
 */
public interface AddTorrentCallback {
    /** The download the screen adds. */
    int getTorrentId();

    /** The .torrent or magnet link to load, or null. */
    String getTorrentPath();

    /** Loaded as a new download. */
    void setDownloadInfo(DownloadInfo download);

    /** Already known to the service. */
    void updateDownloadInfo(DownloadInfo download);

    void showLoadError(int errorCode);
}
