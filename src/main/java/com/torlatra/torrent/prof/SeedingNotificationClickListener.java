/*
 * Forwards a tap on a notification row to SeedingListFragment.handleNotificationAction, passing
 * the tapped view and the row's item cast to NotificationType, which throws if the list holds
 * anything else.
 */
package com.torlatra.torrent.prof;

import android.view.View;
import android.widget.AdapterView;

class SeedingNotificationClickListener implements AdapterView.OnItemClickListener {
    final SeedingListFragment fragment;

    SeedingNotificationClickListener(SeedingListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int pos, long id) {
        NotificationType item = (NotificationType)parent.getItemAtPosition(pos);
        fragment.handleNotificationAction(item, v);
    }
}
