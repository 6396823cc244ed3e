/*
 * Shows a single dialog over an otherwise empty activity. OK, Cancel and back-cancel are each
 * handled by a listener that is given this activity.
 */
package com.torlatra.torrent.prof.ClientService;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.torlatra.torrent.prof.MainView;
import com.torlatra.torrent.prof.R;

public class InvisibleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // themeMode 1 selects the dark dialog theme. setTheme runs before super.onCreate so the
        // theme is in place when the window is set up.
        if (MainView.themeMode == 1) {
            setTheme(R.style.Theme_aTorrent_Dark_Dialog);
        } else {
            setTheme(R.style.Theme_aTorrent_Light_Dialog);
        }


        super.onCreate(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.notvp_dialog_msg);
        builder.setPositiveButton(R.string.ok, new ViewMarketClickListener(this));
        builder.setNegativeButton(R.string.cancel, new CancelMarketClickListener(this));
        builder.setOnCancelListener(new MarketCancelListener(this));
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
