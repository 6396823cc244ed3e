package com.torlatra.torrent;

import com.torlatra.bitTorrent.DownloadInfo;

/**
 * Copies a FileInfoPack and also carries index, fileIndex and name, so a list row can be traced
 * back to its file.
 */
class FileInfoPackEx extends DownloadInfo.FileInfoPack {
    int index;
    int fileIndex;
    String name;

    /**
     * Create duplicate FileInfoPack Object and store file index/directory index for easy identification
     */
    FileInfoPackEx(DownloadInfo.FileInfoPack value, String name, int index, int fileIndex) {
        super(value.getPath(), value.getSize(), value.getDownloadedSize());
        // Priority is not a constructor argument, so it is copied separately to match the source.
        super.setPriority(value.getPriority());
        this.index = index;
        this.fileIndex = fileIndex;
        this.name = name;
    }
}
