/*
 * Handles a tap on a download row by resuming the selected torrents, refreshing the tabs and
 * opening the tapped download's details. It skips all of this when a long press has just set the
 * shared longClickHandled flag.
 */
package com.torlatra.torrent.prof;

import android.view.View;
import android.widget.AdapterView;

import com.torlatra.bitTorrent.DownloadInfo;

final class DownloadClickListener implements AdapterView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView adaptView, final View view, int pos, long id) {
        if (!DownloadInfoAdapter.longClickHandled) {
            MainView.instance.resumeSelectedTorrents();
            MainView.instance.refreshTabs();
            MainView.instance.showDetails((DownloadInfo) adaptView
                    .getItemAtPosition(pos));
            return;
        }
        // The first tap seen after a long press is ignored and only resets the flag, so the next
        // ordinary tap goes through.
        DownloadInfoAdapter.longClickHandled = false;
    }
}
