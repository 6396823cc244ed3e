/*
 * Orders FileInfoPackEx rows by display name with String.compareTo, so the order is
 * case-sensitive, for example "Z.txt" before "a.txt"; FileTreeAdapter uses it to sort the files
 * inside each folder.
 */
package com.torlatra.torrent.prof;

import java.util.Comparator;

class FileInfoNameComparator implements Comparator {

    final FileTreeAdapter adapter;

    FileInfoNameComparator(FileTreeAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int compare(Object ob1, Object ob2) {
        return compareNames((FileInfoPackEx)ob1, (FileInfoPackEx)ob2);
    }


    public int compareNames(FileInfoPackEx f1, FileInfoPackEx f2) {
        return f1.name.compareTo(f2.name);
    }
}
