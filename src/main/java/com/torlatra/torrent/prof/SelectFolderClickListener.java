package com.torlatra.torrent.prof;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import java.io.File;

/**
 * The picker's "select" button: returns the current folder under "path". A folder that can't be
 * written is refused, except as a source to share.
 */
class SelectFolderClickListener implements View.OnClickListener {
    final FileDialog fileDialog;

    SelectFolderClickListener(FileDialog fileDialog) {
        this.fileDialog = fileDialog;
    }

    @Override
    public void onClick(View v) {
        if (!fileDialog.selectSourceMode && !new File(fileDialog.currentPath).canWrite()) {
            new AlertDialog.Builder(fileDialog)
                    .setMessage(R.string.not_have_write)
                    .setNegativeButton(R.string.cancel, new DialogCancelListener(this))
                    .show();
            return;
        }
        Intent result = new Intent();
        result.putExtra("path", fileDialog.currentPath);
        fileDialog.setResult(fileDialog.selectSourceMode ? CreateTorrentActivity.selectSourceRequest : Activity.RESULT_OK,
                result);
        fileDialog.finish();
    }
}
