package com.torlatra.torrent.prof;

import com.torlatra.bitTorrent.DownloadInfo;

/**
 * Copies a FileInfoPack and also carries level, fileIndex and name, so a list row can be traced
 * back to its file.
 */
class FileInfoPackEx extends DownloadInfo.FileInfoPack {
    int level;
    int fileIndex;
    String name;
    /**
     * Create duplicate FileInfoPack Object and store file index/directory index for easy identification
     */
    FileInfoPackEx(DownloadInfo.FileInfoPack value, String name, int level, int fileIndex) {
        // The copy constructor brings the selection and priority along with path and size.
        super(value);
        this.level = level;
        this.fileIndex = fileIndex;
        this.name = name;
    }

    /** Folder rows are built with size -1. */
    boolean isFolder() {
        return hasUnknownSize();
    }

    boolean isChecked() {
        return isSelected();
    }

    void setChecked(boolean checked) {
        setSelected(checked);
    }
}
