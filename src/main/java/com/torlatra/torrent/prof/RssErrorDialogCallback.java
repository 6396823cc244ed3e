package com.torlatra.torrent.prof;

import android.content.DialogInterface;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Buttons of the dialog shown for a feed in error: remove the feed, or keep it.
 */
class RssErrorDialogCallback extends MaterialDialog.ButtonCallback {
    final RssListActivity activity;
    final Bundle feed;

    RssErrorDialogCallback(RssListActivity activity, Bundle feed) {
        this.activity = activity;
        this.feed = feed;
    }

    @Override
    public void onPositive(MaterialDialog dialog) {
        new RemoveRssClickListener(activity, feed).onClick(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Override
    public void onNegative(MaterialDialog dialog) {
        new DismissRssRemoveListener(activity).onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }
}
