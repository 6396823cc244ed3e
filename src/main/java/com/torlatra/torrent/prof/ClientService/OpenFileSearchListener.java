/*
 * Handles the Yes button of OpenFileRunnable's prompt: it opens a store search for the file name,
 * then closes the dialog and the activity.
 */
package com.torlatra.torrent.prof.ClientService;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class OpenFileSearchListener implements DialogInterface.OnClickListener{
	
	final OpenFileRunnable owner;
	
	OpenFileSearchListener(OpenFileRunnable _owner)
	{
		owner = _owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Uri uri = Uri.parse("market://search?q=open " + owner.fileName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // With no store app nothing opens, and the prompt still closes.
        try {
        	owner.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        	e.printStackTrace();
        }
    	dialog.cancel();
        owner.activity.finish();
		
	}

}
