/*
 * Cancels the remove-feed confirmation when it is declined, so no delete request reaches the
 * client.
 */
package com.torlatra.torrent.prof;

import android.content.DialogInterface;

class DismissRssRemoveListener implements DialogInterface.OnClickListener {
    final RssListActivity activity;

    DismissRssRemoveListener(RssListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }
}
