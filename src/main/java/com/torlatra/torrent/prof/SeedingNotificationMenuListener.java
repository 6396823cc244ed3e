/*
 * Builds the long-press menu for notification rows. Only NoWifiConnection gets a real menu, with a
 * Wi-Fi settings entry and an app settings entry that SeedingListFragment.onContextItemSelected
 * handles. Every other type runs the same action as a tap and closes the menu.
 */
package com.torlatra.torrent.prof;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

class SeedingNotificationMenuListener implements View.OnCreateContextMenuListener {
    final SeedingListFragment fragment;

    SeedingNotificationMenuListener(SeedingListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The cast holds for menus raised by an AdapterView row, whose position indexes the notify
        // adapter that fills this list.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        NotificationType item = MainView.getNotifyAdapter().getItem(info.position);
        switch (item)
        {
            case NoWifiConnection:
                menu.setHeaderTitle(R.string.wizards_menu_title);
                menu.setHeaderIcon(R.drawable.ic_menu_wireless);
                menu.add(0, R.id.wifi_settings, 0, R.string.wizard_menu_wifi);
                menu.add(0, R.id.app_settings, 0, R.string.wizard_menu_app_settings);
                break;
            // Any other type acts at once instead of showing a menu.
            default:
                fragment.handleNotificationAction(item, v);
                menu.close();
        }
    }
}
