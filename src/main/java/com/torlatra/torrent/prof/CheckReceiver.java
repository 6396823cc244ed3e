/*
 * Logs the "value" string extra of each received broadcast under the "checker" tag and ignores
 * broadcasts that lack it.
 */
package com.torlatra.torrent.prof;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CheckReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String extra = intent.getStringExtra("value");
		if(extra != null)
		{
			Log.i("checker", "got: " +extra);
		}


	}
}
