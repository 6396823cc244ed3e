/*
 * Sets TorrentService's plugged flag from each power broadcast, then passes the powerOnly
 * preference to updatePowerState before calling refreshState.
 */
package com.torlatra.torrent.prof.ClientService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.torlatra.torrent.prof.MainView;

class PowerStateReceiver extends BroadcastReceiver{
	
	final TorrentService service;
	
	PowerStateReceiver(TorrentService _service)
	{
		service = _service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Any action other than ACTION_POWER_CONNECTED, such as a disconnection, sets plugged to
		// false.
		service.plugged = action.equals(Intent.ACTION_POWER_CONNECTED);
		
		Log.i("power", "is connected: " + service.plugged);
		service.updatePowerState(powerOnlyOptionEnabled());
		service.refreshState();
	}

	private boolean powerOnlyOptionEnabled() {
		// The preference is read again at each broadcast, so a changed setting takes effect at the
		// next power event; it defaults to false.
		SharedPreferences prefs = MainView.getAppPreferences(service);
		
		return prefs.getBoolean("powerOnly", false);
	}
	
}
