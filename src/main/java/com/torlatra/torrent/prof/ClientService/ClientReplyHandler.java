/*
 * Passes the DownloadInfo in replies of what 1 on to the owning client's session; messages with
 * any other what are ignored.
 */
package com.torlatra.torrent.prof.ClientService;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torlatra.bitTorrent.DownloadInfo;

class ClientReplyHandler extends Handler{
	
	final TorrentServiceClient client;
	
	ClientReplyHandler(TorrentServiceClient _client) {
		client = _client;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:{
			Bundle data = msg.getData();
			// The bundle's class loader must be set before getParcelable so that DownloadInfo can
			// be unmarshalled from the app's classes.
			data.setClassLoader(client.getClass().getClassLoader());
			
			DownloadInfo di = data.getParcelable("downloadInfo");
			// arg2 selects the callback; any value other than 0 or 2 is passed on as a result code
			if(msg.arg2 == 0){
				client.session.setDownloadInfo(di);
			}
			else if(msg.arg2 == 2){
				client.session.updateDownloadInfo(di);
			}
			else{
				client.session.showLoadError(msg.arg2);
			}
		}
			
			break;
		}
	}
}
