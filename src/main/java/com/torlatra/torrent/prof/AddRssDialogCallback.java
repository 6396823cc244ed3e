/*
 * Maps the MaterialDialog buttons onto the DialogInterface listeners. A new listener is made on
 * each press and receives the matching button constant, so the same listener classes can serve
 * dialogs built with either API.
 */
package com.torlatra.torrent.prof;

import android.content.DialogInterface;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Buttons of the add-feed dialog: add the typed feed, or dismiss.
 */
class AddRssDialogCallback extends MaterialDialog.ButtonCallback {
    final RssListActivity activity;
    final EditText input;

    AddRssDialogCallback(RssListActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onPositive(MaterialDialog dialog) {
        new AddRssClickListener(activity, input).onClick(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Override
    public void onNegative(MaterialDialog dialog) {
        new DismissRssAddListener(activity).onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }
}
