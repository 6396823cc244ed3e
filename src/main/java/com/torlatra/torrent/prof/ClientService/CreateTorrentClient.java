/*
 * Packs the options for a new torrent into a code-19 message and sends it to the bound service.
 * requestLoad does nothing here and the target id is 0. CreateTorrentRunnable reads these bundle
 * keys back, so any key change must be made in both places.
 */
package com.torlatra.torrent.prof.ClientService;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

public class CreateTorrentClient extends BoundServiceClient {
    public CreateTorrentClient(Context context) {
        super(context);
    }

    @Override
    void requestLoad() {

    }

    @Override
    int getTargetId() {
        return 0;
    }

    public void createTorrent(String source, String parent, String name, String[] trackers, String[] webSeeds, String comment, int piece_length) {
        Message msg = Message.obtain(null, 19);
        Bundle bundle = msg.getData();
        bundle.putString("source", source);
        bundle.putString("parent", parent);
        bundle.putString("comment", comment);
        bundle.putStringArray("trakers", trackers);
        bundle.putStringArray("web_seeds", webSeeds);
        bundle.putString("name", name);
        bundle.putInt("pieces_size", piece_length);
        send(msg);
    }
}
