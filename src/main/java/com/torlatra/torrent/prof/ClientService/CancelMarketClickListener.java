/*
 * Handles the Cancel button of a store prompt in InvisibleActivity: it cancels the dialog, calls
 * the application's tracker with the playTVP and TVPgoToMarketCancel strings, then finishes the
 * activity.
 */
package com.torlatra.torrent.prof.ClientService;

import android.content.DialogInterface;

import com.torlatra.torrent.prof.aTorrent;

class CancelMarketClickListener implements DialogInterface.OnClickListener{
	
	final InvisibleActivity activity;
	
	CancelMarketClickListener(InvisibleActivity _owner)
	{
		activity = _owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		((aTorrent)activity.getApplication()).getTracker().a(new com.google.android.gms.analytics.g().a("playTVP").b("notFoundTVP").c("TVPgoToMarketCancel").a());
		activity.finish();
	}
}
