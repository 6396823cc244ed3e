/*
 * Builds the long-press menu for the notification stack, reading the item's type from the notify
 * adapter at the pressed position. Only NoWifiConnection gets a menu, and
 * CompleteTabFragment.onContextItemSelected handles its two items. Any other type runs the same
 * action as a tap, and the menu is closed.
 */
package com.torlatra.torrent.prof;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

class CompleteContextMenuListener implements View.OnCreateContextMenuListener {
    final CompleteTabFragment tabFragment;

    CompleteContextMenuListener(CompleteTabFragment tabFragment) {
        this.tabFragment = tabFragment;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        NotificationType type = MainView.getNotifyAdapter().getItem(info.position);
        if (type == NotificationType.NoWifiConnection) {
            menu.setHeaderTitle(R.string.wizards_menu_title);
            menu.setHeaderIcon(R.drawable.ic_menu_wireless);

            menu.add(0, R.id.wifi_settings, 0, R.string.wizard_menu_wifi);
            menu.add(0, R.id.app_settings, 0, R.string.wizard_menu_app_settings);
        } else {
            tabFragment.handleNotificationClick(type, v);
            menu.close();
        }
    }
}
