package com.torlatra.torrent.prof.ClientService;

import android.os.Handler;
import android.os.Message;

import com.torlatra.bitTorrent.RssItem;

import java.util.ArrayList;

class RssReplyHandler extends Handler{
	
	final RssServiceClient owner;
	
	RssReplyHandler(RssServiceClient _owner) {
		owner = _owner;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// Only replies with what 4 are handled.
		case 4:{
			// The class loader is set so RssItem entries can be unparcelled from the bundle.
			msg.getData().setClassLoader(RssItem.class.getClassLoader());
			ArrayList<RssItem> items = msg.getData().getParcelableArrayList("rss_items");
			owner.activity.setRssItems(items);
			}
			
			break;
		}
	}
}
