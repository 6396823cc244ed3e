/*
 * Dialog click handler that saves the timestamp given at construction under "dialog_rate", hands
 * the application's tracker an event built from "exitAction" and "rateDialogCancel", then finishes
 * the app.
 */
package com.torlatra.torrent.prof;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class RateDialogCancelListener implements OnClickListener {

	final MainView mainView;
	final long timestamp;
	
	RateDialogCancelListener(MainView mainView, long timestamp){
		this.mainView = mainView;
		this.timestamp = timestamp;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		MainView.getAppPreferences(mainView).edit().putLong("dialog_rate", timestamp).commit();
		((aTorrent)mainView.getApplication()).getTracker().a(new com.google.android.gms.analytics.g().a("exitAction").b("rateDialogCancel").a());
		mainView.finishApp();
	}

}
