/*
 * Dialog button handler that does nothing itself, so a click only closes the dialog as alert
 * buttons do by default.
 */
package com.torlatra.torrent.prof;

import android.content.DialogInterface;

class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    final MainView mainView;

    NoOpDialogClickListener(MainView mainView) {
        this.mainView = mainView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // no op!!
    }
}
