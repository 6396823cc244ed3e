/*
 * Background task that parses a torrent metainfo stream into a BaseTorrent, or yields null.
 */
package com.torlatra.torrent.prof;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;

class MetaInfoParseTask extends AsyncTask {
    final AddTorrent torrent;

    MetaInfoParseTask(AddTorrent torrent) {
        this.torrent = torrent;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The execute arguments are treated as InputStreams, and only the first one is read.
        return parseTorrent((InputStream[]) params);
    }

    protected com.torlatra.bitTorrent.MetaInfo.BaseTorrent parseTorrent(InputStream... streams) {
        // A null stream, a bencoding error or an I/O error all give null, so callers must treat
        // null as failure.
        if (streams[0] != null) {
            try {
                return new com.torlatra.bitTorrent.MetaInfo.BaseTorrent(null, streams[0]);
            } catch (com.torlatra.bitTorrent.BEncoding.BEncodingException bencodingexception) {
                bencodingexception.printStackTrace();
                return null;
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
                return null;
            }
        }
        return null;
    }
}
