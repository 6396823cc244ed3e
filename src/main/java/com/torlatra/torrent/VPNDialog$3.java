/*
 * Neutral button handler that notifies the dialog's listener with onNeutral first, then dismisses
 * the dialog.
 */
package com.torlatra.torrent;

import android.view.View;

class VPNDialog$3 implements View.OnClickListener {
    final VpnPollDialog dialog;

    VPNDialog$3(VpnPollDialog dialog) {
        this.dialog = dialog;
    }

    public void onClick(View v) {
        this.dialog.listener.onNeutral();
        this.dialog.dismiss();
    }
}
