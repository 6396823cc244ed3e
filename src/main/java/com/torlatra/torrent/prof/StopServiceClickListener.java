/*
 * On confirm, stops the torrent service through MainView and closes the settings screen. With no
 * MainView instance, the click does nothing and the screen stays open.
 */
package com.torlatra.torrent.prof;

import android.content.DialogInterface;

class StopServiceClickListener implements DialogInterface.OnClickListener {
    final PreferenceView view;

    StopServiceClickListener(PreferenceView view) {
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) 
    {
        if (MainView.instance != null)
        {
            MainView.instance.stopTorrentService();
        	view.finish();
        }
    }
}
