/*
 * Cancels the add-feed dialog when its dismiss button is pressed, so nothing is sent to the
 * client.
 */
package com.torlatra.torrent.prof;

import android.content.DialogInterface;

class DismissRssAddListener implements DialogInterface.OnClickListener {
    final RssListActivity activity;

    DismissRssAddListener(RssListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }
}
