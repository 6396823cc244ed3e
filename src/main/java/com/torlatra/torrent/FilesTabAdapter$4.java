/*
 * Handles a tap on a file's checkbox by passing the box's new checked state, for the file captured
 * at construction, to the adapter's setFileChecked with both trailing flags false.
 */
package com.torlatra.torrent;

import android.view.View;
import android.widget.CheckBox;

/**
 * Listener for clicking on the checkbox of a file.
 */

class FilesTabAdapter$4 implements View.OnClickListener {
    final FilesTabAdapter adapter;
    final FileInfoPackEx fileInfo;

    FilesTabAdapter$4(FilesTabAdapter adapter, FileInfoPackEx fileInfo) {
        this.adapter = adapter;
        this.fileInfo = fileInfo;
    }

    public void onClick(View v) {
        boolean checked = ((CheckBox)v).isChecked();
        this.adapter.setFileChecked(this.fileInfo, checked, false, false);
    }
}
