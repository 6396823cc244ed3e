/*
 * Forwards a tap on a notification row to the owning ActiveTabFragment, passing the row's
 * NotificationType, which the adapter must hold at that position, and the tapped view to
 * handleNotification.
 */
package com.torlatra.torrent.prof;

import android.view.View;
import android.widget.AdapterView;

class ActiveNotificationClickListener implements AdapterView.OnItemClickListener {
    final ActiveTabFragment fragment;

    ActiveNotificationClickListener(ActiveTabFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final NotificationType type = (NotificationType)parent.getItemAtPosition(position);
        fragment.handleNotification(type, view);
    }
}
