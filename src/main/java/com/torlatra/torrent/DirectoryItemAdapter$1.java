/*
 * Handles clicks on a row's checkbox in the directory list.
 */
package com.torlatra.torrent;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

class DirectoryItemAdapter$1 implements View.OnClickListener {
    final DirectoryItemAdapter adapter;
    final ListView listView;
    final int position;

    DirectoryItemAdapter$1(DirectoryItemAdapter adapter, ListView listView, int position) {
        this.adapter = adapter;
        this.listView = listView;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // The new state is the inverse of the ListView's checked state at this position, not of
        // the checkbox's own state. The ListView is only read here; the handler updates the
        // checkbox and the optional checkListener, which gets the position and the new state.
        boolean checked = !this.listView.isItemChecked(this.position);
        ((CheckBox) view).setChecked(checked);
        if (this.adapter.checkListener != null) {
            this.adapter.checkListener.onItemChecked(this.position, checked);
        }
    }
}
