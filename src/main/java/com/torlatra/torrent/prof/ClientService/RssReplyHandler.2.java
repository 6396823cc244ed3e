package com.torlatra.torrent.prof.ClientService;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * Only code 3 is handled; other replies are dropped. The list is passed on as a raw ArrayList and
 * is null when the key is absent.
 */
class RssReplyHandler extends Handler {
    final RssListClient client;
    RssReplyHandler(RssListClient client) {
        this.client = client;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 3: {
                ArrayList rssList = msg.getData().getParcelableArrayList("rss_list");
                client.activity.updateRssList(rssList);
                break;
            }
        }

    }
}
