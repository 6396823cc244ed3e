/*
 * Positive button handler that notifies the dialog's listener with onPositive first, then
 * dismisses the dialog.
 */
package com.torlatra.torrent;

import android.view.View;

class VPNDialog$1 implements View.OnClickListener {
    final VpnPollDialog dialog;

    VPNDialog$1(VpnPollDialog dialog) {
        this.dialog = dialog;
    }

    public void onClick(View v) {
        this.dialog.listener.onPositive();
        this.dialog.dismiss();
    }
}
