/*
 * Dialog button handler whose action is fixed when it is built. If MainView.needsLicense was set
 * then, a click starts the license check; otherwise it opens the app's market page and ends the
 * app. Later changes to needsLicense don't affect it.
 */
package com.torlatra.torrent.prof;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class UpdateDialogClickListener implements DialogInterface.OnClickListener {
    final MainView mainView;
    boolean pending;

    UpdateDialogClickListener(MainView mainView) {
        this.mainView = mainView;
        this.pending = this.mainView.needsLicense;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (pending) {
            this.mainView.startLicenseCheck();
        } else {
            Intent i=new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+mainView.getPackageName()));
            mainView.startActivity(i);
            mainView.finishApp();
        }
    }
}
