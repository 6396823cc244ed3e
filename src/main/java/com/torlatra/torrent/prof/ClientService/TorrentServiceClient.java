/*
 * Client for one torrent, identified by its session's torrent id. Once connected it asks the
 * service to load the torrent, and its methods add the download, abandon it, pause or resume it,
 * and delete its metadata. Replies about the torrent go to ClientReplyHandler and from there to
 * the session.
 */
package com.torlatra.torrent.prof.ClientService;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.torrent.prof.AddTorrentCallback;

public class TorrentServiceClient extends BoundServiceClient{
	
	final AddTorrentCallback session;
	
	public TorrentServiceClient(Context context, AddTorrentCallback _session) {
		super(context);
		
		session = _session;
		
		localMessenger = new Messenger(new ClientReplyHandler(this));
	}
	
	public void abandon(){
		Message msg = obtainMessage(2);
		// Command 2 with arg2 1 abandons this torrent; addDownload sends command 2 with arg2 0.
		msg.arg2 = 1;
		send(msg);
	}
	
	void requestLoad(){
		Message msg = obtainMessage(1);
		
		String uri = session.getTorrentPath();
		// The uri extra is left out when the session has no path, so the request then carries only
		// the id.
		if (null != uri) {
			setStringExtra(msg, "uri", uri);
		}
		
		send(msg);
	}
	
	int getTargetId(){
		return session.getTorrentId();
	}
	
	public void addDownload(String path, DownloadInfo.FileInfoStack files, boolean is_scaned){
		Message msg = obtainMessage(2);
		
		setStringExtra(msg, "destinationFolder", path);
		if(files != null){
			msg.getData().putParcelable("files", files);
		}
		
		msg.getData().putBoolean("is_scaned", is_scaned);
		msg.arg2 = 0;
		
		
		send(msg);
	}
	
	public void setPaused(boolean value){
		{
			// Same layout as sendCommand: what 0, with 4 to pause or 5 to resume in arg1, plus
			// this torrent's id in an ids array.
			Message msg = Message.obtain(null, 0, value ? 4 : 5, 0);
			
			int [] ids = new int[]{getTargetId()};
			msg.getData().putIntArray("ids", ids);
		
			send(msg);
		}
	}
	
	public void deleteMetadata()
	{
		Message msg = Message.obtain(null, 14, 0, 1);
		Log.d("delete_metadata", "Delete in diClient");
		int [] ids = new int[]{getTargetId()};
		msg.getData().putIntArray("ids", ids);
	
		send(msg);
	}
}
