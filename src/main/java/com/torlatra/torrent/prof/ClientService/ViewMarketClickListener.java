package com.torlatra.torrent.prof.ClientService;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.torlatra.torrent.prof.aTorrent;

/**
 * Handles the OK button of the store prompt.
 */
class ViewMarketClickListener implements DialogInterface.OnClickListener{
	
	final InvisibleActivity activity;
	
	ViewMarketClickListener(InvisibleActivity _owner)
	{
		activity = _owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// If no activity handles the market: scheme, startActivity throws and neither the event
		// nor finish() runs.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.torlatra.tvp"));
		activity.startActivity(intent);
    	((aTorrent)activity.getApplication()).getTracker().a(new com.google.android.gms.analytics.g().a("playTVP").b("notFoundTVP").c("TVPgoToMarketOK").a());
    	activity.finish();
	}
	
}
