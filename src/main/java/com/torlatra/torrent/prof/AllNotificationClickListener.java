/*
 * Forwards a tap on a notification-stack row to DownloadListFragment.handleItemAction, passing the
 * row's NotificationType and its view.
 */
package com.torlatra.torrent.prof;

import android.view.View;
import android.widget.AdapterView;

class AllNotificationClickListener implements AdapterView.OnItemClickListener  {
    
		final DownloadListFragment fragment;
    AllNotificationClickListener(DownloadListFragment fragment) {
    	
    	this.fragment=fragment;
    	
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		final NotificationType item = (NotificationType) parent.getItemAtPosition(position);
		// The row view goes along so that a NoWifiConnection tap can register it for a context
		// menu.
		fragment.handleItemAction(item, v);
	}
}
