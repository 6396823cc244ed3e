/*
 * Updates TorrentService's network flags from the active network on each connectivity broadcast,
 * then calls updateInternetState and refreshState in that order. With no active network
 * internetConnected becomes false, while noWifi and wifiConnected keep their previous values.
 */
package com.torlatra.torrent.prof.ClientService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.torlatra.torrent.prof.MainView;

class NetworkStateReceiver extends BroadcastReceiver{
			
	final TorrentService service;
	
	NetworkStateReceiver(TorrentService _service)
	{
		service = _service;
	}
	
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	boolean oldInternetConnected = service.internetConnected;
	    	ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	NetworkInfo net = cm.getActiveNetworkInfo();
	    	boolean internetConnected = net != null ? net.isConnected() : false;
	    	
	    	if(net != null){
	    		Log.i("internet", "network: " + net + "; isaval: " + net.isAvailable() + "isconn:" + net.isConnected());
	    		// noWifi changes only while the wifiOnly preference is on: it is true on a mobile
	    		// network and false on any other type. With the preference off it is left as it
	    		// was.
	    		if(isWifiModeSelected()){
	    			if(net.getType() == ConnectivityManager.TYPE_MOBILE){
	    				service.noWifi = true;
	    			}
	    			else{
	    				service.noWifi = false;
	    			}
	    		}
	    		// Any type but TYPE_WIFI, such as a mobile network, sets wifiConnected to false.
	    		if(net.getType() == ConnectivityManager.TYPE_WIFI){
	    			service.wifiConnected = true;
	    		}
	    		else{
	    			service.wifiConnected = false;
	    		}
				Log.i("wifi", "ConnectivityManager.TYPE: " + net.getType());
				Log.i("wifi", "MainView.wifi: " + isWifiModeSelected());
	    	}
	    	
	    	service.internetConnected = internetConnected;
	    	service.updateInternetState();
	    	
	    	service.refreshState();
	    }

		private boolean isWifiModeSelected() {
			SharedPreferences prefs = MainView.getAppPreferences(service);
			
			return prefs.getBoolean("wifiOnly", false);
		}
}
