/*
 * Builds the long-press menu for the downloads list's notification stack. A NoWifiConnection row
 * gets a titled menu with wifi settings and app settings items, which the fragment's
 * onContextItemSelected handles. Any other type is handled as if it were tapped, and the menu is
 * closed.
 */
package com.torlatra.torrent.prof;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

class NotificationContextMenuListener implements
        View.OnCreateContextMenuListener {
    final DownloadsListFragment fragment;

    NotificationContextMenuListener(DownloadsListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The menu position indexes the notify adapter that backs the notification stack.
        NotificationType type = MainView
                .getNotifyAdapter().getItem(info.position);
        if (type == NotificationType.NoWifiConnection) {
            menu.setHeaderTitle(R.string.wizards_menu_title);
            menu.setHeaderIcon(R.drawable.ic_menu_wireless);
            menu.add(0, R.id.wifi_settings, 0, R.string.wizard_menu_wifi);
            menu.add(0, R.id.app_settings, 0,
                    R.string.wizard_menu_app_settings);
        } else {
            // No items are added for these types, so the long press acts like a tap.
            fragment.handleNotification(type, v);
            menu.close();
        }
    }
}
