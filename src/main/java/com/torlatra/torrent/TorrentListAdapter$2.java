/*
 * Handles a tap on a download row's icon, finding the download by the row index in the view's tag.
 * In selection mode it toggles the download's selected flag, swaps the checkbox image and asks the
 * main view to refresh its selection. Otherwise it pauses or resumes the download through the
 * service client and updates the status icon to match.
 */
package com.torlatra.torrent;

import android.view.View;
import android.widget.ImageView;

import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.torrent.prof.R;

class TorrentListAdapter$2 implements View.OnClickListener {
    final TorrentListAdapter adapter;

    TorrentListAdapter$2(TorrentListAdapter adapter) {
        this.adapter = adapter;
    }

    public void onClick(View v) {
        Integer index = (Integer)v.getTag();
        DownloadInfo info = this.adapter.getDownloadInfo(index.intValue());
        // Nothing happens when no download info is returned for the index.
        if(info != null) {
            if(this.adapter.selectionMode) {
                if(info.isSelected()) {
                    info.setSelected(false);
                    ((ImageView)v).setImageResource(R.drawable.ic_check_box_outline_blank_grey600_48dp);
                } else {
                    info.setSelected(true);
                    ((ImageView)v).setImageResource(R.drawable.ic_check_box_grey600_48dp);
                }

                MainView.instance.updateSelection();
            } else {
                int[] tIds = new int[]{info.getId()};
                if(info.isPaused()) {
                    MainView.instance.serviceClient.sendCommand(5, tIds);
                    info.setPaused(false);
                    this.adapter.setStatusIcon((ImageView)v, info.isComplete()?R.drawable.ic_status_complete_48dp:R.drawable.ic_status_downloading_48dp);
                } else {
                    int status = info.getState();
                    // Only states 2 and 3 are paused here; in any other state the tap changes
                    // nothing.
                    if(status == 3 || status == 2) {
                        MainView.instance.serviceClient.sendCommand(4, tIds);
                        info.setPaused(true);
                        this.adapter.setStatusIcon((ImageView)v, R.drawable.ic_status_paused_48dp);
                    }
                }
            }

        }
    }
}
