/*
 * Base for clients that start and bind to TorrentService and exchange Messages with it through two
 * Messengers. The constructor starts and binds; ServiceConnectionListener then fills
 * serviceMessenger and connected and calls requestLoad, and subclasses build requests with
 * obtainMessage and setStringExtra and hand them to send. Until the client is connected, or after
 * unbind, send drops messages.
 */
package com.torlatra.torrent.prof.ClientService;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.torlatra.atorrent.utils.DoneCallback;

public abstract class BoundServiceClient {
	
	Messenger serviceMessenger;
	Messenger localMessenger;
	boolean connected = false;
	
	final Context context;
	
	DoneCallback listener = null;
	
	private final ServiceConnection connection = new ServiceConnectionListener(this);
	
	BoundServiceClient(Context _context) {
		
		context = _context;
		
		// The service is started first because binding with flags 0 does not create it.
		Intent intent = new Intent(context, TorrentService.class);
		context.startService(intent);
		if(!context.bindService(intent, connection, 0))
			Log.e("client", "bind failed");
	}
	
	
	public void unbind() {
		Log.i("client", "do unbind: " + context);
		if(context != null && connection != null){
			context.unbindService(connection);
			// serviceMessenger stays set, but isConnected now fails, so send drops any later
			// message.
			connected = false;
		}
	}

	public boolean isConnected(){
		return connected && serviceMessenger != null;
	}
	
	public void setListener(DoneCallback _listener)
	{
		listener = _listener;
	}
	
	Message obtainMessage (int command){
		// arg1 carries the subclass's target id and arg2 starts at 0; replies come back to
		// localMessenger.
		Message msg = Message.obtain(null, command, getTargetId(), 0);
		msg.replyTo = localMessenger;
		
		return msg;
	}
	
	abstract void requestLoad();
	
	abstract int getTargetId();
	
	public void sendCommand(int command, int param){
		Message msg = Message.obtain(null, 0, command, param);
		
		send(msg);
	}
	
	public void shutdown(){
		sendCommand(0, 0);
	}
	
	void setStringExtra(Message msg, String key, String value){
		Bundle data = msg.getData();
		if (null == data) {
			data = new Bundle();
			msg.setData(data);
		}
		
		data.putString(key, value);
	}
	
	public void send(Message msg)
	{
		if(serviceMessenger != null){
			synchronized (serviceMessenger) {	
				if(isConnected()){
					try {
						serviceMessenger.send(msg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
