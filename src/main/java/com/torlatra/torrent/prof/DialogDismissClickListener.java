/*
 * Dialog button handler that calls MainView.finishApp for whichever button it is attached to,
 * ignoring which.
 */
package com.torlatra.torrent.prof;

import android.content.DialogInterface;

class DialogDismissClickListener implements DialogInterface.OnClickListener {
    final MainView mainView;

    DialogDismissClickListener(MainView mainView) {
        this.mainView = mainView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        mainView.finishApp();
    }
}
