package com.torlatra.torrent;

import android.content.Intent;
import android.view.View;

import com.torlatra.torrent.ClientService.OpenSingleFileActivity;

/**
 * Listener for clicking on the item holding the file name for the file. Will open the file in an intent.
 */
class FilesTabAdapter$1 implements View.OnClickListener {
    final FilesTabAdapter adapter;

    FilesTabAdapter$1(FilesTabAdapter adapter) {
        this.adapter = adapter;
    }

    public void onClick(View v) {
        // The view tag must hold the row position as an Integer; unboxing a missing tag throws.
        Integer row = (Integer)v.getTag();
        // Directories and unfinished files are ignored. Only a complete file's path is handed to
        // the activity that opens it.
        if(!this.adapter.getFileItem(row.intValue()).isDirectory()) {
            if(this.adapter.isFileComplete(this.adapter.getFileItem(row.intValue()).fileIndex)) {
                String path = this.adapter.getFilePath(this.adapter.getFileItem(row.intValue()).fileIndex);
                Intent openIntent = new Intent(this.adapter.context, OpenSingleFileActivity.class);
                openIntent.putExtra("path", path);
                this.adapter.context.startActivity(openIntent);
            }

        }
    }
}
