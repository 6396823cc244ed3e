/*
 * Click handler that re-applies the adapter's current selection by passing its selection field
 * back to select.
 */
package com.torlatra.torrent;

import android.view.View;

class TorrentListAdapter$1 implements View.OnClickListener {
    final TorrentListAdapter adapter;

    TorrentListAdapter$1(TorrentListAdapter adapter) {
        this.adapter = adapter;
    }

    public void onClick(View v) {
        this.adapter.select(this.adapter.selection);
    }
}
