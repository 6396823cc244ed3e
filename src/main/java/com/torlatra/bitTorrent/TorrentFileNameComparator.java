/*
 * Orders FileEntry objects by name using String.compareTo, so uppercase letters sort before
 * lowercase ones. Torrent.getFileQueueOrder sorts with it.
 */
package com.torlatra.bitTorrent;

import java.util.Comparator;

class TorrentFileNameComparator implements Comparator
{

    final Torrent torrent;

    TorrentFileNameComparator(Torrent torrent)
    {
        this.torrent = torrent;
    }

    public int compare(Object arg0, Object arg1)
    {
        return compareByName((FileEntry) arg0, (FileEntry) arg1);
    }

    public int compareByName(FileEntry file1, FileEntry file2)
    {
        return file1.getName().compareTo(file2.getName());
    }
}
