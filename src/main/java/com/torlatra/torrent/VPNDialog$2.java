/*
 * Negative button handler that notifies the dialog's listener with onNegative first, then
 * dismisses the dialog.
 */
package com.torlatra.torrent;

import android.view.View;

class VPNDialog$2 implements View.OnClickListener {
    final VpnPollDialog dialog;

    VPNDialog$2(VpnPollDialog dialog) {
        this.dialog = dialog;
    }

    public void onClick(View v) {
        this.dialog.listener.onNegative();
        this.dialog.dismiss();
    }
}
