/*
 * Routes a tap on a notification row to InactivesFragment.handleNotificationClick, passing the
 * tapped row as the anchor; the list's items must be NotificationType values.
 */
package com.torlatra.torrent.prof;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

class NotificationItemClickListener implements OnItemClickListener{
	
	final InactivesFragment parent;
	
	NotificationItemClickListener(InactivesFragment parent){
		this.parent = parent;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		NotificationType notificationType = (NotificationType)parent.getItemAtPosition(position);
		this.parent.handleNotificationClick(notificationType, view);
		
	}

}
