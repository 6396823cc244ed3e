/*
 * Builds the notification long-press menu for an ActiveTabFragment. A NoWifiConnection row gets a
 * titled menu with wifi settings and app settings items. Any other type goes straight to the
 * handler's handleNotification before the menu is closed.
 */
package com.torlatra.torrent.prof;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

class NotificationStackMenuListener implements
        View.OnCreateContextMenuListener {
    final ActiveTabFragment handler;

    NotificationStackMenuListener(ActiveTabFragment handler) {
        this.handler = handler;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The menu position indexes the notify adapter.
        NotificationType type = MainView
                .getNotifyAdapter().getItem(info.position);
        if (type == NotificationType.NoWifiConnection) {
            menu.setHeaderTitle(R.string.wizards_menu_title);
            menu.setHeaderIcon(R.drawable.ic_menu_wireless);
            menu.add(0, R.id.wifi_settings, 0, R.string.wizard_menu_wifi);
            menu.add(0, R.id.app_settings, 0,
                    R.string.wizard_menu_app_settings);
        } else {
            // No items are added for these types, so the menu is closed right after the
            // notification is handled.
            handler.handleNotification(type, v);
            menu.close();
        }
    }
}
