/*
 * On receiving a broadcast, if the "autorun" app preference is true, clears the force-exit flag
 * and starts TorrentService; otherwise it does nothing. The flag is cleared before the service is
 * started.
 */
package com.torlatra.torrent.prof;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.torlatra.torrent.prof.ClientService.TorrentService;

public class BootCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent)
	{
		SharedPreferences settings = MainView.getAppPreferences(context);
			
		if(settings.getBoolean("autorun", false))
		{
			Log.i("BOOT_COMPLETE", "boot is complete, starting service, set forceExit to false");
			MainView.setForceExit(context, false);
			context.startService(new Intent(context,TorrentService.class));
		}
	}
	
}
