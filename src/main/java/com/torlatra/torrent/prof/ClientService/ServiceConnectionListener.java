/*
 * Fills in the client's connection state from Android's bind callbacks and starts the client's
 * first request.
 */
package com.torlatra.torrent.prof.ClientService;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

class ServiceConnectionListener implements ServiceConnection{
	
	final BoundServiceClient owner;
	
	ServiceConnectionListener(BoundServiceClient _owner)
	{
		owner = _owner;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The messenger and the flag are set before requestLoad, so the send inside it passes
		// isConnected.
		owner.serviceMessenger = new Messenger(service);
		Log.i("client", "connected");
		owner.connected = true;
		
		owner.requestLoad();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		owner.connected = false;
		Log.i("client", "disconnected");
		owner.serviceMessenger = null;
		
		// The optional listener learns that the service is gone; nothing here binds again.
		if(owner.listener != null){
			owner.listener.onDone();
		}
	}
	
}
