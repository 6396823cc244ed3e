package com.torlatra.torrent.prof;

import android.view.View;
import android.widget.AdapterView;

class ActiveNotificationClickListener implements AdapterView.OnItemClickListener {
    final ActiveTabFragment torrentList;

    ActiveNotificationClickListener(ActiveTabFragment torrentList) {
        this.torrentList = torrentList;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items in this list are NotificationType values. Any other item type throws
        // ClassCastException here.
        final NotificationType nt = (NotificationType)parent.getItemAtPosition(position);
        torrentList.handleNotification(nt, view);
    }
}
