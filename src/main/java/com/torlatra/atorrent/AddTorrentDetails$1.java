/*
 * Click handler for the details fragment's destination button: opens FileDialog at the current
 * folder with a destination title, and the fragment receives the result under folderRequestCode.
 */
package com.torlatra.atorrent;

import android.content.Intent;
import android.view.View;

import com.torlatra.torrent.prof.R;

class AddTorrentDetails$1 implements View.OnClickListener 
{
	
	AddTorrentDetails$1(DetailsFragment df)
	{
		this.fragment = df;
	}
	
	final DetailsFragment fragment;
	
	@Override
	public void onClick(View view) 
	{
		Intent intent = new Intent(AddTorrent.instance, FileDialog.class);
		intent.putExtra("action", fragment.getResources().getString(R.string.select_destination_folder).toString());
		intent.putExtra("path", AddTorrent.instance.folder);
		intent.putExtra("rememberRequired", true);
		fragment.startActivityForResult(intent, AddTorrent.folderRequestCode);
	}
}
