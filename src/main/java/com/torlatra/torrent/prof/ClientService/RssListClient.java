/*
 * Talks to the bound service about the RSS list using code 17, whose arg1 selects the action: 3
 * for the list, and 1 for delete with the id in arg2. Replies come back to RssReplyHandler through
 * localMessenger.
 */
package com.torlatra.torrent.prof.ClientService;

import android.os.Message;
import android.os.Messenger;

import com.torlatra.torrent.prof.RssListActivity;

public class RssListClient extends BoundServiceClient {
    RssListActivity activity;

    public RssListClient(RssListActivity activity) {
        super(activity);
        this.activity = activity;
        this.localMessenger = new Messenger(new RssReplyHandler(this));
    }

    @Override
    void requestLoad() {
        requestRssList();
    }

    public void requestRssList() {
        Message msg = Message.obtain(null, 17, 3, 0);
        msg.replyTo = this.localMessenger;
        send(msg);
    }

    @Override
    int getTargetId() {
        return 0;
    }
    public void deleteRss(int id) {
        Message msg = Message.obtain(null, 17, 1, id);
        msg.replyTo = this.localMessenger;
        send(msg);
        // The list is requested again right after the delete message is sent.
        this.requestRssList();
    }
}
