/*
 * Closes the OpenSingleFileActivity when the prompt built by OpenFileRunnable is dismissed without
 * pressing a button.
 */
package com.torlatra.torrent.prof.ClientService;

import android.content.DialogInterface;

class OpenFileCancelListener implements DialogInterface.OnCancelListener{
	
	final OpenFileRunnable owner;
	
	OpenFileCancelListener(OpenFileRunnable _owner)
	{
		owner = _owner;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		owner.activity.finish();
	}
	
}
