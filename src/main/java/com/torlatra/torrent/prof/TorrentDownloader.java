/*
 * Fetches a .torrent file from a URL into external storage and reports the result back to
 * AddTorrent. The file is named after the download's info id in hex and is copied in chunks; when
 * the file exists afterwards, AddTorrent.uri points at it. In every case a message is sent to
 * AddTorrent's messageHandler, carrying an "error" string that is empty when no IOException
 * occurred.
 */
package com.torlatra.torrent.prof;

import android.net.Uri;
import android.os.Message;
import android.util.Log;

import com.torlatra.atorrent.utils.TorrentUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class TorrentDownloader implements Runnable {

    final AddTorrent torrent;
    final String url;

    TorrentDownloader(AddTorrent torrent, String url) {
        this.torrent = torrent;
        this.url = url;
    }

    @Override
    public void run() {
        String error = "";
        // The file name comes from the download id in hex, e.g. "<id>.torrent".
        String fileName = (new StringBuilder()).append(torrent.info.getInfoIdHex()).append(".torrent").toString();
        File file = new File(TorrentUtils.getExternalStorageDir(), fileName);
        InputStream inputstream = null;
        FileOutputStream fileoutputstream = null;
        try {
            URLConnection urlconnection = (new URL(url)).openConnection();
            // Only the connect timeout of 10 seconds is set here; reads keep the connection's
            // default timeout.
            urlconnection.setConnectTimeout(10000);
            inputstream = urlconnection.getInputStream();
            fileoutputstream = new FileOutputStream(file);
            // 0x4000 bytes is 16 KB per read.
            byte buffer[] = new byte[0x4000];
            // read returns -1 at end of stream, and the loop also stops on a read of 0.
            for (int read = inputstream.read(buffer); read > 0; read = inputstream.read(buffer))
                fileoutputstream.write(buffer, 0, read);

            fileoutputstream.close();
        } catch (IOException ioexception) {
            Log.i("add_torrent", "error");
            error = ioexception.getMessage();
            ioexception.printStackTrace();
        } finally {
            // Closes the connection's stream, and the file when a failed copy left it open; a second
            // close does nothing.
            try {
                if (fileoutputstream != null) fileoutputstream.close();
                if (inputstream != null) inputstream.close();
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            }
        }
        Log.i("add_torrent", "file created");
        // A file left by a partly failed copy also exists, so uri can be set while error is
        // non-empty.
        if (file.exists())
            torrent.uri = Uri.fromFile(file);
        // The outcome travels only in the message's data bundle.
        Message message = Message.obtain(null, 0);
        message.getData().putString("error", error);
        torrent.messageHandler.sendMessage(message);
    }
}
