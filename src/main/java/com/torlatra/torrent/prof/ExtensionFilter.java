/*
 * Lets a directory listing keep only names that end with the file dialog's fileExtension. The
 * match is case-sensitive, and the extension is read again at each call.
 */
package com.torlatra.torrent.prof;

import java.io.File;
import java.io.FilenameFilter;

class ExtensionFilter implements FilenameFilter {
    final FileDialog dialog;

    ExtensionFilter(FileDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith(dialog.fileExtension);
    }
}
