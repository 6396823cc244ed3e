/*
 * Client for one RSS feed. Once connected it requests the items of feedId for the
 * RssItemsActivity, and deleteRss asks the service to delete that feed.
 */
package com.torlatra.torrent.prof.ClientService;

import android.os.Message;
import android.os.Messenger;

import com.torlatra.torrent.prof.RssItemsActivity;

public class RssServiceClient extends BoundServiceClient{
	
	RssItemsActivity activity;
	
	final int feedId;
	
	public RssServiceClient(RssItemsActivity _activity, int _feedId) {
		super(_activity);
		
		localMessenger = new Messenger(new RssReplyHandler(this));
		
		activity = _activity;
		feedId = _feedId;
	}

	void requestLoad(){
		// Command 17: arg1 4 loads and arg1 1 deletes the feed in arg2; replies go to
		// RssReplyHandler.
		Message msg = Message.obtain(null, 17, 4, feedId);
		msg.replyTo = localMessenger;
		
		send(msg);
	}
	
	int getTargetId()
	{
		return feedId;
	}
	
	public void deleteRss(){
		Message msg = Message.obtain(null, 17, 1, feedId);
		msg.replyTo = localMessenger;
		
		send(msg);
	}
}
