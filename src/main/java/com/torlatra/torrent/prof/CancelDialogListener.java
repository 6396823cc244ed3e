/*
 * Button handler that only cancels the dialog it belongs to and leaves preferences untouched.
 */
package com.torlatra.torrent.prof;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
    final PreferenceView view;

    CancelDialogListener(PreferenceView view) {
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) 
    {
        dialog.cancel();
    }
}
