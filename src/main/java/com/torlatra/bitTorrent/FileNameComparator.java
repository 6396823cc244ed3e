/*
 * Orders FileEntry objects by their name field using String.compareTo, which compares UTF-16 code
 * units, so uppercase letters sort before lowercase ones.
 */
package com.torlatra.bitTorrent;

import java.util.Comparator;

class FileNameComparator implements Comparator {
    final DownloadInfo.FileInfoStack stack;

    FileNameComparator(DownloadInfo.FileInfoStack stack) {
        this.stack = stack;
    }

    @Override
    public int compare(Object a, Object b) {
        return compareNames((FileEntry) a, (FileEntry) b);
    }

    public int compareNames(FileEntry a, FileEntry b) {
        return a.name.compareTo(b.name);
    }
}
