/*
 * Handles the OK button of a prompt in InvisibleActivity: it opens the store page for the app id
 * in the URI, calls the application's tracker with the OK strings, and finishes the activity.
 */
package com.torlatra.torrent.prof.ClientService;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.torlatra.torrent.prof.aTorrent;

class ViewMarketClickListener implements DialogInterface.OnClickListener{
	
	final InvisibleActivity activity;
	
	ViewMarketClickListener(InvisibleActivity _owner)
	{
		activity = _owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// With no app for the market: scheme nothing opens; the event and finish() still run.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.torlatra.tvp"));
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
    	((aTorrent)activity.getApplication()).getTracker().a(new com.google.android.gms.analytics.g().a("playTVP").b("notFoundTVP").c("TVPgoToMarketOK").a());
    	// The InvisibleActivity ends here whether or not the store page opened.
    	activity.finish();
	}
	
}
