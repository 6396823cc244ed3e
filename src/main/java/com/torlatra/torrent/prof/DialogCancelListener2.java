/*
 * Cancel listener that ends the whole app through MainView.finishApp whenever its dialog is
 * cancelled.
 */
package com.torlatra.torrent.prof;

import android.content.DialogInterface;

class DialogCancelListener2 implements DialogInterface.OnCancelListener {
    final MainView mainView;

    DialogCancelListener2(MainView mainView) {
        this.mainView = mainView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        mainView.finishApp();
    }
}
