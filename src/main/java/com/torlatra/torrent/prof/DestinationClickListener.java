/*
 * Opens FileDialog from the details fragment, passing the localized title as "action", the current
 * folder of AddTorrent.instance as "path" and "rememberRequired". It is started for result with
 * REQUEST_CODE_DESTINATION, so the chosen folder comes back to the fragment. AddTorrent.instance
 * must be set when the click happens.
 */
package com.torlatra.torrent.prof;

import android.content.Intent;
import android.view.View;

class DestinationClickListener implements View.OnClickListener
{
	final TorrentDetailsFragment fragment;
	
	DestinationClickListener(TorrentDetailsFragment fragment)
	{
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View v) {

	    Intent intent = new Intent(AddTorrent.instance, FileDialog.class);
	    intent.putExtra("action", fragment.getResources().getString(R.string.select_destination_folder).toString());
	    intent.putExtra("path", AddTorrent.instance.folder);
	    intent.putExtra("rememberRequired", true);
		fragment.startActivityForResult(intent, AddTorrent.REQUEST_CODE_DESTINATION);
	}
}
