/*
 * Builds the long-press menu for the notification stack. A NoWifiConnection entry gets Wi-Fi and
 * app-settings items, which DownloadListFragment.onContextItemSelected handles. Any other entry
 * runs its action at once through handleItemAction and closes the menu.
 */
package com.torlatra.torrent.prof;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

class NotificationMenuListener implements android.view.View.OnCreateContextMenuListener {
	final DownloadListFragment fragment;
    NotificationMenuListener(DownloadListFragment fragment) {
    	this.fragment=fragment;
    	
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The cast holds because the menu comes from an AdapterView, which supplies the position
		// of the pressed row.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final NotificationType item = MainView.getNotifyAdapter().getItem(info.position);
		if (item == NotificationType.NoWifiConnection) {
			menu.setHeaderTitle(R.string.wizards_menu_title);
			menu.setHeaderIcon(R.drawable.ic_menu_wireless);
			menu.add(0, R.id.wifi_settings, 0, R.string.wizard_menu_wifi);
			menu.add(0, R.id.app_settings, 0, R.string.wizard_menu_app_settings);
		} else {
			fragment.handleItemAction(item, v);
			menu.close();
		}
	}
}
