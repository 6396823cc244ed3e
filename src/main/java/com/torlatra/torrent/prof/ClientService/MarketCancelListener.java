/*
 * Handles dismissing a store prompt in InvisibleActivity without a button: it calls the
 * application's tracker with the same cancel strings as the Cancel button, then finishes the
 * activity.
 */
package com.torlatra.torrent.prof.ClientService;

import android.content.DialogInterface;

import com.torlatra.torrent.prof.aTorrent;

class MarketCancelListener implements DialogInterface.OnCancelListener{

	final InvisibleActivity activity;
	
	MarketCancelListener (InvisibleActivity _activity)
	{
		activity = _activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
    	((aTorrent)activity.getApplication()).getTracker().a(new com.google.android.gms.analytics.g().a("playTVP").b("notFoundTVP").c("TVPgoToMarketCancel").a());
    	activity.finish();
	}
	
}
