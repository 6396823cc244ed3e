/*
 * Forwards a tap on a notification row to the fragment's handleNotification. It passes the row's
 * NotificationType, read from the list's adapter, together with the tapped view.
 */
package com.torlatra.torrent.prof;

import android.view.View;
import android.widget.AdapterView;

class NotificationClickListener implements AdapterView.OnItemClickListener {
    final DownloadsListFragment fragment;

    NotificationClickListener(DownloadsListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos,
                            long id) {
        NotificationType type = (NotificationType) parent
                .getItemAtPosition(pos);
        fragment.handleNotification(type, v);
    }
}
