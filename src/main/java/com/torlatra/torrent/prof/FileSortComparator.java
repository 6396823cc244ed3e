/*
 * Sorts file dialog entries so directories come before files, each group ordered by lowercase
 * name.
 */
package com.torlatra.torrent.prof;

import java.io.File;
import java.util.Comparator;

class FileSortComparator implements Comparator {
    final FileDialog dialog;

    FileSortComparator(FileDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public int compare(Object object1, Object object2) {
        return compareFiles((File) object1, (File) object2);
    }

    public int compareFiles(File file1, File file2) {
        int res = 0;

        // For example, directory "b" sorts before file "a", and files "Beta" and "alpha" compare
        // as "beta" and "alpha", so "alpha" comes first.
        if (file1.isDirectory() == file2.isDirectory()) {
            res = file1.getName().toLowerCase()
                    .compareTo(file2.getName().toLowerCase());
        } else {
            res = file1.isDirectory() ? -1 : 1;
        }

        return res;
    }
}
