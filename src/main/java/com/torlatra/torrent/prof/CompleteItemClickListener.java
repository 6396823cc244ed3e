/*
 * Forwards a tap in the notification stack to CompleteTabFragment.handleNotificationClick. It
 * passes the tapped item, which the stack's adapter supplies as a NotificationType, together with
 * the tapped view.
 */
package com.torlatra.torrent.prof;

import android.view.View;
import android.widget.AdapterView;

class CompleteItemClickListener implements AdapterView.OnItemClickListener {
    final CompleteTabFragment tabFragment;

    CompleteItemClickListener(CompleteTabFragment tabFragment) {
        this.tabFragment = tabFragment;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        NotificationType item = (NotificationType)parent.getItemAtPosition(position);
        tabFragment.handleNotificationClick(item, view);
    }
}
