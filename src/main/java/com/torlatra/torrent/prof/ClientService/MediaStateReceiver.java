/*
 * Tracks for TorrentService whether media is mounted: any action but ACTION_MEDIA_MOUNTED counts
 * as unmounted, and only a change of that flag updates the service and calls onMediaMounted and
 * refreshState, so repeated broadcasts do nothing.
 */
package com.torlatra.torrent.prof.ClientService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class MediaStateReceiver extends BroadcastReceiver{
	
	final TorrentService service;
	
	MediaStateReceiver(TorrentService _service)
	{
		service = _service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("media", intent.getAction());
		
		String action = intent.getAction();
		
		boolean mediaMounted = action.equals(Intent.ACTION_MEDIA_MOUNTED);
		
		if(mediaMounted != service.mediaMounted){
			service.mediaMounted = mediaMounted;
			service.onMediaMounted();
			service.refreshState();
		}
	}
}
