/*
 * Click handler for the list header that forwards taps to the main view's onHeaderClicked; the
 * stored context must be a MainView, or the cast throws ClassCastException.
 */
package com.torlatra.torrent;

import android.content.Context;
import android.view.View;

class TorrentListAdapter$TorrentListHeaderViewHolder$1 implements View.OnClickListener {
    final TorrentListHeaderViewHolder holder;
    final Context context;

    TorrentListAdapter$TorrentListHeaderViewHolder$1(TorrentListHeaderViewHolder holder, Context context) {
        this.holder = holder;
        this.context = context;
    }

    public void onClick(View v) {
        ((MainView)this.context).onHeaderClicked();
    }
}
