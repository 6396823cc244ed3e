package com.torlatra.torrent.prof.ClientService;

import android.os.Handler;
import android.os.Message;

import com.torlatra.bitTorrent.RssItem;

import java.util.ArrayList;

/**
 * Replies to the RSS clients: the feed list (what 3) for RssListClient, a feed's items (what 4) for
 * RssServiceClient. The list is passed on as a raw ArrayList and is null when the key is absent.
 */
class RssReplyHandler extends Handler{
	
	final RssServiceClient owner;
	final RssListClient client;
	
	RssReplyHandler(RssServiceClient _owner) {
		owner = _owner;
		client = null;
	}

	RssReplyHandler(RssListClient client) {
		this.owner = null;
		this.client = client;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
            case 3: {
                ArrayList rssList = msg.getData().getParcelableArrayList("rss_list");
                client.activity.updateItems(rssList);
                break;
            }
		case 4:{
			// The class loader is set so RssItem entries can be unparcelled from the bundle.
			msg.getData().setClassLoader(RssItem.class.getClassLoader());
			ArrayList<RssItem> items = msg.getData().getParcelableArrayList("rss_items");
			owner.activity.updateItems(items);
			}
			
			break;
		}
	}
}
