/*
 * Click handler for a download row: it clears the main view's selection, refreshes it, then opens
 * the download at the holder's current adapter position.
 */
package com.torlatra.torrent;

import android.view.View;

class TorrentListAdapter$TorrentListItemViewHolder$1 implements View.OnClickListener {
    final TorrentListItemViewHolder viewHolder;

    TorrentListAdapter$TorrentListItemViewHolder$1(TorrentListItemViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    public void onClick(View v) {
        int position = this.viewHolder.getAdapterPosition();
        MainView.instance.clearSelection();
        MainView.instance.updateSelection();
        MainView.instance.openDownload(this.viewHolder.adapter.getItemAt(position), true);
    }
}
