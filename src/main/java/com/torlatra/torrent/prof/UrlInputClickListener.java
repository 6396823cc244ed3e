/*
 * Handles confirmation of the URL input dialog. A magnet link goes straight to AddTorrent as the
 * intent data. Any other text is downloaded by DownloadTorrentTask, which reads the same urlText
 * and shows progressDialog.
 */
package com.torlatra.torrent.prof;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.torlatra.atorrent.utils.MagnetLink;

class UrlInputClickListener implements DialogInterface.OnClickListener {
    final MainView mainView;
    final ProgressDialog progressDialog;
    final EditText urlText;

    UrlInputClickListener(MainView mainView, ProgressDialog progressDialog, EditText editText) {
        this.mainView = mainView;
        this.progressDialog = progressDialog;
        this.urlText = editText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(MagnetLink.isMagnet(urlText.getText().toString())) {
            Intent i = new Intent(mainView, AddTorrent.class);
            i.setData(Uri.parse(urlText.getText().toString()));
            mainView.startActivityForResult(i, MainView.REQUEST_ADD_TORRENT);
        }
        else new DownloadTorrentTask(this).execute();
    }
}
