package com.torlatra.torrent.prof;

import com.torlatra.bitTorrent.DownloadInfo;

/**
 * The open details overview as the service's pushes reach it.
 */
public interface DetailsUpdateListener {
    int getTorrentId();

    void showInfo(DownloadInfo info);

    void showSpeeds(long downRate, long upRate);

    void showSeedsAndPeers(int seeds, int totalSeeds, int totalPeers);
}
