/*
 * Fetches a .torrent file from the URL typed in the URL dialog and opens it in AddTorrent. The
 * progress dialog is shown before the background work and cancelled after it. The file always goes
 * to the same temp name in the external Download folder. Any failure sets mainView.downloadFailed,
 * which onPostExecute turns into dialog 1 before clearing the flag.
 */
package com.torlatra.torrent.prof;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadTorrentTask extends AsyncTask<Void, Void, Void> {
    final UrlInputClickListener urlInputListener;

    DownloadTorrentTask(UrlInputClickListener urlInputListener) {
        this.urlInputListener = urlInputListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        urlInputListener.progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        MainView mainView = urlInputListener.mainView;
        String path = Environment.getExternalStorageDirectory() + File.separator + "Download";
        File folder = new File(path);
        // The result of mkdir is ignored; whether the folder is usable is only found out when the
        // output stream is opened.
        folder.mkdir();
        File torrentFile = new File(folder, "aTorent_tempfile.torrent");
        // Removes any temp file left by an earlier run, so each download starts with no file.
        torrentFile.delete();
        FileOutputStream out = null;
        InputStream in = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urlInputListener.urlText.getText().toString()).openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            // getContentLength returns -1 when the server sends no length, and the size check
            // below rejects that.
            long length = connection.getContentLength();
            Log.d("Error....", "not error, lenght (bite)" + length);
            // only files of known size below 5 MB are downloaded
            if (length < 5242880L && length > 0L) {
                out = new FileOutputStream(torrentFile);
                in = connection.getInputStream();
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = in.read(buffer);
                    // read returns -1 at the end of the stream; a 0 is also treated as the end.
                    if (read <= 0) {
                        break;
                    }
                    out.write(buffer, 0, read);
                }
                out.close();
                in.close();
            } else {
                mainView.downloadFailed = true;
            }
        } catch (Exception e) {
            Log.d("Error....", e.toString());
            mainView.downloadFailed = true;
        } finally {
            // Closes what a failed fetch or copy left open; a second close does nothing.
            try {
                if (out != null) out.close();
                if (in != null) in.close();
            } catch (IOException e) {
                Log.d("Error....", e.toString());
            }
        }
        // Reached after failures too; only the flag decides whether AddTorrent opens, with the
        // file path as its data.
        if (torrentFile != null && !mainView.downloadFailed) {
            Intent i = new Intent(mainView, AddTorrent.class);
            i.setData(Uri.parse(torrentFile.getPath()));
            mainView.startActivityForResult(i, MainView.REQUEST_ADD_TORRENT);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        urlInputListener.progressDialog.cancel();
        if (urlInputListener.mainView.downloadFailed) {
            urlInputListener.mainView.showDialog(1);
            // Clearing the flag after the dialog lets the next download start from a clean state.
            urlInputListener.mainView.downloadFailed = false;
        }
    }

}
