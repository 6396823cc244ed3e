/*
 * Builds the long-press menu for a notification row. Only a NoWifiConnection notification gets a
 * header and two items, and InactivesFragment.onContextItemSelected handles what is picked; any
 * other type runs the same action as a tap and closes the menu.
 */
package com.torlatra.torrent.prof;

import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.widget.AdapterView.AdapterContextMenuInfo;

class InactiveNotificationMenuListener implements OnCreateContextMenuListener{

	final InactivesFragment parent;
	
	InactiveNotificationMenuListener(InactivesFragment parent){
		this.parent = parent;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
		// position indexes the notify adapter that backs the notification list.
		NotificationType notificationType = MainView.getNotifyAdapter().getItem(info.position);
		if (notificationType == NotificationType.NoWifiConnection)
		{
			menu.setHeaderTitle(R.string.wizards_menu_title);
			menu.setHeaderIcon(R.drawable.ic_menu_wireless);					
			menu.add(Menu.NONE, R.id.wifi_settings, Menu.NONE, R.string.wizard_menu_wifi);
			menu.add(Menu.NONE, R.id.app_settings, Menu.NONE, R.string.wizard_menu_app_settings);
		}
		else
		{
			// The other types add no items, so the menu is closed right after the action.
			parent.handleNotificationClick(notificationType, v);
			menu.close();
		}
	}

}
