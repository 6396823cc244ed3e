/*
 * Confirms removal of a feed by reading the feed id from the dialog's argument bundle under
 * "rss_id" and passing it to the client's deleteRss.
 */
package com.torlatra.torrent.prof;

import android.content.DialogInterface;
import android.os.Bundle;

class RemoveRssClickListener implements DialogInterface.OnClickListener {
    final RssListActivity activity;
    final Bundle args;

    RemoveRssClickListener(RssListActivity activity, Bundle args) {
        this.activity = activity;
        this.args = args;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Bundle.getInt returns 0 when the key is absent.
        int id = args.getInt("rss_id");
        activity.client.deleteRss(id);
    }
}
