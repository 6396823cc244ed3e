/*
 * Handles the No button of OpenFileRunnable's prompt: it cancels the dialog and then finishes the
 * OpenSingleFileActivity.
 */
package com.torlatra.torrent.prof.ClientService;

import android.content.DialogInterface;

class OpenFileNegativeListener implements DialogInterface.OnClickListener{
	
	final OpenFileRunnable owner;
	
	OpenFileNegativeListener(OpenFileRunnable _owner)
	{
		owner = _owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		owner.activity.finish();
		
	}
}
