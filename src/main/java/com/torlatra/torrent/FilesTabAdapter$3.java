/*
 * Handles a tap on a file's options control by handing the download id, a folder path and the file
 * name from the view's tag to the adapter's options listener.
 */
package com.torlatra.torrent;

import android.view.View;

import java.io.File;

/**
 * Listener for clicking on the item holding the options for the file.
 */

class FilesTabAdapter$3 implements View.OnClickListener {
    final FilesTabAdapter adapter;

    FilesTabAdapter$3(FilesTabAdapter adapter) {
        this.adapter = adapter;
    }

    public void onClick(View v) {
        String name = (String)v.getTag();
        String path = this.adapter.downloadInfo.getDownloadPath();
        // Falls back to the default path when the download path does not exist on disk.
        if(!(new File(path)).exists()) {
            path = this.adapter.downloadInfo.getDefaultPath();
        }

        // With no options listener set, the tap does nothing.
        if(this.adapter.optionsListener != null) {
            this.adapter.optionsListener.onFileOptions(this.adapter.downloadInfo.getId(), path, name);
        }

    }
}
