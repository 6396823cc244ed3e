/*
 * Takes a link from a message's "link" entry and builds share text from the download info's text,
 * the link and a summary string. It sets that text on the share provider and sends the link to the
 * client service under the download's id.
 */
package com.torlatra.torrent.prof;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class ShareHandler extends Handler {
    final DownloadTabsFragment owner;

    ShareHandler(DownloadTabsFragment owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        Log.i("newlink", "handler");
        // Nothing happens once the fragment is detached, since getString needs an attached
        // activity.
        if (owner.getActivity() != null) {
            String text = msg.getData().getString("link");
            owner.shareIntent.putExtra(
                    android.content.Intent.EXTRA_TEXT,
                    owner.info.toString()
                            + ": "
                            + text
                            + ("\n" + owner.getString(R.string.shared_download_summary)));

            owner.shareProvider.setShareIntent(owner.shareIntent);
            // The share intent is updated even while the main view or its service is absent, but
            // only then is the send skipped.
            if (MainView.instance != null && MainView.instance.clientService != null) {
                MainView.instance.clientService.sendLink(owner.info.getInfoId(), text);
            }
        }
    }
}
