/*
 * Orders downloads by ascending queue position, so a list sorted with it follows the queue.
 */
package com.torlatra.torrent.prof;

import com.torlatra.bitTorrent.DownloadInfo;

import java.util.Comparator;

public class DownloadInfoComparator implements Comparator {

    final DownloadInfoAdapter adapter;

    public DownloadInfoComparator(DownloadInfoAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int compare(Object object1, Object object2) {
        return compareInfo((DownloadInfo) object1, (DownloadInfo) object2);
    }

    public int compareInfo(DownloadInfo info1, DownloadInfo info2) {
        long pos1 = info1.getQueuePosition();
        long pos2 = info2.getQueuePosition();
        // Compares instead of subtracting, so two long values need no int cast. For example,
        // positions -1 and 3 give -1, so -1 sorts first, and equal positions give 0.
        return pos1 == pos2 ? 0 : pos1 < pos2 ? -1 : 1;
    }

}
